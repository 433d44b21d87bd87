/*
 * Converts MLflow experiments into a table with one row per experiment. The public name and type
 * lists also drive the design-time metadata of GetExperiments.
 */
package com.solrevex.extension.mlflow.utility;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.mlflow.api.proto.Service;

public class ExperimentsToTable {

    public static List<String> experimentColumnNames = Arrays.asList("Experiment Name", "Experiment ID", "Last Update", "Creation Timestamp", "Life Cycle Stage");
    public static List<Column.TypeId> experimentColumnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.DATE_TIME, Column.TypeId.DATE_TIME, Column.TypeId.NOMINAL);

    public static Table experimentsToTable(List<Service.Experiment> experimentList) {

        MixedRowWriter writer = Writers.mixedRowWriter(experimentColumnNames, experimentColumnTypes, false);
        for (Service.Experiment e : experimentList) {
            // move() starts a new row before the five setters, whose indexes follow the order of
            // experimentColumnNames. An empty list gives a table with the columns and no rows.
            writer.move();
            writer.set(0, e.getName());
            writer.set(1, e.getExperimentId());
            // Epoch millisecond times become Instants for the two DATE_TIME columns; for example,
            // 0 gives 1970-01-01T00:00:00Z.
            writer.set(2, Instant.ofEpochMilli(e.getLastUpdateTime()));
            writer.set(3, Instant.ofEpochMilli(e.getCreationTime()));
            writer.set(4, e.getLifecycleStage());
        }

        return writer.create();
    }
}
