// Stand-in for the SolreVex host: base of a condition that decides when a parameter is shown or required.
package com.solrevex.parameter.conditions;

import com.solrevex.operator.Operator;

public abstract class ParameterCondition {

    private final Operator handler;
    private final boolean becomeMandatory;

    protected ParameterCondition(Operator handler, boolean becomeMandatory) {
        this.handler = handler;
        this.becomeMandatory = becomeMandatory;
    }
}
