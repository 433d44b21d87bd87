// Stand-in for the SolreVex host: what a port is expected to carry before the process runs.
package com.solrevex.operator.ports.metadata;

public class MetaData {

    private final Class<?> dataClass;

    public MetaData() {
        this(null);
    }

    public MetaData(Class<?> dataClass) {
        this.dataClass = dataClass;
    }

    public Class<?> getObjectClass() {
        return dataClass;
    }
}
