// Stand-in for the SolreVex host: the key and class name an operator is created from.
package com.solrevex.operator;

public class OperatorDescription {

    private final String key;
    private final String className;

    public OperatorDescription(String key, String className) {
        this.key = key;
        this.className = className;
    }

    public String getKey() {
        return key;
    }
}
