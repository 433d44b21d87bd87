package com.solrevex.extension.mlflow.operator.modelregistry;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.mlflow.connection.MLFlowConnectionHandler;
import com.solrevex.extension.mlflow.utility.ArtifactHandler;
import com.solrevex.extension.mlflow.utility.Constants;
import com.solrevex.extension.mlflow.utility.TableConverter;
import com.solrevex.extension.mlflow.utility.responses.FileInfo;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.IOTablePredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.mlflow.api.proto.ModelRegistry;
import org.mlflow.tracking.MlflowClient;

/**
 * <p>Retrieves a model from the model registry. If provided, downloads model artifacts to provided folder and
 * returns a model that predicts using the downloaded model.</p>
 * <p>In order to find the model, the parameters stage and model name are used. Only models in a specific registry
 * stage can be found</p>
 *
 */

public class RetrieveModelOperator extends Operator {

    InputPort conInput = getInputPorts().createPort("con", ConnectionInformationContainerIOObject.class);
    OutputPort modOutput = getOutputPorts().createPort("mod");
    OutputPort exaOutput = getOutputPorts().createPort("information");
    OutputPort conOutput = getOutputPorts().createPort("con");

    // operator parameters
    public static final String PARAMETER_MODEL_NAME = "model_name";
    public static final String PARAMETER_REPOSITORY_ENTRY = "folder";
    public static final String PARAMETER_STAGE = "stage";
    public static final String PARAMETER_DOWNLOAD_ARTIFACTS = "download_artifacts";

    /**
     * Create operator with default meta data transformation rules.
     * The transformation
     * rules added here addPassThroughRule the input metadata to the output port and add the
     * information table as meta data to the Information port.
     * @param description Operator description
     */
    public RetrieveModelOperator(final OperatorDescription description){
        super(description);
        getTransformer().addPassThroughRule(conInput, conOutput);
        // The metadata for "mod" declares an IOTablePredictionModel, whatever object is read from
        // the artifact at run time.
        getTransformer().addGenerationRule(modOutput, IOTablePredictionModel.class);
        // generate information table
        getTransformer().addRule(()->{
            // The information table metadata uses the registered-model columns, with names and
            // types paired by index.
            TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
            for (int i = 0; i < TableConverter.registeredModelColumnNames.size(); i++) {
                ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.forId(TableConverter.registeredModelColumnTypes.get(i)));
                builder.add(TableConverter.registeredModelColumnNames.get(i), columnInfoBuilder.build());
            }
            exaOutput.deliverMD(builder.build());
        });
    }

    /**
     * This is the main method of the operator and performed when the process is run.
     * First, the connection information is retrieved from the input port. This information
     * is then used to instantiate a new MLflow client.
     *
     * This client then retrieves the registered model with the given name and selects the
     * latest version in the given stage. If no version was found, an error will be thrown.
     * If the download artifacts flag is set, all artifacts of the version's run are downloaded
     * to the given repository folder. If the model port is connected, the model artifact is read,
     * deserialized and delivered together with the table holding the model information.
     * @throws UserError Throws a {@link UserError} in case the connection input or the parameters are invalid
     */

    @Override
    public void doWork() throws OperatorException {
        ConnectionInformationContainerIOObject conObject = conInput.getData(ConnectionInformationContainerIOObject.class);
        conOutput.deliver(conObject);
        // The client authenticates with the connection, like the artifact requests below.
        try (MlflowClient client = new MlflowClient(MLFlowConnectionHandler.getMLFlowHostCreds(conObject))) {
            String modelName = getParameterAsString(PARAMETER_MODEL_NAME);
            ModelRegistry.RegisteredModel rm = client.getRegisteredModel(modelName);
            // get the latest versions of the model
            List<ModelRegistry.ModelVersion> latestVersions = rm.getLatestVersionsList();
            // search the desired stage manually
            ModelRegistry.ModelVersion latestVersion = null;
            // No break is used: if several latest versions are in the chosen stage, the last one
            // in list order wins.
            for (ModelRegistry.ModelVersion v : latestVersions) {
                // Versions without a stage are skipped. The comparison is exact and case-sensitive
                // against the chosen stage entry.
                if (v.hasCurrentStage() && v.getCurrentStage().equals(getParameterAsString(PARAMETER_STAGE))) {
                    latestVersion = v;
                }
            }
            // no version found in the desired stage
            if (latestVersion == null) {
                // The operator stops here when no latest version is in the chosen stage.
                throw new OperatorException("Cannot find model in stage: " + getParameterAsString(PARAMETER_STAGE));
            }
            // get run ID and retrieve experiment id
            String runIdOfLastRun = latestVersion.getRunId();
            // The experiment id is looked up from the version's run because ArtifactHandler needs
            // both the experiment and the run id.
            String experimentId = client.getRun(runIdOfLastRun).getInfo().getExperimentId();

            // download artifacts
            if (getParameterAsBoolean(PARAMETER_DOWNLOAD_ARTIFACTS)) {
                // The folder parameter is only read when downloading is enabled. Its dependency
                // condition makes it mandatory only in that case.
                RepositoryLocation folder = getParameterAsRepositoryLocationFolder(PARAMETER_REPOSITORY_ENTRY);
                // The folder is created first so that locateFolder below finds an existing folder.
                folder.createFoldersRecursively();
                // The cast requires a versioned repository folder. Any other folder type throws a
                // ClassCastException here.
                BasicFolder folderEntry = (BasicFolder) folder.locateFolder();
                // get underlying file system path
                Path p = Paths.get(folderEntry.getRepositoryAdapter().getRoot().toAbsolutePath().toString(),
                        folderEntry.getFsFolder().getPath());
                // recursively download artifacts
                recursivelyDownloadFolders(conObject, experimentId, runIdOfLastRun, "", p.toAbsolutePath().toString());
                // The files were written straight to disk, so the repository is refreshed to make
                // them visible.
                folderEntry.getRepositoryAdapter().refresh();
            }
            if (modOutput.isConnected()) {
                // read model as an IOObject and create corresponding model.
                ArtifactHandler handler = new ArtifactHandler(experimentId, runIdOfLastRun);
                // The model is expected as the artifact "model.rmmodel" at the root of the run's
                // artifacts.
                String modelString = handler.getArtifactAsString(conObject, runIdOfLastRun, "model.rmmodel");
                // The artifact text is parsed as a JSON-serialized IOObject.
                IOObject object = JsonIOObjectEntry.readIOObject(modelString);
                // deliver information table
                exaOutput.deliver(new IOTable(TableConverter.registeredModelToTable(rm, getParameterAsString(PARAMETER_STAGE))));
                // Both outputs are only delivered when the model port is connected.
                modOutput.deliver(object);
            }
        } catch (IOException e) {
            throw new OperatorException(e.getMessage(), e);
        } catch (RepositoryException e) {
            throw new OperatorException(e.getMessage(), e);
        }
    }
    /**
     * Function to recursively download the folders in the given experiment.
     * @param conObject The {@link ConnectionInformationContainerIOObject} passed in as operator input
     * @param experimentId The ID of the current experiment in MLFlow server
     * @param runId The ID of the current experiment run in MLFlow server
     * @param relativeFolderPath The path to the currently downloaded directory
     * @param repositoryBasePath The absolute path of the directory to download to
     * @throws IOException throws IOException if file cannot be created.
     * @throws OperatorException throws OperatorException if {@link ArtifactHandler#getArtifactAsString} fails
     */
    private void recursivelyDownloadFolders(ConnectionInformationContainerIOObject conObject, String experimentId,
                                            String runId, String relativeFolderPath,
                                            String repositoryBasePath) throws IOException, OperatorException {
        // The folder is listed relative to the run's artifact root. An empty path lists the root
        // itself.
        ArtifactHandler handler = new ArtifactHandler(experimentId, runId);
        List<FileInfo> fileInfoList = handler.getArtifactList(conObject, runId, relativeFolderPath);
        for (FileInfo fileInfo : fileInfoList) {
            // Files are written directly, and directories are created and then descended into.
            if (!fileInfo.getIs_dir()) {
                // The local file name uses the URL-decoded path, while the server request below
                // still uses the raw path.
                try (FileWriter fileWriter =
                             new FileWriter(resolveInsideBase(repositoryBasePath,
                                     URLDecoder.decode(fileInfo.getPath(), StandardCharsets.UTF_8)), StandardCharsets.UTF_8)) {
                    // get artifact as String
                    String s = handler.getArtifactAsString(conObject, runId, fileInfo.getPath());
                    // The text is written as UTF-8, the encoding it was read from the server in.
                    fileWriter.write(s);
                }
            } else {
                // recursively create folders and files
                File file = resolveInsideBase(repositoryBasePath,
                        URLDecoder.decode(fileInfo.getPath(), StandardCharsets.UTF_8));
                // The return value of mkdirs is ignored, so a directory that already exists is
                // fine.
                file.mkdirs();
                // The recursion passes the raw server path as the next relative folder, so nested
                // paths keep their full prefix.
                recursivelyDownloadFolders(conObject, experimentId, runId, fileInfo.getPath(), repositoryBasePath);
            }
        }
    }

    /**
     * Resolves the given relative artifact path against the base directory and makes sure
     * the result lies within that directory.
     * @param basePath the directory to download to
     * @param relativePath the artifact path relative to the base directory
     * @return the resolved file
     * @throws IOException if the resolved path lies outside the base directory
     */
    private static File resolveInsideBase(String basePath, String relativePath) throws IOException {
        // Both paths are normalized so the check compares the real locations after "." and ".."
        // are collapsed.
        Path base = Paths.get(basePath).toAbsolutePath().normalize();
        // For example, base "/repo/f" with relative path "../x" normalizes to "/repo/x", which is
        // rejected.
        Path target = Paths.get(basePath + "/" + relativePath).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/repo/f2" does not count as being
        // inside "/repo/f".
        if (!target.startsWith(base)) {
            throw new IOException("Artifact path is outside of the target folder: " + relativePath);
        }
        return target.toFile();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeString(PARAMETER_MODEL_NAME, "model name", false));

        // The default index 0 selects the first entry of Constants.STAGES.
        types.add(new ParameterTypeCategory(PARAMETER_STAGE,
                "Transition model_version to new stage.", Constants.STAGES, 0));

        types.add(
                new ParameterTypeBoolean(
                        PARAMETER_DOWNLOAD_ARTIFACTS,
                        "Wether or not to also download the artifacts",
                        false));

        ParameterTypeRepositoryLocation type = new ParameterTypeRepositoryLocation(
                PARAMETER_REPOSITORY_ENTRY,
                "Repository entry.",
                false, true, false, false, true, true);
        // The folder is shown, and becomes mandatory, only while download_artifacts is true.
        type.registerDependencyCondition(
                new BooleanParameterCondition(
                        this,
                        PARAMETER_DOWNLOAD_ARTIFACTS,
                        true,
                        true));
        type.setExpert(false);
        type.setPrimary(true);

        types.add(type);
        return types;
    }
}
