// Stand-in for the SolreVex host: a connection as stored by the host, holding its configuration.
package com.solrevex.connection;

public class ConnectionInformation {

    private final ConnectionConfiguration configuration;

    public ConnectionInformation(ConnectionConfiguration configuration) {
        this.configuration = configuration;
    }

    public ConnectionConfiguration getConfiguration() {
        return configuration;
    }
}
