/*
 * Wraps one MLflow RunInfo as a port object so operators can pass a run along, and prints its id,
 * name, experiment and status when shown.
 */
package com.solrevex.extension.mlflow.ioobject;

import com.solrevex.operator.IOObject;

import org.mlflow.api.proto.Service;

/**
 * Carries one MLflow run between operators.
 */
public class RunIOObject implements IOObject {

    private final Service.RunInfo runInfo;

    public RunIOObject(Service.RunInfo runInfo) {
        this.runInfo = runInfo;
    }

    public Service.RunInfo getRunInfo() {
        return runInfo;
    }

    @Override
    public String toString() {
        return "Run " + runInfo.getRunId() + " (" + runInfo.getRunName() + ") in experiment " + runInfo.getExperimentId() + ", status " + runInfo.getStatus();
    }
}
