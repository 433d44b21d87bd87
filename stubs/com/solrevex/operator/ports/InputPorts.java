// Stand-in for the SolreVex host: the input ports of one operator, by name.
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class InputPorts {

    private final Map<String, InputPort> ports = new LinkedHashMap<>();

    public InputPort createPort(String name) {
        return createPort(name, null);
    }

    public InputPort createPort(String name, Class<? extends IOObject> type) {
        InputPort port = new InputPort(name, type);
        ports.put(name, port);
        return port;
    }

    public InputPort getPortByName(String name) {
        return ports.get(name);
    }
}
