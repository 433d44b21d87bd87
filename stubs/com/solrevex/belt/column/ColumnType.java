// Stand-in for the SolreVex host: the type of a table column, by its type id.
package com.solrevex.belt.column;

public final class ColumnType {

    private final Column.TypeId id;

    private ColumnType(Column.TypeId id) {
        this.id = id;
    }

    public static ColumnType forId(Column.TypeId id) {
        return new ColumnType(id);
    }

    public Column.TypeId getId() {
        return id;
    }
}
