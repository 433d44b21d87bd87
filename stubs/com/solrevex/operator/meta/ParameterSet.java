// Stand-in for the SolreVex host: a set of parameter settings delivered on a port.
package com.solrevex.operator.meta;

import com.solrevex.operator.IOObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ParameterSet implements IOObject {

    private final List<ParameterValue> values;

    public ParameterSet(List<ParameterValue> values) {
        this.values = new ArrayList<>(values);
    }

    public Iterator<ParameterValue> getParameterValues() {
        return values.iterator();
    }
}
