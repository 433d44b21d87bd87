// Stand-in for the SolreVex host: one value of a connection, addressed as group.key.
package com.solrevex.connection.configuration;

public class ConfigurationParameter {

    private final String group;
    private final String key;
    private String value;

    public ConfigurationParameter(String group, String key, String value) {
        this.group = group;
        this.key = key;
        this.value = value;
    }

    public String getFullKey() {
        return group + "." + key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
