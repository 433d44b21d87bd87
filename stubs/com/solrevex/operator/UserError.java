// Stand-in for the SolreVex host: an operator error caused by the user's input or settings.
package com.solrevex.operator;

public class UserError extends OperatorException {

    public UserError(String message) {
        super(message);
    }
}
