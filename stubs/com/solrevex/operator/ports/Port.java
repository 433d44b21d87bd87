// Stand-in for the SolreVex host: a named operator port that holds the last object it got.
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;

public abstract class Port {

    private final String name;
    IOObject data;

    Port(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean isConnected();

    public IOObject getDataOrNull() {
        return data;
    }

    public <T extends IOObject> T getData(Class<T> type) throws UserError {
        if (data == null) {
            throw new UserError("No data at port " + name);
        }
        if (!type.isInstance(data)) {
            throw new UserError("Wrong data at port " + name + ": expected " + type.getSimpleName()
                    + ", got " + data.getClass().getSimpleName());
        }
        return type.cast(data);
    }
}
