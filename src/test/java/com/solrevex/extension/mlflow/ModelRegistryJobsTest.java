/*
 * Tests the model-registry operators of the MLflow extension. Each test builds an operator from
 * its key and string parameters, runs it with optional IO objects on named input ports, and then
 * checks two things: the registry state read back through CLIENT, and the table or model the
 * operator delivers on its output ports. Later steps depend on earlier ones. A model must exist
 * before versions can be added, and versions must exist before stage transitions or retrieval.
 */
package com.solrevex.extension.mlflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.mlflow.ioobject.RunIOObject;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.IOTablePredictionModel;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mlflow.api.proto.ModelRegistry;
import org.mlflow.api.proto.Service;

class ModelRegistryJobsTest extends MLFlowTestBase {

    /**
     * JUnit 5 creates a new test instance for every test method by default, so each test computes
     * its own name here and registers its model and versions only under it.
     */
    private final String model = unique("model");

    @Test
    void createModelWithDescription() throws Exception {
        Operator operator = run(operator("mlflow_create_model", "model_name", model, "description", "a test model"));
        assertEquals("a test model", CLIENT.getRegisteredModel(model).getDescription());
        Table table = out(operator, "exa", IOTable.class).getTable();
        assertEquals(model, table.get(0, "Model Name"));
        // A model that was just created has no version yet, so the Version cell of its single
        // output row is expected to be null.
        assertNull(table.get(0, "Version"));
    }

    @Test
    void createModelVersionFromRun() throws Exception {
        run(operator("mlflow_create_model", "model_name", model));
        Service.RunInfo info = CLIENT.createRun();
        // The run reaches the operator on its "run" input wrapped in a RunIOObject. The assertions
        // below expect the new version to record that run's id and to use the run's artifact URI
        // as its source.
        Operator operator = run(operator("mlflow_create_model_version", "model_name", model), "run", new RunIOObject(info));
        ModelRegistry.ModelVersion version = CLIENT.getModelVersion(model, "1");
        assertEquals(info.getRunId(), version.getRunId());
        assertEquals(info.getArtifactUri(), version.getSource());
        Table table = out(operator, "exa", IOTable.class).getTable();
        assertEquals("1", table.get(0, "Version"));
        assertEquals(info.getRunId(), table.get(0, "Run Id"));
    }

    @Test
    void transitionLatestOrGivenVersionAndArchiveOthers() throws Exception {
        // The model gets versions 1 and 2. Without transition_latest set, the newest version (2)
        // is moved, and with archive_existing_versions false, version 1 stays in None.
        createVersions(2);
        run(operator("mlflow_transition_stage", "model_name", model, "stage", "Staging", "archive_existing_versions", "false"));
        assertEquals("None", CLIENT.getModelVersion(model, "1").getCurrentStage());
        assertEquals("Staging", CLIENT.getModelVersion(model, "2").getCurrentStage());
        // Here version 1 is moved explicitly and the archive flag is left unset. The test expects
        // the default to archive the version that already held Staging, so version 2 ends up
        // Archived.
        run(operator("mlflow_transition_stage", "model_name", model, "stage", "Staging", "transition_latest", "false", "model_version", "1"));
        assertEquals("Staging", CLIENT.getModelVersion(model, "1").getCurrentStage());
        assertEquals("Archived", CLIENT.getModelVersion(model, "2").getCurrentStage());
    }

    @Test
    void getModelInformationListsLatestVersions() throws Exception {
        createVersions(2);
        run(operator("mlflow_transition_stage", "model_name", model, "stage", "Production", "transition_latest", "false", "model_version", "1"));
        Table table = out(run(operator("mlflow_get_model_information", "model_name", model)), "exa", IOTable.class).getTable();
        assertEquals(2, table.height());
        // Comparing maps makes the check independent of row order. Map.of throws
        // IllegalArgumentException on duplicate keys, so two rows with the same version would fail
        // here before any assertion runs.
        assertEquals(Map.of("1", "Production", "2", "None"), Map.of(table.get(0, "Version"), table.get(0, "Stage"), table.get(1, "Version"), table.get(1, "Stage")));
    }

    @Test
    void retrieveModelDownloadsArtifactsAndReadsModelBack() throws Exception {
        Path repository = Files.createTempDirectory("repository");
        RepositoryLocation.addRepository("Retrieve", repository);
        Files.createDirectories(repository.resolve("project/a/b"));
        // The process file holds quotes and non-ASCII text. Comparing it after the round trip
        // checks that the upload and download keep its content unchanged, since Files.readString
        // and writeString both use UTF-8.
        Files.writeString(repository.resolve("project/a/b/p.rmp"), "<process name=\"p\">\n  \"quoted\" Größe\n</process>");
        // The process lives at //Retrieve/project/main. The test expects files under its folder
        // (here a/b/p.rmp) to come back under the download folder with the same relative path.
        process.setRepositoryLocation(new RepositoryLocation("//Retrieve/project/main"));
        IOTablePredictionModel stored = new IOTablePredictionModel("label", Map.of("x", 2.0, "y", -1.0));
        Service.RunInfo info = CLIENT.createRun();
        // Logging the run with the model on "mod" is what later makes downloaded/model.rmmodel
        // appear and lets the model be read back.
        run(operator("mlflow_log_run"), "run", new RunIOObject(info), "mod", stored);
        run(operator("mlflow_create_model", "model_name", model));
        run(operator("mlflow_create_model_version", "model_name", model), "run", new RunIOObject(info));
        // No model_version is given, so the latest version (the only one, 1) is moved to
        // Production, where the retrieval below looks for it.
        run(operator("mlflow_transition_stage", "model_name", model, "stage", "Production"));

        Operator retrieve = operator("mlflow_retrieve_model", "model_name", model, "stage", "Production", "download_artifacts", "true", "folder", "//Retrieve/downloaded");
        // The "mod" output is connected to a stand-alone input port before the run, so the port
        // has a consumer when the operator executes.
        retrieve.getOutputPorts().getPortByName("mod").connectTo(new InputPorts().createPort("model"));
        run(retrieve);
        // The retrieved model must equal the stored one by label name and weights, not by
        // identity, since it is read back from the downloaded artifact.
        assertEquals(stored, out(retrieve, "mod", IOObject.class));
        assertEquals(info.getRunId(), out(retrieve, "information", IOTable.class).getTable().get(0, "Run Id"));
        assertEquals(Files.readString(repository.resolve("project/a/b/p.rmp")), Files.readString(repository.resolve("downloaded/a/b/p.rmp")));
        assertTrue(Files.isRegularFile(repository.resolve("downloaded/model.rmmodel")));

        // No version was moved to Staging, so retrieval from that stage must fail with a message
        // naming the stage. An operator with no parameters at all must fail with
        // UndefinedParameterError.
        OperatorException noVersion = assertThrows(OperatorException.class, () -> run(operator("mlflow_retrieve_model", "model_name", model, "stage", "Staging")));
        assertTrue(noVersion.getMessage().startsWith("Cannot find model in stage: Staging"));
        assertThrows(UndefinedParameterError.class, () -> run(operator("mlflow_retrieve_model")));
    }

    /**
     * Creates the model, then adds count versions, each from its own new run. The registry numbers
     * versions from 1 upward in creation order, which is why the tests refer to versions "1" and
     * "2".
     */
    private void createVersions(int count) throws OperatorException {
        run(operator("mlflow_create_model", "model_name", model));
        for (int i = 0; i < count; i++) {
            run(operator("mlflow_create_model_version", "model_name", model), "run", new RunIOObject(CLIENT.createRun()));
        }
    }
}
