// Stand-in for the SolreVex host: a condition on whether a port is connected.
package com.solrevex.parameter.conditions;

import com.solrevex.operator.Operator;

public class PortConnectedCondition extends ParameterCondition {

    private final PortProvider provider;
    private final boolean shouldBeConnected;

    public PortConnectedCondition(Operator handler, PortProvider provider, boolean becomeMandatory, boolean shouldBeConnected) {
        super(handler, becomeMandatory);
        this.provider = provider;
        this.shouldBeConnected = shouldBeConnected;
    }
}
