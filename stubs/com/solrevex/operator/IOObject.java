// Stand-in for the SolreVex host: marker for every object that travels between operator ports.
package com.solrevex.operator;

public interface IOObject {
}
