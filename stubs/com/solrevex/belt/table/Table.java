// Stand-in for the SolreVex host: an immutable table of labelled, typed columns and rows.
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;

import java.util.List;

public class Table {

    private final List<String> labels;
    private final List<Column.TypeId> types;
    private final List<Object[]> rows;

    Table(List<String> labels, List<Column.TypeId> types, List<Object[]> rows) {
        this.labels = List.copyOf(labels);
        this.types = List.copyOf(types);
        this.rows = List.copyOf(rows);
    }

    public int height() {
        return rows.size();
    }

    public Object get(int row, int column) {
        return rows.get(row)[column];
    }

    public Object get(int row, String label) {
        int column = labels.indexOf(label);
        if (column < 0) {
            throw new IllegalArgumentException("No column " + label);
        }
        return get(row, column);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.join(" | ", labels));
        for (Object[] row : rows) {
            text.append('\n');
            for (int i = 0; i < row.length; i++) {
                if (i > 0) {
                    text.append(" | ");
                }
                text.append(row[i] == null ? "?" : row[i]);
            }
        }
        return text.toString();
    }
}
