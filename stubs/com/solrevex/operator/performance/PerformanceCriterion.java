// Stand-in for the SolreVex host: one named performance value with its macro average.
package com.solrevex.operator.performance;

public class PerformanceCriterion {

    private final String name;
    private final double makroAverage;

    public PerformanceCriterion(String name, double makroAverage) {
        this.name = name;
        this.makroAverage = makroAverage;
    }

    public String getName() {
        return name;
    }

    public double getMakroAverage() {
        return makroAverage;
    }
}
