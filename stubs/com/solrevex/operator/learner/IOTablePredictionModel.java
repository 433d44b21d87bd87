// Stand-in for the SolreVex host: a simple model (label and weights) that is stored as JSON.
package com.solrevex.operator.learner;

import com.solrevex.repository.versioned.JsonStorableIOObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class IOTablePredictionModel implements JsonStorableIOObject {

    private String labelName;
    private Map<String, Double> weights = new LinkedHashMap<>();

    public IOTablePredictionModel() {
    }

    public IOTablePredictionModel(String labelName, Map<String, Double> weights) {
        this.labelName = labelName;
        this.weights = new LinkedHashMap<>(weights);
    }

    public String getLabelName() {
        return labelName;
    }

    public Map<String, Double> getWeights() {
        return weights;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IOTablePredictionModel)) {
            return false;
        }
        IOTablePredictionModel other = (IOTablePredictionModel) o;
        return Objects.equals(labelName, other.labelName) && Objects.equals(weights, other.weights);
    }

    @Override
    public int hashCode() {
        return Objects.hash(labelName, weights);
    }

    @Override
    public String toString() {
        return "IOTablePredictionModel for label " + labelName + " with weights " + weights;
    }
}
