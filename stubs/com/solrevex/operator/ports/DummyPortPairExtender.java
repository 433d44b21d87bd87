// Stand-in for the SolreVex host: a port pair extender for data that is only passed through.
package com.solrevex.operator.ports;

public class DummyPortPairExtender extends PortPairExtender {

    public DummyPortPairExtender(String name, InputPorts inputPorts, OutputPorts outputPorts) {
        super(name, inputPorts, outputPorts);
    }
}
