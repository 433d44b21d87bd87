// Stand-in for the SolreVex host: a true/false parameter.
package com.solrevex.parameter;

public class ParameterTypeBoolean extends ParameterType {

    private final boolean defaultValue;

    public ParameterTypeBoolean(String key, String description, boolean defaultValue) {
        super(key, description, true);
        this.defaultValue = defaultValue;
    }

    public ParameterTypeBoolean(String key, String description, boolean defaultValue, boolean expert) {
        this(key, description, defaultValue);
        setExpert(expert);
    }

    @Override
    public String getDefaultValueAsString() {
        return Boolean.toString(defaultValue);
    }
}
