// Stand-in for the SolreVex host: base of an operator parameter (key, description, default, optional).
package com.solrevex.parameter;

import com.solrevex.parameter.conditions.ParameterCondition;

import java.util.ArrayList;
import java.util.List;

public abstract class ParameterType {

    private final String key;
    private final String description;
    private final boolean optional;
    private final List<ParameterCondition> conditions = new ArrayList<>();
    private boolean expert;
    private boolean primary;

    protected ParameterType(String key, String description, boolean optional) {
        this.key = key;
        this.description = description;
        this.optional = optional;
    }

    public String getKey() {
        return key;
    }

    public abstract String getDefaultValueAsString();

    public boolean isOptional() {
        return optional;
    }

    // Turns a value set on the operator into the value the operator reads.
    public String normalizeValue(String value) {
        return value;
    }

    public void registerDependencyCondition(ParameterCondition condition) {
        conditions.add(condition);
    }

    public void setExpert(boolean expert) {
        this.expert = expert;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
