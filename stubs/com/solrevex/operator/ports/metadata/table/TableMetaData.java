// Stand-in for the SolreVex host: the metadata of a table (row count, column names and infos).
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.belt.column.Column;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.List;
import java.util.stream.Collectors;

public class TableMetaData extends MetaData {

    private final int rows;
    private final List<String> names;
    private final List<ColumnInfo> infos;

    TableMetaData(int rows, List<String> names, List<ColumnInfo> infos) {
        this.rows = rows;
        this.names = names;
        this.infos = infos;
    }

    public List<String> getColumnNames() {
        return names;
    }

    public List<Column.TypeId> getColumnTypes() {
        return infos.stream().map(info -> info.type.getId()).collect(Collectors.toList());
    }
}
