// Stand-in for the SolreVex host: a rule that computes an operator's output metadata.
package com.solrevex.operator.ports.metadata;

@FunctionalInterface
public interface MDTransformationRule {

    void transformMD();
}
