// Stand-in for the SolreVex host: an operator's log, printed to standard error.
package com.solrevex.operator;

public class Log {

    public void log(String msg, int level) {
        System.err.println("[" + level + "] " + msg);
    }
}
