/*
 * Operator that fetches experiments through the MLflow client and delivers them as a table on the
 * "exa" port. At design time, a transformation rule builds the table metadata from the column name
 * and type lists in ExperimentsToTable. runQuery then writes its rows through the same class, so
 * those two lists define both the declared schema and the written columns. The operator declares
 * no parameters of its own.
 */
package com.solrevex.extension.mlflow.operator.utility;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.mlflow.operator.AbstractMLFlowOperator;
import com.solrevex.extension.mlflow.utility.ExperimentsToTable;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;

import java.io.IOException;
import java.util.List;

import org.mlflow.api.proto.Service;
import org.mlflow.tracking.MlflowClient;

/**
 * Lists all existing experiments.
 *
 */
public class GetExperiments extends AbstractMLFlowOperator {
	public OutputPort exaOutput = getOutputPorts().createPort("exa");



    public GetExperiments(final OperatorDescription description) {
        super(description);
        getTransformer().addRule(() -> {
            //add metadata for the example set output
            final int numberOfNominalValues = 0;
            final TableMetaDataBuilder builder = new TableMetaDataBuilder(numberOfNominalValues);
            // Names and types are paired by index, so both lists must keep the same length and
            // order, or the declared columns will not line up.
            for(int i = 0; i < ExperimentsToTable.experimentColumnNames.size(); i++){
                ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.forId(ExperimentsToTable.experimentColumnTypes.get(i)));
                builder.add(ExperimentsToTable.experimentColumnNames.get(i), columnInfoBuilder.build());
            }
            exaOutput.deliverMD(builder.build());});
    }

    @Override
    public void runQuery(MlflowClient client) throws UserError, IOException {
        // Only the items of the result returned by searchExperiments are converted.
        List <Service.Experiment> experiments = client.searchExperiments().getItems();
        Table t = ExperimentsToTable.experimentsToTable(experiments);
        exaOutput.deliver(new IOTable(t));
    }

    /**
     * parameters
     */
    @Override
    public List<ParameterType> getParameterTypes(){
        // The base operator's parameters are returned unchanged, with nothing added.
        List<ParameterType> types = super.getParameterTypes();
        return types;
    }

}
