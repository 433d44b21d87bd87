// Stand-in for the SolreVex host: a condition on the value of a boolean parameter.
package com.solrevex.parameter.conditions;

import com.solrevex.operator.Operator;

public class BooleanParameterCondition extends ParameterCondition {

    private final String key;
    private final boolean conditionValue;

    public BooleanParameterCondition(Operator handler, String key, boolean becomeMandatory, boolean conditionValue) {
        super(handler, becomeMandatory);
        this.key = key;
        this.conditionValue = conditionValue;
    }
}
