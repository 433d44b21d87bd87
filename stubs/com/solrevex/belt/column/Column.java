// Stand-in for the SolreVex host: holds the column type ids of the table data.
package com.solrevex.belt.column;

public interface Column {

    enum TypeId {
        NOMINAL, INTEGER, REAL, DATE_TIME
    }
}
