/*
 * Deletes an MLflow run, taking its id from the run port when that port is connected and otherwise
 * from the run_id parameter.
 */
package com.solrevex.extension.mlflow.operator.experiments;

import com.solrevex.extension.mlflow.ioobject.RunIOObject;
import com.solrevex.extension.mlflow.operator.AbstractMLFlowOperator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.repository.RepositoryException;

import java.io.IOException;
import java.util.List;

import org.mlflow.tracking.MlflowClient;

/**
 * Delete a run
 */
public class DeleteRunOperator extends AbstractMLFlowOperator {
    public static final String PARAMETER_RUN_ID = "run_id";
    /**
     * Optional in practice: runQuery checks isConnected before reading, so the operator works with
     * this port left open.
     */
    InputPort runInput = getInputPorts().createPort("run", RunIOObject.class);

    public DeleteRunOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void runQuery(MlflowClient client) throws UserError, IOException, RepositoryException {

        if (runInput.isConnected()) {
            RunIOObject runObject = runInput.getData(RunIOObject.class);
            String runId = runObject.getRunInfo().getRunId();
            // The run object is consumed here and not delivered onward, since the operator has no
            // output port.
            client.deleteRun(runId);
        } else {
            client.deleteRun(getParameterAsString(PARAMETER_RUN_ID));
        }

    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType runId = new ParameterTypeString(PARAMETER_RUN_ID, "Name of the Run", "SolreVex Run");
        // Ties run_id to the run port's connection state, matching runQuery, which reads the
        // parameter only while the port is unconnected.
        runId.registerDependencyCondition(new PortConnectedCondition(this, () -> runInput, true, false));
        types.add(runId);
        return types;
    }
}
