// Stand-in for the SolreVex host: creates table writers.
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;

import java.util.List;

public final class Writers {

    public static MixedRowWriter mixedRowWriter(List<String> labels, List<Column.TypeId> types, boolean initialize) {
        return new MixedRowWriter(labels, types);
    }
}
