/*
 * Operator that reads a run id parameter, fetches that run through the MLflow client, and delivers
 * the run's info wrapped in a RunIOObject on the "run" port. The generation rule in the
 * constructor declares the port's object type before execution, so later operators see the type at
 * design time.
 */
package com.solrevex.extension.mlflow.operator.utility;

import com.solrevex.extension.mlflow.ioobject.RunIOObject;
import com.solrevex.extension.mlflow.operator.AbstractMLFlowOperator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.repository.RepositoryException;

import java.io.IOException;
import java.util.List;

import org.mlflow.api.proto.Service;
import org.mlflow.tracking.MlflowClient;

public class GetRunOperator extends AbstractMLFlowOperator {

    public static final String PARAMETER_RUN_ID = "run_id";
    public OutputPort runOutput = getOutputPorts().createPort("run");


    public GetRunOperator(final OperatorDescription description) {
        super(description);
        getTransformer().addGenerationRule(this.runOutput, RunIOObject.class);
    }

    @Override
    public void runQuery(MlflowClient client) throws UserError, IOException, RepositoryException {
        // The id is taken from the parameter as given, with a default of "1". Only the info part
        // of the returned run is passed on, not its data part.
        Service.Run run = client.getRun(getParameterAsString(PARAMETER_RUN_ID));
        this.runOutput.deliver(new RunIOObject(run.getInfo()));}

    /**
     * parameters
     */
    @Override
    public List<ParameterType> getParameterTypes(){
        List<ParameterType> types = super.getParameterTypes();
        // Appends the run id string parameter after the parameters the base operator declares.
        types.add(new ParameterTypeString(PARAMETER_RUN_ID, "Id of the Run", "1"));
        return types;
    }


}
