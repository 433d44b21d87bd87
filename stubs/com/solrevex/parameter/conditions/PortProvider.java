// Stand-in for the SolreVex host: supplies the port a PortConnectedCondition looks at.
package com.solrevex.parameter.conditions;

import com.solrevex.operator.ports.Port;

@FunctionalInterface
public interface PortProvider {

    Port getPort();
}
