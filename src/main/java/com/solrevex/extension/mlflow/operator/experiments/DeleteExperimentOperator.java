/*
 * Deletes the MLflow experiment whose id is given as a parameter. Any failure from the delete is
 * either rethrown or only written to the log, depending on fail_on_error.
 */
package com.solrevex.extension.mlflow.operator.experiments;

import com.solrevex.extension.mlflow.operator.AbstractMLFlowOperator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.repository.RepositoryException;

import java.io.IOException;
import java.util.List;

import org.mlflow.tracking.MlflowClient;

/**
 * Delete an experiment
 */
public class DeleteExperimentOperator extends AbstractMLFlowOperator {
    public static final String PARAMETER_EXPERIMENT_ID = "experiment_id";
    public static final String PARAMETER_FAIL_ON_ERROR = "fail_on_error";

    public DeleteExperimentOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void runQuery(MlflowClient client) throws UserError, IOException, RepositoryException {

        try {
            client.deleteExperiment(getParameterAsString(PARAMETER_EXPERIMENT_ID));
        } catch (Exception e) {
            if (getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
                throw e;
            } else {
                // With fail_on_error false the process continues after a failed delete, so an
                // experiment that is missing or already deleted does not stop it.
                getLog().log("Error in Deleting Experiment: " + e.getMessage(), 5);
            }
        }

    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_EXPERIMENT_ID, "Name of the Run", "SolreVex Run"));
        types.add(new ParameterTypeBoolean(PARAMETER_FAIL_ON_ERROR, "If set to true the operator will fail if there is an error. Otherwise it will only log the error.", true));
        return types;
    }
}
