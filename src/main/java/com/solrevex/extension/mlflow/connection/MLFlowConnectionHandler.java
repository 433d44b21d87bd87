/*
 * Defines the MLflow connection type and turns a stored connection into MLflow client credentials.
 * createNewConnectionInformation builds a template of five parameters in group mlflow.
 * getMLFlowHostCreds reads the same names back from the injected value map as "mlflow." plus the
 * name, and auth_method decides which of the other values are used. Renaming a parameter in only
 * one of the two places makes the lookup come back empty.
 */
package com.solrevex.extension.mlflow.connection;

import com.solrevex.connection.ConnectionConfiguration;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.operator.OperatorException;

import java.util.Arrays;
import java.util.Map;

import org.mlflow.tracking.creds.BasicMlflowHostCreds;

/**
 * The MLflow connection type. Its values are read under the group "mlflow", e.g. mlflow.uri.
 */
public class MLFlowConnectionHandler implements ConnectionHandler {

    /**
     * The key this handler is registered and looked up under; tests fetch it from the registry
     * with this string.
     */
    public static final String TYPE = "mlflow";
    public static final String GROUP = "mlflow";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public ConnectionInformation createNewConnectionInformation(String name) {
        // auth_method is one of none, basic_auth and token
        return new ConnectionInformation(new ConnectionConfiguration(TYPE, name, Arrays.asList(
                new ConfigurationParameter(GROUP, "uri", ""),
                new ConfigurationParameter(GROUP, "auth_method", "none"),
                new ConfigurationParameter(GROUP, "user_name", ""),
                new ConfigurationParameter(GROUP, "password", ""),
                new ConfigurationParameter(GROUP, "token", ""))));
    }

    /**
     * Credentials for the MLflow client, with the same uri and auth as the REST calls of
     * RestUtility.
     */
    public static BasicMlflowHostCreds getMLFlowHostCreds(ConnectionInformationContainerIOObject conObject) throws OperatorException {
        String groupKey = GROUP + ".";
        // injectValues resolves the connection's values into a flat map keyed group, dot, name, so
        // the uri is read as mlflow.uri.
        Map<String, String> valueMap = ValueProviderHandlerRegistry.getInstance().injectValues(conObject.getConnectionInformation(), null, false);
        String uri = valueMap.get(groupKey + "uri");
        String authMethod = valueMap.get(groupKey + "auth_method");
        switch (authMethod) {
            case "none":
                return new BasicMlflowHostCreds(uri);
            // basic_auth passes user_name and password, token passes only the token, and none
            // passes only the uri, so unused values are ignored whatever they hold.
            case "basic_auth":
                return new BasicMlflowHostCreds(uri, valueMap.get(groupKey + "user_name"), valueMap.get(groupKey + "password"));
            case "token":
                return new BasicMlflowHostCreds(uri, valueMap.get(groupKey + "token"));
            default:
                // Any other value, such as kerberos in the tests, ends here, and the tests compare
                // this exact message text.
                throw new OperatorException("Unknown auth type " + authMethod);
        }
    }
}
