// Stand-in for the SolreVex host: an operator input; an output port hands it its data.
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;

public class InputPort extends Port {

    private final Class<? extends IOObject> expectedType;
    OutputPort source;

    InputPort(String name, Class<? extends IOObject> expectedType) {
        super(name);
        this.expectedType = expectedType;
    }

    public void receive(IOObject object) {
        data = object;
    }

    @Override
    public boolean isConnected() {
        return source != null;
    }
}
