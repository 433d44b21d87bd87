// Stand-in for the SolreVex host: resolves the values of a connection, keyed group.key.
package com.solrevex.connection.valueprovider.handler;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.operator.Operator;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValueProviderHandlerRegistry {

    private static final ValueProviderHandlerRegistry INSTANCE = new ValueProviderHandlerRegistry();

    public static ValueProviderHandlerRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Here operator and onlyRequested are ignored; stored values come back unresolved, keyed
     * group.key.
     */
    public Map<String, String> injectValues(ConnectionInformation information, Operator operator, boolean onlyRequested) {
        Map<String, String> values = new LinkedHashMap<>();
        for (ConfigurationParameter parameter : information.getConfiguration().getParameters()) {
            values.put(parameter.getFullKey(), parameter.getValue());
        }
        return values;
    }
}
