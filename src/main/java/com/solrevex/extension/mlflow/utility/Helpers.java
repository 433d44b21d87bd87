/*
 * Maps an experiment name to its id by scanning the experiments returned by the client's search.
 */
package com.solrevex.extension.mlflow.utility;

import com.solrevex.operator.OperatorException;

import java.util.List;

import org.mlflow.api.proto.Service;
import org.mlflow.tracking.MlflowClient;

public class Helpers {

    public static String experimentNameToExperimentId(String experimentName, MlflowClient client) throws OperatorException {
        List<Service.Experiment> experiments = client.searchExperiments().getItems();
        for (Service.Experiment experiment : experiments) {
            // The first exact, case-sensitive name match wins. If nothing matches, an
            // OperatorException naming the experiment is thrown.
            if(experiment.getName().equals(experimentName)) return experiment.getExperimentId();
        }
        throw new OperatorException("Cannot find Experiment " + experimentName);
    }
}
