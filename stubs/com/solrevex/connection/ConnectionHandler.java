// Stand-in for the SolreVex host: a connection type that an extension contributes.
package com.solrevex.connection;

public interface ConnectionHandler {

    String getType();

    ConnectionInformation createNewConnectionInformation(String name);
}
