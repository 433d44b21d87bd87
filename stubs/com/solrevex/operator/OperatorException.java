// Stand-in for the SolreVex host: the checked error an operator raises while it runs.
package com.solrevex.operator;

public class OperatorException extends Exception {

    public OperatorException(String message) {
        super(message);
    }

    public OperatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
