/*
 * Carries a model name, a version, a target stage and an archive flag as public final fields, all
 * fixed at construction. The version is held as a string, and the stage is a plain string rather
 * than a checked value.
 */
package com.solrevex.extension.mlflow.operator.modelregistry.requests;

public class TransitionRequest {
    public final String name;
    public final String version;
    public final String stage;
    public final boolean archive_existing_versions;

    public TransitionRequest(String name, String version, String stage, boolean archive_existing_versions) {
        this.name = name;
        this.version = version;
        this.stage = stage;
        this.archive_existing_versions = archive_existing_versions;
    }
}
