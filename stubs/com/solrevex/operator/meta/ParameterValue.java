// Stand-in for the SolreVex host: one parameter setting (operator, key, value).
package com.solrevex.operator.meta;

public class ParameterValue {

    private final String operator;
    private final String parameterKey;
    private final String parameterValue;

    public ParameterValue(String operator, String parameterKey, String parameterValue) {
        this.operator = operator;
        this.parameterKey = parameterKey;
        this.parameterValue = parameterValue;
    }

    public String getOperator() {
        return operator;
    }

    public String getParameterKey() {
        return parameterKey;
    }

    public String getParameterValue() {
        return parameterValue;
    }
}
