package com.solrevex.extension.mlflow.operator.modelregistry;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.mlflow.connection.MLFlowConnectionHandler;
import com.solrevex.extension.mlflow.ioobject.RunIOObject;
import com.solrevex.extension.mlflow.operator.modelregistry.requests.CreateVersionRequest;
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

/**
 * <p>Creates a new model version from the given source in the MLflow server.
 * <p>The operator expects a run object as input, which is used to find the source from
 * which a model should be created</p>
 *
 */
public class CreateModelVersionOperator extends Operator {
    //inputs
    InputPort conInput = getInputPorts().createPort("con", ConnectionInformationContainerIOObject.class);
    /**
     * The run supplies both the run id and the artifact URI that the new version is created from.
     */
    InputPort runInput = getInputPorts().createPort("run", RunIOObject.class);

    //outputs
    OutputPort conOutput = getOutputPorts().createPort("con");
    OutputPort modelOutput = getOutputPorts().createPort("exa");
    OutputPort runOutput = getOutputPorts().createPort("run");

    // operator parameters
    public static final String PARAMETER_MODEL_NAME = "model_name";

    /**
     * Creates the operator with the default metadata. The transformation
     * rules added here addPassThroughRule the input metadata to the output port and add the
     * modified model table as meta data to the model port.
     * @param description Operator description
     */
    public CreateModelVersionOperator(OperatorDescription description) {
        super(description);

        // create pass through rules
        getTransformer().addPassThroughRule(conInput, conOutput);
        getTransformer().addPassThroughRule(runInput, runOutput);

        // generate new output rules
        getTransformer().addRule(() -> {
            // The same zero-row metadata as the registered-model table: names and types are taken
            // pairwise by index, so the two TableConverter lists must stay aligned.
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
     * The connection information is read from input as well as the model name.
     * The information about the current run and the URI of its artifact is then retrieved using the
     * RunIOObject.
     * All these information is packed as a {@link CreateVersionRequest} object and send as REST POST request to the
     * MLFlow server using the {@link RestUtility}.
     * Then the just created model is retrieved from the server and delivered to the model port.
     * @throws OperatorException Throws an {@link OperatorException} in case the connection cannot be established
     * or {@link Exception} is thrown
     */
    @Override
    public void doWork() throws OperatorException {
        // get connection input
        ConnectionInformationContainerIOObject conObject = conInput.getData(ConnectionInformationContainerIOObject.class);
        // The connection is delivered before any server call, and the run below is handled the
        // same way.
        conOutput.deliver(conObject);

        // get run ID and artifact URI
        RunIOObject runObject = runInput.getData(RunIOObject.class);
        runOutput.deliver(runObject);
        // The run id and the artifact URI both come from the run's info. The artifact URI is sent
        // as the source of the new version.
        String runId = runObject.getRunInfo().getRunId();
        String artifactURI = runObject.getRunInfo().getArtifactUri();

        // pack name in request object and create the version
        String modelName = getParameterAsString(PARAMETER_MODEL_NAME);
        CreateVersionRequest createRequest
                = new CreateVersionRequest(runId, modelName, artifactURI);
        try {
            // The response is not read. The result shown comes from the lookup below.
            RestUtility.sendPostRequest(conObject, "/api/2.0/mlflow/model-versions/create", createRequest);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        // get latest version from repository and deliver it to the output
        try (MlflowClient client = new MlflowClient(MLFlowConnectionHandler.getMLFlowHostCreds(conObject))) {
            // The client authenticates like the POST above. The delivered table is the registered
            // model with its latest versions, not only the version just created.
            ModelRegistry.RegisteredModel rm = client.getRegisteredModel(getParameterAsString(PARAMETER_MODEL_NAME));
            modelOutput.deliver(new IOTable(TableConverter.registeredModelToTable(rm)));
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeString(PARAMETER_MODEL_NAME,
                "name of the model", "SolreVex Model"));
        return types;
    }
}
