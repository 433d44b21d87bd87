// Stand-in for the SolreVex host: an ordered collection of IOObjects delivered on one port.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.List;

public class IOObjectCollection implements IOObject {

    private final List<IOObject> objects = new ArrayList<>();

    public void add(IOObject object) {
        objects.add(object);
    }

    public List<IOObject> getObjects() {
        return objects;
    }

    @Override
    public String toString() {
        return "Collection of " + objects.size() + ": " + objects;
    }
}
