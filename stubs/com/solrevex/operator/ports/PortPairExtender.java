// Stand-in for the SolreVex host: pairs of input and output ports whose data is passed through.
package com.solrevex.operator.ports;

import com.solrevex.operator.ports.metadata.MDTransformationRule;

import java.util.ArrayList;
import java.util.List;

public class PortPairExtender {

    private final String name;
    private final InputPorts inputPorts;
    private final OutputPorts outputPorts;
    private final List<InputPort> inputs = new ArrayList<>();
    private final List<OutputPort> outputs = new ArrayList<>();

    public PortPairExtender(String name, InputPorts inputPorts, OutputPorts outputPorts) {
        this.name = name;
        this.inputPorts = inputPorts;
        this.outputPorts = outputPorts;
    }

    public void start() {
        String portName = name + " " + (inputs.size() + 1);
        inputs.add(inputPorts.createPort(portName));
        outputs.add(outputPorts.createPort(portName));
    }

    public MDTransformationRule makePassThroughRule() {
        return () -> { };
    }

    public void passDataThrough() {
        for (int i = 0; i < inputs.size(); i++) {
            if (inputs.get(i).data != null) {
                outputs.get(i).deliver(inputs.get(i).data);
            }
        }
    }
}
