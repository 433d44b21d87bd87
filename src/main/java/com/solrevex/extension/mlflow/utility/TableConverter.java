package com.solrevex.extension.mlflow.utility;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.mlflow.api.proto.ModelRegistry;
import org.mlflow.api.proto.Service;
import org.mlflow.tracking.MlflowClient;

public class TableConverter {

    /**
     * Index i in the names list pairs with index i in the types list and with set(i, ...) in
     * runsToTable.
     */
    public static List<String> runObjectColumnNames = Arrays.asList("Run Id", "Run Name", "Run UUID");
    public static List<Column.TypeId> runObjectColumnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL);

    /**
     * Index i in the names list pairs with index i in the types list and with set(i, ...) in
     * versionsToTable.
     */
    public static List<String> registeredModelColumnNames = Arrays.asList("Model Name", "Description", "Version", "Stage", "Run Id", "Source", "Creation Timestamp", "Last Update");
    public static List<Column.TypeId> registeredModelColumnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.DATE_TIME, Column.TypeId.DATE_TIME);

    /**
     * One row per run. Every column comes from the RunInfo, so the client is not asked.
     */
    public static Table runsToTable(List<Service.RunInfo> runInfoList, MlflowClient client) {
        MixedRowWriter writer = Writers.mixedRowWriter(runObjectColumnNames, runObjectColumnTypes, false);
        for (Service.RunInfo info : runInfoList) {
            writer.move();
            writer.set(0, info.getRunId());
            writer.set(1, info.getRunName());
            writer.set(2, info.getRunUuid());
        }
        return writer.create();
    }

    /**
     * One row per latest version of the model. A model without versions gives one row whose
     * version cells are missing.
     */
    public static Table registeredModelToTable(ModelRegistry.RegisteredModel model) {
        return versionsToTable(model, model.getLatestVersionsList());
    }

    /**
     * As above, for the latest versions in the given stage only.
     */
    public static Table registeredModelToTable(ModelRegistry.RegisteredModel model, String stage) {
        return versionsToTable(model, model.getLatestVersionsList().stream()
                .filter(v -> v.getCurrentStage().equals(stage)).collect(Collectors.toList()));
    }

    private static Table versionsToTable(ModelRegistry.RegisteredModel model, List<ModelRegistry.ModelVersion> versions) {
        MixedRowWriter writer = Writers.mixedRowWriter(registeredModelColumnNames, registeredModelColumnTypes, false);
        if (versions.isEmpty()) {
            writer.move();
            writer.set(0, model.getName());
            writer.set(1, model.getDescription());
        }
        for (ModelRegistry.ModelVersion v : versions) {
            writer.move();
            writer.set(0, model.getName());
            writer.set(1, model.getDescription());
            writer.set(2, v.getVersion());
            writer.set(3, v.getCurrentStage());
            writer.set(4, v.getRunId());
            writer.set(5, v.getSource());
            // Times are epoch milliseconds.
            writer.set(6, Instant.ofEpochMilli(v.getCreationTimestamp()));
            writer.set(7, Instant.ofEpochMilli(v.getLastUpdatedTimestamp()));
        }
        return writer.create();
    }
}
