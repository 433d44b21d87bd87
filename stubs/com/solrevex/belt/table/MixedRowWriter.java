// Stand-in for the SolreVex host: writes a table row by row.
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;

import java.util.ArrayList;
import java.util.List;

public class MixedRowWriter {

    private final List<String> labels;
    private final List<Column.TypeId> types;
    private final List<Object[]> rows = new ArrayList<>();

    MixedRowWriter(List<String> labels, List<Column.TypeId> types) {
        if (labels.size() != types.size()) {
            throw new IllegalArgumentException("labels and types differ in length");
        }
        this.labels = labels;
        this.types = types;
    }

    public void move() {
        rows.add(new Object[labels.size()]);
    }

    public void set(int column, Object value) {
        if (rows.isEmpty()) {
            throw new IllegalStateException("move() must be called before set()");
        }
        rows.get(rows.size() - 1)[column] = value;
    }

    public Table create() {
        return new Table(labels, types, rows);
    }
}
