// Stand-in for the SolreVex host: wraps a table so it can travel between operator ports.
package com.solrevex.adaption.belt;

import com.solrevex.belt.table.Table;
import com.solrevex.operator.IOObject;

public class IOTable implements IOObject {

    private final Table table;

    public IOTable(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    @Override
    public String toString() {
        return table.toString();
    }
}
