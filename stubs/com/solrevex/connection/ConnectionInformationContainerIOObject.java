// Stand-in for the SolreVex host: carries a connection between operator ports.
package com.solrevex.connection;

import com.solrevex.operator.IOObject;

public class ConnectionInformationContainerIOObject implements IOObject {

    private final ConnectionInformation connectionInformation;

    public ConnectionInformationContainerIOObject(ConnectionInformation connectionInformation) {
        this.connectionInformation = connectionInformation;
    }

    public ConnectionInformation getConnectionInformation() {
        return connectionInformation;
    }
}
