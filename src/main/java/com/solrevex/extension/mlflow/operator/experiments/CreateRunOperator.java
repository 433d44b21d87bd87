/*
 * Creates a new MLflow run in the experiment chosen by the inherited getExperimentId. It delivers
 * the run as a RunIOObject on the run port and as a table on the exa port, and forwards any data
 * on the through ports. The metadata rules declare a three-column nominal table, a generated
 * RunIOObject and mirrored through pairs, so later operators can be configured before execution.
 */
package com.solrevex.extension.mlflow.operator.experiments;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.extension.mlflow.ioobject.RunIOObject;
import com.solrevex.extension.mlflow.operator.AbstractRunOperator;
import com.solrevex.extension.mlflow.utility.TableConverter;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.mlflow.api.proto.Service;
import org.mlflow.tracking.MlflowClient;

/**
 * Operator for creating a MLFlow run
 * <p>
 * The operator forwards the data it receives and delivers the created run as well as a table-view of it
 */
public class CreateRunOperator extends AbstractRunOperator {
    /** columns of the run table */
    public static List<String> columnNames = Arrays.asList("Run Id", "Run Name", "Run UUID");
    /**
     * These types parallel columnNames by index, and the metadata rule reads both lists together,
     * so they must keep the same length.
     */
    public static List<Column.TypeId> columnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL);
    public OutputPort exaOutput = getOutputPorts().createPort("exa");
    public OutputPort runInfoOutput = getOutputPorts().createPort("run");
    private PortPairExtender dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());

    public CreateRunOperator(OperatorDescription description) {
        super(description);
        dummyPorts.start();
        getTransformer().addRule(dummyPorts.makePassThroughRule());
        getTransformer().addGenerationRule(runInfoOutput, RunIOObject.class);
        getTransformer().addRule(() -> {
            TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
            for (int i = 0; i < columnNames.size(); i++) {
                ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.forId(columnTypes.get(i)));
                builder.add(columnNames.get(i), columnInfoBuilder.build());
            }
            exaOutput.deliverMD(builder.build());
        });
    }

    @Override
    public void runQuery(MlflowClient client) throws OperatorException {

        String experimentId = getExperimentId(client);

        // Given only an experiment id, createRun returns the new run's info, which feeds both
        // outputs.
        Service.RunInfo runInfo = client.createRun(experimentId);

        RunIOObject mlFlowRunObject = new RunIOObject(runInfo);


        // The table covers only this run, wrapped in a one-element list for the list-based
        // converter.
        exaOutput.deliver(new IOTable(TableConverter.runsToTable(Collections.singletonList(runInfo), client)));
        runInfoOutput.deliver(mlFlowRunObject);


        // pass through any connected port
        dummyPorts.passDataThrough();
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        return types;
    }
}
