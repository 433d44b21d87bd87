// Stand-in for the SolreVex host: collects column names and infos into table metadata.
package com.solrevex.operator.ports.metadata.table;

import java.util.ArrayList;
import java.util.List;

public class TableMetaDataBuilder {

    private final int rows;
    private final List<String> names = new ArrayList<>();
    private final List<ColumnInfo> infos = new ArrayList<>();

    public TableMetaDataBuilder(int rows) {
        this.rows = rows;
    }

    public TableMetaDataBuilder add(String name, ColumnInfo info) {
        names.add(name);
        infos.add(info);
        return this;
    }

    public TableMetaData build() {
        return new TableMetaData(rows, new ArrayList<>(names), new ArrayList<>(infos));
    }
}
