// Stand-in for the SolreVex host: performance criteria by name, in insertion order.
package com.solrevex.operator.performance;

import com.solrevex.operator.IOObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class PerformanceVector implements IOObject {

    private final Map<String, PerformanceCriterion> criteria = new LinkedHashMap<>();

    public void addCriterion(PerformanceCriterion criterion) {
        criteria.put(criterion.getName(), criterion);
    }

    public String[] getCriteriaNames() {
        return criteria.keySet().toArray(new String[0]);
    }

    public PerformanceCriterion getCriterion(String name) {
        return criteria.get(name);
    }
}
