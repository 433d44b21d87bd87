// Stand-in for the SolreVex host: raised when a required parameter has no value.
package com.solrevex.parameter;

import com.solrevex.operator.UserError;

public class UndefinedParameterError extends UserError {

    public UndefinedParameterError(String parameterKey) {
        super("Parameter '" + parameterKey + "' is not defined");
    }
}
