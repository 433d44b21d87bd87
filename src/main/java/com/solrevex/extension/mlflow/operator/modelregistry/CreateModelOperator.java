package com.solrevex.extension.mlflow.operator.modelregistry;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.mlflow.connection.MLFlowConnectionHandler;
import com.solrevex.extension.mlflow.operator.modelregistry.requests.CreateModelRequest;
import com.solrevex.extension.mlflow.utility.RestUtility;
import com.solrevex.extension.mlflow.utility.TableConverter;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;

import org.mlflow.api.proto.ModelRegistry;
import org.mlflow.tracking.MlflowClient;
import org.mlflow.tracking.creds.BasicMlflowHostCreds;

/**
 * <p>Creates a new registered model in the MLflow server.</p>
 *
 * <p>The model must have a unique name within the registry. This operator then
 * returns the newly created model representation and its connection for further use.</p>
 *
 */

public class CreateModelOperator extends Operator {

    /**
     * The "exa" output carries a table describing the registered model. The incoming connection is
     * passed on unchanged through "con".
     */
    InputPort conInput = getInputPorts().createPort("con", ConnectionInformationContainerIOObject.class);
    OutputPort modelOutput = getOutputPorts().createPort("exa");
    OutputPort conOutput = getOutputPorts().createPort("con");

    // operator parameters
    public static final String PARAMETER_MODEL_NAME = "model_name";
    public static final String PARAMETER_DESCRIPTION = "description";

    /**
     * Creates the operator with the default metadata. The transformation
     * rules added here addPassThroughRule the input metadata to the output port and add the
     * modified model table as meta data to the model port.
     * @param description Operator description
     */
    public CreateModelOperator(final OperatorDescription description) {
        super(description);

        // create pass through rules
        getTransformer().addPassThroughRule(conInput, conOutput);

        // generate new output rules
        getTransformer().addRule(() -> {
            // This builds metadata only, with zero rows and one column per registered-model column
            // name. The type is read from registeredModelColumnTypes at the same index, so both
            // lists must keep the same length and order.
            TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
            for (int i = 0; i < TableConverter.registeredModelColumnNames.size(); i++) {
                ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.forId(TableConverter.registeredModelColumnTypes.get(i)));
                builder.add(TableConverter.registeredModelColumnNames.get(i), columnInfoBuilder.build());
            }
            modelOutput.deliverMD(builder.build());
        });
    }

    /**
     * This is the main method of the operator and performed when the process is run.
     * The connection information is read from input as well as the model name and description.
     * This information is packed as a {@link CreateModelRequest} object and send as REST request to the
     * MLFlow server using the {@link com.solrevex.extension.mlflow.utility.RestUtility}.
     * Then the just created model is retrieved from the server and delivered to the model port.
     * @throws OperatorException Throws an {@link OperatorException} in case the connection cannot be established
     * or {@link Exception} is thrown
     */
    @Override
    public void doWork() throws OperatorException {
        // get connection input
        ConnectionInformationContainerIOObject conObject = conInput.getData(ConnectionInformationContainerIOObject.class);
        // deliver connection object
        conOutput.deliver(conObject);

        // read parameters and pack into request object
        String modelName = getParameterAsString(PARAMETER_MODEL_NAME);
        // The model name is kept in a variable because the same name is used again to fetch the
        // model after creation.
        CreateModelRequest createRequest
                = new CreateModelRequest(modelName, getParameterAsString(PARAMETER_DESCRIPTION));
        try {
            // The response of the create call is not read here. The delivered table comes from the
            // separate fetch below, so it shows what the server actually stored.
            RestUtility.sendPostRequest(conObject, "/api/2.0/mlflow/registered-models/create", createRequest);
        } catch (MalformedURLException e) {
            // Errors while building the request URL leave as unchecked exceptions, not as
            // OperatorException.
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        // get just generated model as an output
        BasicMlflowHostCreds creds = MLFlowConnectionHandler.getMLFlowHostCreds(conObject);

        // get latest model from repository
        try (MlflowClient client = new MlflowClient(creds)) {
            // The model is looked up by the same name that was sent in the create request.
            ModelRegistry.RegisteredModel rm = client.getRegisteredModel(modelName);

            // deliver model table
            modelOutput.deliver(new IOTable(TableConverter.registeredModelToTable(rm)));

        }catch (Exception e){
            // Any failure in this block, including closing the client, becomes an
            // OperatorException that carries only the message text. The original exception is not
            // attached as the cause.
            throw new OperatorException(e.getMessage());
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The default name "SolreVex Model" is the same in the other registry operators, so
        // their defaults point at the same model.
        types.add(new ParameterTypeString(PARAMETER_MODEL_NAME,
                "name of the model", "SolreVex Model"));

        types.add(new ParameterTypeString(PARAMETER_DESCRIPTION,
                "description", "A new model created in SolreVex"));
        return types;
    }
}
