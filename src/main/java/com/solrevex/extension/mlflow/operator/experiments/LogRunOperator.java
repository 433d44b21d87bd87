/*
 * Logs the results of a process into an existing MLflow run. runQuery reads the run from its port
 * and passes it on. For each optional port that is connected, it logs performance criteria as
 * metrics, parameter sets as params and a model as a JSON artifact, forwarding each input to the
 * matching output. It can then mark the run finished and, when repository logging is on, walk a
 * repository folder recursively, uploading process XML and optionally stored objects as artifacts
 * under paths relative to that folder. All artifact uploads go through ArtifactHandler with the
 * inherited connection object.
 */
package com.solrevex.extension.mlflow.operator.experiments;

import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.mlflow.ioobject.RunIOObject;
import com.solrevex.extension.mlflow.operator.AbstractMLFlowOperator;
import com.solrevex.extension.mlflow.utility.ArtifactHandler;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.ParameterSet;
import com.solrevex.operator.meta.ParameterValue;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.versioned.IOObjectSuffixRegistry;
import com.solrevex.repository.versioned.JsonIOObjectEntry;
import com.solrevex.repository.versioned.JsonStorableIOObject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

import org.mlflow.api.proto.Service;
import org.mlflow.tracking.MlflowClient;

/**
 * Log Runs
 */
public class LogRunOperator extends AbstractMLFlowOperator {

    public static final String PARAMETER_FINISH_RUN = "finish_run";
    public static final String PARAMETER_PROCESS_LOCATION = "process_folder";
    public static final String PARAMETER_LOG_REPOSITORY = "log_repository";
    public static final String PARAMETER_MANUAL_PROCESS_SELECTION = "manually_define_process_folder";
    public static final String PARAMETER_LOG_IOOBJECTS = "log_ioobjects";

    /**
     * Static, so every instance in the JVM shares it, and model uploads from parallel operators
     * are serialized through it.
     */
    private static final Object WRITE_LOCK = new Object();
    /*
   define input and output ports
     */
    public InputPort runInput = getInputPorts().createPort("run", RunIOObject.class);
    public InputPort performanceInput = getInputPorts().createPort("performance", PerformanceVector.class);
    public InputPort modelInputPort = getInputPorts().createPort("mod");
    public InputPort parameterInputPort = getInputPorts().createPort("parameters");

    public OutputPort runOutput = getOutputPorts().createPort("run");
    public OutputPort performanceOutput = getOutputPorts().createPort("performance");
    public OutputPort modelOutput = getOutputPorts().createPort("mod");
    public OutputPort parameterOutput = getOutputPorts().createPort("parameters");


    public LogRunOperator(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(runInput, runOutput);
        getTransformer().addPassThroughRule(performanceInput, performanceOutput);
        getTransformer().addPassThroughRule(parameterInputPort, parameterOutput);
        getTransformer().addPassThroughRule(modelInputPort, modelOutput);
    }

    @Override
    public void runQuery(MlflowClient client) throws IOException, RepositoryException, OperatorException, URISyntaxException {

        // The connection details are used for the artifact uploads; the MLflow client alone is not
        // used for those.
        ConnectionInformationContainerIOObject conObject = conInput.getData(ConnectionInformationContainerIOObject.class);


        //get Run Info
        RunIOObject runObject = runInput.getData(RunIOObject.class);
        runOutput.deliver(runObject);
        String runId = runObject.getRunInfo().getRunId();
        // The experiment id is needed alongside the run id because each ArtifactHandler is built
        // from both.
        String experimentId = runObject.getRunInfo().getExperimentId();

        if (performanceInput.isConnected()) {
            logMetric(client, runId);
        }

        if (parameterInputPort.isConnected()) {
            logParameters(client, runId);
        }

        // Only the model upload is locked; metric, parameter and repository logging run without
        // the lock.
        synchronized (LogRunOperator.WRITE_LOCK) {
            if (modelInputPort.isConnected()) {
                logModel(conObject, experimentId, runId);
            }
        }

        // The run is marked FINISHED before the repository artifacts are uploaded, so those
        // uploads go to a run that is already terminated.
        if (getParameterAsBoolean(PARAMETER_FINISH_RUN)) {
            client.setTerminated(runId, Service.RunStatus.FINISHED);
        }

        if (getParameterAsBoolean(PARAMETER_LOG_REPOSITORY)) {
            RepositoryLocation location;
            if (getParameterAsBoolean(PARAMETER_MANUAL_PROCESS_SELECTION)) {
                location = getParameterAsRepositoryLocationFolder(PARAMETER_PROCESS_LOCATION);
            } else {
                // The default folder is the one containing the current process, e.g. a process
                // stored in folder proj logs the contents of proj.
                RepositoryLocation processLocation = getProcess().getRepositoryLocation();
                if (processLocation == null) {
                    throw new UserError("Cannot log the repository: the process is not stored in a repository and no folder is selected manually");
                }
                location = processLocation.parent();
            }
            loopAndLogRepository(conObject, runId, experimentId, location, "");
        }
    }

    /**
     * Depth-first walk: logs the entries of one folder, then recurses into each subfolder with
     * path extended by the subfolder's name. path is the artifact prefix relative to the starting
     * folder and is empty at the top, e.g. "" becomes "models", then "models/old" one level down.
     */
    public void loopAndLogRepository(ConnectionInformationContainerIOObject conObject, String runId, String experimentId, RepositoryLocation location, String path) throws OperatorException, RepositoryException, IOException, URISyntaxException {

        Folder folder = location.locateFolder();
        if (folder == null) {
            throw new UserError("Cannot find folder " + location);
        }

        for (DataEntry entry : folder.getDataEntries()) {
            if (entry instanceof ProcessEntry) {
                logProcess(conObject, (ProcessEntry) entry, experimentId, runId, path);
            }

            // The log_ioobjects flag is read only for object entries and takes effect only here,
            // so it does nothing unless repository logging is enabled.
            if (entry instanceof IOObjectEntry && getParameterAsBoolean(PARAMETER_LOG_IOOBJECTS)) {
                logIOObject(conObject, (IOObjectEntry) entry, experimentId, runId, path);
            }
        }

        for (Folder subfolder : folder.getSubfolders()) {
            String relativePath;
            // Avoids a leading slash when joining at the top level.
            if (path.equals("")) {
                relativePath = subfolder.getName();
            } else {
                relativePath = path + "/" + subfolder.getName();
            }
            loopAndLogRepository(conObject, runId, experimentId, subfolder.getLocation(), relativePath);
        }


    }

    /**
     * Reads the performance vector, forwards it, and logs one metric per criterion, under the
     * criterion's own name.
     */
    public void logMetric(MlflowClient client, String runId) throws UserError {
        // fill metrics
        PerformanceVector vector = performanceInput.getData(PerformanceVector.class);
        performanceOutput.deliver(vector);
        for (String performanceName : vector.getCriteriaNames()) {
            // makro average should work in all cases
            double value = vector.getCriterion(performanceName).getMakroAverage();
            client.logMetric(runId, performanceName, value);
        }
    }

    /**
     * Each parameter value is logged under its operator text and key joined by a dot, e.g.
     * operator "Tree" and key "depth" with value 5 become param "Tree.depth" = "5". String.valueOf
     * turns null parts into the text null.
     */
    public void logParameters(MlflowClient client, String runId) throws UserError, IOException {
        // fill parameters
        ParameterSet parameters = parameterInputPort.getData(ParameterSet.class);
        parameterOutput.deliver(parameters);
        Iterator<ParameterValue> it = parameters.getParameterValues();
        while (it.hasNext()) {
            ParameterValue parameter = it.next();
            String name = String.valueOf(parameter.getParameterKey());
            String operator = String.valueOf(parameter.getOperator());
            String value = String.valueOf(parameter.getParameterValue());
            client.logParam(runId, operator + "." + name, value);
        }
    }

    /**
     * Accepts any object on the mod port, but serializes it through a cast to JsonStorableIOObject
     * and names the artifact "model." plus the registry suffix for that object.
     */
    public void logModel(ConnectionInformationContainerIOObject conObject, String experimentId, String runId) throws IOException, OperatorException, URISyntaxException {
        IOObject object = modelInputPort.getData(IOObject.class);
        modelOutput.deliver(object);
        //store model
        String suffix = IOObjectSuffixRegistry.getSuffix(object);

        String jsonRepresentation = JsonIOObjectEntry.writeIOObjectToString((JsonStorableIOObject) object);

        ArtifactHandler handler = new ArtifactHandler(experimentId, runId);
        handler.logArtifact(conObject, jsonRepresentation, "model." + suffix);

    }

    /**
     * Uploads a stored process's XML as path/name.rmp, e.g. entry train at path models/old becomes
     * models/old/train.rmp, while at the top level it is just train.rmp.
     */
    private void logProcess(ConnectionInformationContainerIOObject conObject, ProcessEntry entry, String experimentId, String runId, String path) throws RepositoryException, IOException, OperatorException, URISyntaxException {
        String xml = entry.retrieveXML();
        ArtifactHandler handler = new ArtifactHandler(experimentId, runId);
        // The trailing slash is added only for a non-empty path, and the parameter is reassigned
        // locally, so the caller's path is unaffected.
        if (!path.equals("")) {
            path = path + "/";
        }
        handler.logArtifact(conObject, xml, path + entry.getName() + ".rmp");
    }

    /**
     * Loads the stored object, serializes it to JSON and uploads it as path/name.suffix, with the
     * suffix looked up from the entry's object class.
     */
    private void logIOObject(ConnectionInformationContainerIOObject conObject, IOObjectEntry entry, String experimentId, String runId, String path) throws RepositoryException, IOException, OperatorException, URISyntaxException {

        String suffix = IOObjectSuffixRegistry.getSuffix(entry.getObjectClass());
        String jsonRepresentation = JsonIOObjectEntry.writeIOObjectToString((JsonStorableIOObject) entry.retrieveData(null));
        ArtifactHandler handler = new ArtifactHandler(experimentId, runId);
        if (!path.equals("")) {
            path = path + "/";
        }
        handler.logArtifact(conObject, jsonRepresentation, path + entry.getName() + "." + suffix);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeBoolean(PARAMETER_FINISH_RUN, "Finish the run after executing this operator", true));
        // Defaults to true, so processes in the folder are uploaded unless this is switched off.
        types.add(new ParameterTypeBoolean(PARAMETER_LOG_REPOSITORY, "if set to true also processes are stored", true, false));
        ParameterType manual = new ParameterTypeBoolean(PARAMETER_MANUAL_PROCESS_SELECTION, "If set to true one can provide a scoring process", false);
        manual.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_LOG_REPOSITORY, true, true));
        types.add(manual);

        // Only shown while manual folder selection is on, which is also the only case in which
        // runQuery reads it as a folder location.
        ParameterType locParam = new ParameterTypeRepositoryLocation(PARAMETER_PROCESS_LOCATION, "The process that should be used for scoring", true, true, false, false);
        locParam.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_MANUAL_PROCESS_SELECTION, true, true));
        types.add(locParam);

        ParameterType logIOObjects = new ParameterTypeBoolean(PARAMETER_LOG_IOOBJECTS, "if set to true all ioobjects in the folder will also bne added as artefacts", false);
        types.add(logIOObjects);


        return types;
    }
}
