package com.solrevex.extension.mlflow.operator.modelregistry;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.extension.mlflow.operator.AbstractMLFlowOperator;
import com.solrevex.extension.mlflow.utility.TableConverter;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.repository.RepositoryException;

import java.io.IOException;
import java.util.List;

import org.mlflow.api.proto.ModelRegistry;
import org.mlflow.tracking.MlflowClient;

/**
 * <p>Retrieves a model with the given information from the MLFlow server and returns the
 * information as an {@link IOTable}</p>
 */

public class GetModelInformationOperator extends AbstractMLFlowOperator {
    // Parameters
    public static final String PARAMETER_MODEL_NAME = "model_name";

    // ports
    public OutputPort modelOutput = getOutputPorts().createPort("exa");

    /**
     * Creates the operator with the default metadata. The transformation
     * rules added here also add the
     * model table as meta data to the exa port.
     * @param description Operator description
     */
    public GetModelInformationOperator(final OperatorDescription description) {
        // The connection input and client setup come from AbstractMLFlowOperator, which calls
        // runQuery with a ready client.
        super(description);

        // rules
        getTransformer().addRule(() -> {
            // Zero-row metadata with the registered-model columns. Names and types are paired by
            // index in TableConverter.
            TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
            for (int i = 0; i < TableConverter.registeredModelColumnNames.size(); i++) {
                ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.forId(TableConverter.registeredModelColumnTypes.get(i)));
                builder.add(TableConverter.registeredModelColumnNames.get(i), columnInfoBuilder.build());
            }
            modelOutput.deliverMD(builder.build());
        });
    }

    /**
     * Runs the query via the MlflowClient and retrieves the model. Gets the model name from the
     * parameters, retrieves the model information as a {@link ModelRegistry.RegisteredModel} and converts
     * the information to an {@link IOTable}
     * @param client MlflowClient which was previously instantiated with the correct Connection Information
     */
    @Override
    public void runQuery(MlflowClient client) throws UserError, IOException, RepositoryException {
        // The name parameter is passed to the server exactly as entered.
        ModelRegistry.RegisteredModel rm = client.getRegisteredModel(getParameterAsString(PARAMETER_MODEL_NAME));
        modelOutput.deliver(new IOTable(TableConverter.registeredModelToTable(rm)));
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The default name matches the other registry operators.
        types.add(new ParameterTypeString(PARAMETER_MODEL_NAME,
                "name of the model", "SolreVex Model"));
        return types;
    }
}
