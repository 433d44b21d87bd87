// Stand-in for the SolreVex host: builds the metadata of one table column.
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.belt.column.ColumnType;

public class ColumnInfoBuilder {

    private final ColumnType type;

    public ColumnInfoBuilder(ColumnType type) {
        this.type = type;
    }

    public ColumnInfo build() {
        return new ColumnInfo(type);
    }
}
