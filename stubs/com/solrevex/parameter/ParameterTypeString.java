// Stand-in for the SolreVex host: a text parameter.
package com.solrevex.parameter;

public class ParameterTypeString extends ParameterType {

    private final String defaultValue;

    public ParameterTypeString(String key, String description, String defaultValue) {
        super(key, description, defaultValue != null);
        this.defaultValue = defaultValue;
    }

    public ParameterTypeString(String key, String description, String defaultValue, boolean expert) {
        this(key, description, defaultValue);
        setExpert(expert);
    }

    public ParameterTypeString(String key, String description, boolean optional) {
        super(key, description, optional);
        this.defaultValue = null;
    }

    @Override
    public String getDefaultValueAsString() {
        return defaultValue;
    }
}
