// Stand-in for the SolreVex host: records the metadata rules of an operator and runs them.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.List;

public class MDTransformer {

    private final List<MDTransformationRule> rules = new ArrayList<>();

    /** Runs the rules in the order they were added, as the host does while a process is edited. */
    public void transformMetaData() {
        rules.forEach(MDTransformationRule::transformMD);
    }

    public void addRule(MDTransformationRule rule) {
        rules.add(rule);
    }

    public void addPassThroughRule(InputPort input, OutputPort output) {
        // Input ports hold no metadata in the stand-in, so there is nothing to copy.
        rules.add(() -> { });
    }

    public void addGenerationRule(OutputPort output, Class<?> dataClass) {
        rules.add(() -> output.deliverMD(new MetaData(dataClass)));
    }
}
