/*
 * Creates an MLflow experiment named by a parameter, then reads it back from the server and
 * delivers it as a one-row table on the exa port. When enabled, the new experiment id is stored as
 * a process macro. Any data on the extensible through ports is forwarded untouched. The metadata
 * rules declare the table columns from ExperimentsToTable and mirror each through pair, so
 * downstream operators see the shapes before execution.
 */
package com.solrevex.extension.mlflow.operator.experiments;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.extension.mlflow.operator.AbstractMLFlowOperator;
import com.solrevex.extension.mlflow.utility.ExperimentsToTable;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.Arrays;
import java.util.List;

import org.mlflow.api.proto.Service;
import org.mlflow.tracking.MlflowClient;

/**
 * Operator for creating a MLFlow experiment
 * <p>
 * Depending on set parameters the operator can also forward the data it receives or append a table-view of the created
 * experiment
 */
public class CreateExperimentOperator extends AbstractMLFlowOperator {
    /** experiment name parameter key */
    public static final String PARAMETER_EXPERIMENT_KEY = "experiment_name";
    /** define if macros are created */
    public static final String PARAMETER_CREATE_MACRO = "enable_macros";
    /** macro name */
    public static final String PARAMETER_MACRO_NAME = "macro for experiment_id";
    public OutputPort exaOutput = getOutputPorts().createPort("exa");
    /**
     * Extensible port pairs named through: whatever arrives on an input leaves on the matching
     * output, so this operator can sit in a chain without consuming data.
     */
    private PortPairExtender dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());

    public CreateExperimentOperator(OperatorDescription description) {
        super(description);
        // Starting the extender activates its port pairs, and the rule registered next copies
        // metadata across each pair.
        dummyPorts.start();
        getTransformer().addRule(dummyPorts.makePassThroughRule());
        // Builds table metadata with zero rows known, pairing each name in experimentColumnNames
        // with the type at the same index in experimentColumnTypes. The types list must be at
        // least as long as the names list, or get(i) fails.
        getTransformer().addRule(() -> {
            TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
            for (int i = 0; i < ExperimentsToTable.experimentColumnNames.size(); i++) {
                ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.forId(ExperimentsToTable.experimentColumnTypes.get(i)));
                builder.add(ExperimentsToTable.experimentColumnNames.get(i), columnInfoBuilder.build());
            }
            exaOutput.deliverMD(builder.build());
        });
    }

    @Override
    public void runQuery(MlflowClient client) throws UndefinedParameterError {

        String experimentId = client.createExperiment(getParameterAsString(PARAMETER_EXPERIMENT_KEY));
        // Fetching the experiment back gives the full server-side record, not just the id, for
        // both the table and the macro.
        Service.Experiment e = client.getExperiment(experimentId);

        exaOutput.deliver(new IOTable(ExperimentsToTable.experimentsToTable(Arrays.asList(e))));

        // store macro
        if (getParameterAsBoolean(PARAMETER_CREATE_MACRO)) {
            getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_MACRO_NAME), e.getExperimentId());
        }

        // pass through any connected port
        dummyPorts.passDataThrough();
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_EXPERIMENT_KEY, "name of the experiment", "SolreVex Project"));
        types.add(new ParameterTypeBoolean(PARAMETER_CREATE_MACRO, "if set to true the experiment id is stored as a macro", true));

        ParameterType macroName = new ParameterTypeString(PARAMETER_MACRO_NAME, "the name of the macro", "experiment_id", false);
        macroName.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CREATE_MACRO, true, true));
        types.add(macroName);
        return types;
    }
}
