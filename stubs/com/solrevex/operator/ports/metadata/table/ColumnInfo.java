// Stand-in for the SolreVex host: the metadata of one table column (its type).
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.belt.column.ColumnType;

public class ColumnInfo {

    final ColumnType type;

    ColumnInfo(ColumnType type) {
        this.type = type;
    }
}
