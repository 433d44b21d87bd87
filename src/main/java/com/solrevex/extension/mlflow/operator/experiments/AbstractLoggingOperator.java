/*
 * Base for operators that log into an existing MLflow run: runQuery takes the run object from the
 * run port, forwards it unchanged, extracts its run id and hands the client and that id to the
 * subclass's runLogging. The pass-through rule makes the output's metadata mirror the input's.
 */
package com.solrevex.extension.mlflow.operator.experiments;

import com.solrevex.extension.mlflow.ioobject.RunIOObject;
import com.solrevex.extension.mlflow.operator.AbstractMLFlowOperator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.io.IOException;

import org.mlflow.tracking.MlflowClient;

public abstract class AbstractLoggingOperator extends AbstractMLFlowOperator {

    public InputPort runInput = getInputPorts().createPort("run", RunIOObject.class);
    public OutputPort runOutput = getOutputPorts().createPort("run");


    public AbstractLoggingOperator(OperatorDescription description) {
        super(description);
        // Without this rule the run output would carry no metadata at design time.
        getTransformer().addPassThroughRule(runInput,runOutput);
    }

    @Override
    public void runQuery(MlflowClient client) throws UserError, IOException {
        RunIOObject runObject = runInput.getData(RunIOObject.class);
        runOutput.deliver(runObject);
        String runId = runObject.getRunInfo().getRunId();

        runLogging(client, runId);
    }


    public abstract void runLogging(MlflowClient client, String runId) throws UserError, IOException;
}
