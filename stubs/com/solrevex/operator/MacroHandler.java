// Stand-in for the SolreVex host: the macros (named string values) of a process.
package com.solrevex.operator;

import java.util.HashMap;
import java.util.Map;

public class MacroHandler {

    private final Map<String, String> macros = new HashMap<>();

    public void addMacro(String name, String value) {
        macros.put(name, value);
    }

    public String getMacro(String name) {
        return macros.get(name);
    }
}
