// Stand-in for the SolreVex host: an operator output that passes delivered data to its connected input.
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

public class OutputPort extends Port {

    private InputPort target;
    private MetaData metaData;

    OutputPort(String name) {
        super(name);
    }

    public void connectTo(InputPort input) {
        target = input;
        input.source = this;
        if (data != null) {
            input.receive(data);
        }
    }

    public void deliver(IOObject object) {
        data = object;
        if (target != null) {
            target.receive(object);
        }
    }

    public void deliverMD(MetaData metaData) {
        this.metaData = metaData;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    @Override
    public boolean isConnected() {
        return target != null;
    }
}
