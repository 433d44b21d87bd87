// Stand-in for the SolreVex host: the registered connection handlers, by type.
package com.solrevex.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionHandlerRegistry {

    private static final ConnectionHandlerRegistry INSTANCE = new ConnectionHandlerRegistry();

    private final Map<String, ConnectionHandler> handlers = new ConcurrentHashMap<>();

    public static ConnectionHandlerRegistry getInstance() {
        return INSTANCE;
    }

    public void registerHandler(ConnectionHandler handler) {
        handlers.put(handler.getType(), handler);
    }

    public ConnectionHandler getHandler(String type) {
        return handlers.get(type);
    }
}
