/*
 * Operator that resolves an experiment id through its base class and lists the run infos of that
 * experiment. It delivers the same list twice: as a collection of RunIOObjects on the "run" port
 * and as a table on the "exa" port. Two transformation rules declare both ports' metadata at
 * design time. The table schema is built from TableConverter's column name and type lists, and the
 * rows are produced by TableConverter.runsToTable.
 */
package com.solrevex.extension.mlflow.operator.utility;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.mlflow.ioobject.RunIOObject;
import com.solrevex.extension.mlflow.operator.AbstractRunOperator;
import com.solrevex.extension.mlflow.utility.TableConverter;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;

import java.io.IOException;
import java.util.List;

import org.mlflow.api.proto.Service;
import org.mlflow.tracking.MlflowClient;

/**
 * Returns all runs of the given experiment, as a collection and as a table.
 */
public class GetRunsOperator extends AbstractRunOperator {


    public OutputPort colOutput = getOutputPorts().createPort("run");
	public OutputPort exaOutput = getOutputPorts().createPort("exa");

    public GetRunsOperator(final OperatorDescription description) {
        super(description);
        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                // Declares the port as a collection whose entries are RunIOObjects, matching the
                // collection that runQuery delivers.
                colOutput.deliverMD(new CollectionMetaData(new MetaData(RunIOObject.class)));

            }
        });
        getTransformer().addRule(() -> {
            //add metadata for the example set output
            final int numberOfNominalValues = 0;
            final TableMetaDataBuilder builder = new TableMetaDataBuilder(numberOfNominalValues);
            // Names and types are paired by index, so the two TableConverter lists need equal
            // length and matching order.
            for(int i = 0; i < TableConverter.runObjectColumnNames.size(); i++){
                ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.forId(TableConverter.runObjectColumnTypes.get(i)));
                builder.add(TableConverter.runObjectColumnNames.get(i), columnInfoBuilder.build());
            }
        exaOutput.deliverMD(builder.build());});
    }

    @Override
    public void runQuery(MlflowClient client) throws OperatorException, IOException {
        String experimentId = getExperimentId(client);
        // The single run info list feeds both outputs. Each entry becomes one RunIOObject in the
        // collection, and the whole list, together with the client, goes to the table conversion.
        List <Service.RunInfo> runInfoList = client.listRunInfos(experimentId);
        IOObjectCollection runs = new IOObjectCollection();
        for (Service.RunInfo info : runInfoList) runs.add(new RunIOObject(info));
        this.colOutput.deliver(runs);
        Table table = TableConverter.runsToTable(runInfoList, client);
        exaOutput.deliver(new IOTable(table));
    }
}
