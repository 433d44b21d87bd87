// Stand-in for the SolreVex host: the output ports of one operator, by name.
package com.solrevex.operator.ports;

import java.util.LinkedHashMap;
import java.util.Map;

public class OutputPorts {

    private final Map<String, OutputPort> ports = new LinkedHashMap<>();

    public OutputPort createPort(String name) {
        OutputPort port = new OutputPort(name);
        ports.put(name, port);
        return port;
    }

    public OutputPort getPortByName(String name) {
        return ports.get(name);
    }
}
