/*
 * Carries a model name and description as public final fields, both set once by the constructor.
 */
package com.solrevex.extension.mlflow.operator.modelregistry.requests;

public class CreateModelRequest {
    public final String name;
    public final String description;

    public CreateModelRequest(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
