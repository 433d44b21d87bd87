package com.solrevex.extension.mlflow.operator.modelregistry;

import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.mlflow.connection.MLFlowConnectionHandler;
import com.solrevex.extension.mlflow.operator.modelregistry.requests.TransitionRequest;
import com.solrevex.extension.mlflow.utility.Constants;
import com.solrevex.extension.mlflow.utility.RestUtility;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;

import org.mlflow.api.proto.ModelRegistry;
import org.mlflow.tracking.MlflowClient;
import org.mlflow.tracking.creds.BasicMlflowHostCreds;

/**
 * <p>Changes the registry stage of the given model version in the MLFlow server to the
 * provided stage using {@link RestUtility#sendPostRequest}. If 'transition_latest' flag is
 * set to true, this operator uses only the model name to search for the latest versions of this
 * model in the registry and moves the one with the highest version number to the provided
 * registry stage.</p>
 */

public class TransitionStageOperator extends Operator {

    //inputs
    InputPort conInput = getInputPorts().createPort("con", ConnectionInformationContainerIOObject.class);

    //outputs
    OutputPort conOutput = getOutputPorts().createPort("con");


    // operator parameters
    public static final String PARAMETER_MODEL_NAME = "model_name";
    /**
     * When this flag is true, model_version is ignored and the highest version number among the
     * model's latest versions is used.
     */
    public static final String PARAMETER_TRANSITION_LATEST = "transition_latest";
    public static final String PARAMETER_VERSION = "model_version";
    public static final String PARAMETER_STAGE = "stage";
    public static final String PARAMETER_ARCHIVE = "archive_existing_versions";

    /**
     * Creates the operator.
     * @param description Operator description
     */
    public TransitionStageOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * This is the main method of the operator and performed when the process is run.
     * The connection information is read from the input and the model name is retrieved
     * from the parameters. The needed information is packed together into a {@link TransitionRequest}.
     * If the flag transitionLatest is set to true, then the model_version parameter is ignored
     * and the latest version (largest version number) is used.
     * This operator only delivers the connection since the transition is done in the MLflow server
     * @throws OperatorException Throws an {@link OperatorException} in case the connection cannot be established
     * or {@link Exception} is thrown
     */
    @Override
    public void doWork() throws OperatorException {
        ConnectionInformationContainerIOObject conObject = conInput.getData(ConnectionInformationContainerIOObject.class);
        conOutput.deliver(conObject);

        String modelName = getParameterAsString(PARAMETER_MODEL_NAME);
        String groupKey = "mlflow.";
        // This reads the connection key "mlflow.uri". It is only used for the log line.
        String uri = conObject.getConnectionInformation().getConfiguration().getParameter(groupKey + "uri").getValue();
        log("Connecting to MLFlow server at " + uri, 2);

        // This value is overwritten below when transition_latest is set.
        String versionToPromote = getParameterAsString(PARAMETER_VERSION);
        // find the latest version by selecting the highest version number among the model's latest versions
        if (getParameterAsBoolean(PARAMETER_TRANSITION_LATEST)) {
            // Only the lookup of the latest version uses host credentials. The POST below receives
            // the whole connection object.
            BasicMlflowHostCreds creds = MLFlowConnectionHandler.getMLFlowHostCreds(conObject);

            try (MlflowClient client = new MlflowClient(creds)) {
                ModelRegistry.RegisteredModel rm = client.getRegisteredModel(modelName);
                // If no latest version has a version number, the search leaves 0, and "0" is sent
                // as the version.
                int latestVersion = 0;
                for (ModelRegistry.ModelVersion m : rm.getLatestVersionsList()) {
                    // Versions without a version field are skipped.
                    if (m.hasVersion()) {
                        // Versions are compared as integers, not as strings, so "10" beats "9".
                        // For example, "2", "10" and "9" give 10. A non-numeric version throws
                        // NumberFormatException.
                        int version = Integer.parseInt(m.getVersion());
                        if (version > latestVersion) {
                            latestVersion = version;
                        }
                    }
                }
                versionToPromote = Integer.toString(latestVersion);
            }
        }

        // The stage comes from the same Constants.STAGES list that RetrieveModelOperator uses. The
        // archive flag is sent together with it.
        TransitionRequest transitionRequest
                = new TransitionRequest(modelName,
                versionToPromote,
                getParameterAsString(PARAMETER_STAGE),
                getParameterAsBoolean(PARAMETER_ARCHIVE));
        try {
            // The response is not read, and nothing is delivered besides the connection.
            RestUtility.sendPostRequest(conObject, "/api/2.0/mlflow/model-versions/transition-stage", transitionRequest);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeString(PARAMETER_MODEL_NAME,
                "name of the model", "SolreVex Model"));
        types.add(new ParameterTypeBoolean(PARAMETER_TRANSITION_LATEST,
                "transition the model with the highest version number", true));
        ParameterType version = new ParameterTypeString(PARAMETER_VERSION,
                "Model version number ", "1");
        // model_version is shown, and mandatory, only while transition_latest is false.
        version.registerDependencyCondition(
                new BooleanParameterCondition(
                        this,
                        PARAMETER_TRANSITION_LATEST,
                        true,
                        false));
        types.add(version);
        // The default index 0 selects the first entry of Constants.STAGES.
        types.add(new ParameterTypeCategory(PARAMETER_STAGE,
                "Transition model_version to new stage.", Constants.STAGES, 0));
        // The default is true, so existing versions in the target stage are archived unless this
        // is unchecked.
        types.add(new ParameterTypeBoolean(PARAMETER_ARCHIVE,
                "When transitioning a model version to a particular stage, this flag dictates whether all existing model versions in that stage should be atomically moved to the \u201carchived\u201d stage." +
                        " This ensures that at-most-one model version exists in the target stage. This field is required when transitioning a model versions\u2019s stage",
                true));
        return types;
    }
}
