package com.solrevex.extension.mlflow.operator;

import com.solrevex.extension.mlflow.utility.Helpers;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

import org.mlflow.tracking.MlflowClient;

/**
 * Base for operators that work on the runs of the experiment named by a parameter.
 */
public abstract class AbstractRunOperator extends AbstractMLFlowOperator {
    /** experiment name parameter key */
    public static final String PARAMETER_EXPERIMENT_NAME = "experiment_name";

    public AbstractRunOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * Returns the id of the experiment named by the experiment_name parameter.
     */
    public String getExperimentId(MlflowClient client) throws OperatorException {
        return Helpers.experimentNameToExperimentId(getParameterAsString(PARAMETER_EXPERIMENT_NAME), client);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_EXPERIMENT_NAME, "name of the experiment", "SolreVex Project"));
        return types;
    }
}
