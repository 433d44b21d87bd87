// Stand-in for the SolreVex host: the type, name and parameters of a connection.
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConfigurationParameter;

import java.util.ArrayList;
import java.util.List;

public class ConnectionConfiguration {

    private final String type;
    private final String name;
    private final List<ConfigurationParameter> parameters;

    public ConnectionConfiguration(String type, String name, List<ConfigurationParameter> parameters) {
        this.type = type;
        this.name = name;
        this.parameters = new ArrayList<>(parameters);
    }

    public ConfigurationParameter getParameter(String fullKey) {
        for (ConfigurationParameter parameter : parameters) {
            if (parameter.getFullKey().equals(fullKey)) {
                return parameter;
            }
        }
        return null;
    }

    public List<ConfigurationParameter> getParameters() {
        return parameters;
    }
}
