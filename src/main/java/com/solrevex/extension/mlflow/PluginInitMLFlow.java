package com.solrevex.extension.mlflow;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.extension.mlflow.connection.MLFlowConnectionHandler;

/**
 * Init class of the extension, called by the host when it loads the extension.
 */
public final class PluginInitMLFlow {

    private PluginInitMLFlow() {
    }

    public static void initPlugin() {
        ConnectionHandlerRegistry.getInstance().registerHandler(new MLFlowConnectionHandler());
    }
}
