/*
 * Carries a run id, a model name and a source location as public final fields, all set once by the
 * constructor.
 */
package com.solrevex.extension.mlflow.operator.modelregistry.requests;

public class CreateVersionRequest {
    public final String run_id;
    public final String name;
    public final String source;

    public CreateVersionRequest(String run_id, String name, String source) {
        this.run_id = run_id;
        this.name = name;
        this.source = source;
    }
}
