/*
 * Runs each experiment and run operator against the shared MLflow server and compares its outputs
 * with what the plain MLflow client reads back. Names come from unique, so repeated runs against
 * one server do not collide. The tests cover table outputs, macros and through ports, and
 * fail_on_error. They also cover logging of metrics, parameters, a model and a repository folder
 * as artifacts, and deleting runs by port or by parameter.
 */
package com.solrevex.extension.mlflow;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.mlflow.ioobject.RunIOObject;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.IOTablePredictionModel;
import com.solrevex.operator.meta.ParameterSet;
import com.solrevex.operator.meta.ParameterValue;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mlflow.api.proto.Service;

class ExperimentJobsTest extends MLFlowTestBase {

    @Test
    void getExperimentsListsEveryExperiment() throws Exception {
        // Created first so at least one experiment made here is in the list being compared.
        CLIENT.createExperiment(unique("listed"));
        Table table = out(run(operator("mlflow_get_experiments")), "exa", IOTable.class).getTable();
        List<Service.Experiment> experiments = CLIENT.searchExperiments().getItems();
        // Rows are compared by index, so the operator must keep the order searchExperiments
        // returns.
        assertEquals(experiments.size(), table.height());
        for (int i = 0; i < table.height(); i++) {
            assertEquals(experiments.get(i).getName(), table.get(i, "Experiment Name"));
            assertEquals(experiments.get(i).getExperimentId(), table.get(i, "Experiment ID"));
        }
    }

    @Test
    void createExperimentWithRowMacroAndThroughPorts() throws Exception {
        String name = unique("created");
        // An empty ParameterSet serves only as an object for the through port; the check compares
        // it with equals.
        IOObject passed = new ParameterSet(List.of());
        // The parameter key itself contains spaces; setting it to exp makes the operator define
        // the macro exp with the new id.
        Operator operator = run(operator("mlflow_create_experiment", "experiment_name", name, "macro for experiment_id", "exp"), "through 1", passed);
        String id = CLIENT.getExperimentByName(name).orElseThrow().getExperimentId();
        Table table = out(operator, "exa", IOTable.class).getTable();
        assertEquals(1, table.height());
        assertEquals(id, table.get(0, "Experiment ID"));
        // process is the one operator() set on the operator, so the macro lands in its macro
        // handler.
        assertEquals(id, process.getMacroHandler().getMacro("exp"));
        assertEquals(passed, out(operator, "through 1", IOObject.class));
    }

    @Test
    void deleteExperimentAndUnknownIdByFailOnError() throws Exception {
        String id = CLIENT.createExperiment(unique("deleted"));
        run(operator("mlflow_delete_experiment", "experiment_id", id));
        assertEquals("deleted", CLIENT.getExperiment(id).getLifecycleStage());
        // 987654 is an id these tests never create. It must fail with the default fail_on_error,
        // and must not throw once fail_on_error is false.
        assertThrows(Exception.class, () -> run(operator("mlflow_delete_experiment", "experiment_id", "987654")));
        assertDoesNotThrow(() -> run(operator("mlflow_delete_experiment", "experiment_id", "987654", "fail_on_error", "false")));
    }

    @Test
    void createRunInNamedExperiment() throws Exception {
        String name = unique("runs");
        String experimentId = CLIENT.createExperiment(name);
        Operator operator = run(operator("mlflow_create_run", "experiment_name", name));
        Service.RunInfo info = out(operator, "run", RunIOObject.class).getRunInfo();
        assertEquals(experimentId, CLIENT.getRun(info.getRunId()).getInfo().getExperimentId());
        Table table = out(operator, "exa", IOTable.class).getTable();
        assertEquals(1, table.height());
        assertEquals(info.getRunId(), table.get(0, "Run Id"));
        // An unknown experiment name must fail with a message starting "Cannot find Experiment".
        OperatorException unknown = assertThrows(OperatorException.class, () -> run(operator("mlflow_create_run", "experiment_name", unique("missing"))));
        assertTrue(unknown.getMessage().startsWith("Cannot find Experiment"));
    }

    @Test
    void getRunAndGetRunsReadRunsBack() throws Exception {
        String name = unique("read");
        String experimentId = CLIENT.createExperiment(name);
        // Two fresh runs in a new experiment; ids are compared as sets, so the order of the
        // operator's output is not checked.
        Set<String> ids = Set.of(CLIENT.createRun(experimentId).getRunId(), CLIENT.createRun(experimentId).getRunId());
        for (String id : ids) {
            assertEquals(id, out(run(operator("mlflow_get_run", "run_id", id)), "run", RunIOObject.class).getRunInfo().getRunId());
        }
        Operator runs = run(operator("mlflow_get_runs", "experiment_name", name));
        assertEquals(ids, out(runs, "run", IOObjectCollection.class).getObjects().stream()
                .map(r -> ((RunIOObject) r).getRunInfo().getRunId()).collect(Collectors.toSet()));
        Table table = out(runs, "exa", IOTable.class).getTable();
        // The first two table rows must hold exactly these two ids, in either order.
        assertEquals(ids, Set.of(table.get(0, "Run Id"), table.get(1, "Run Id")));
    }

    @Test
    void logRunLogsMetricsParametersModelAndRepository() throws Exception {
        Path repository = Files.createTempDirectory("repository");
        // The temporary folder is registered under the name LogRun, so //LogRun/... locations
        // resolve into it.
        RepositoryLocation.addRepository("LogRun", repository);
        // The nested folders a/b check that the repository folder is copied level by level, not
        // just its top.
        Files.createDirectories(repository.resolve("project/a/b"));
        Files.writeString(repository.resolve("project/main.rmp"), "<process/>");
        Files.writeString(repository.resolve("project/a/b/p.rmp"), "<process name=\"p\"/>");
        IOTablePredictionModel model = new IOTablePredictionModel("label", Map.of("x", 1.5));
        // The same one-weight model is stored as a repository file and fed to the mod port, so it
        // shows up twice among the artifacts.
        Files.writeString(repository.resolve("project/a/stored.rmmodel"), JsonIOObjectEntry.writeIOObjectToString(model));
        // The process sits at //LogRun/project/main, so project is the folder the operator logs.
        process.setRepositoryLocation(new RepositoryLocation("//LogRun/project/main"));
        PerformanceVector performance = new PerformanceVector();
        performance.addCriterion(new PerformanceCriterion("accuracy", 0.75));
        String runId = CLIENT.createRun().getRunId();

        // log_ioobjects true also logs the model from the mod port, which appears as model.rmmodel
        // at the artifact root.
        run(operator("mlflow_log_run", "log_ioobjects", "true"), "run", new RunIOObject(CLIENT.getRun(runId).getInfo()), "performance", performance,
                "parameters", new ParameterSet(List.of(new ParameterValue("Learner", "depth", "4"))), "mod", model);

        Service.Run logged = CLIENT.getRun(runId);
        assertEquals(Service.RunStatus.FINISHED, logged.getInfo().getStatus());
        // The only metric is the 0.75 accuracy criterion, so index 0 is enough.
        assertEquals(0.75, logged.getData().getMetrics(0).getValue());
        assertEquals("accuracy", logged.getData().getMetrics(0).getKey());
        // The parameter key joins the operator name and the parameter name with a dot, so Learner
        // and depth become Learner.depth.
        assertEquals("Learner.depth", logged.getData().getParams(0).getKey());
        assertEquals("4", logged.getData().getParams(0).getValue());
        // Each listing covers one level only. The root holds the folder a, the process file and
        // the logged model, and the two deeper calls confirm the tree below a was copied.
        assertEquals(List.of("a", "main.rmp", "model.rmmodel"), artifacts(runId, ""));
        assertEquals(List.of("a/b", "a/stored.rmmodel"), artifacts(runId, "a"));
        assertEquals(List.of("a/b/p.rmp"), artifacts(runId, "a/b"));
    }

    @Test
    void logRunSkipsUnconnectedInputsAndFailsWithoutAFolderToLog() throws Exception {
        String runId = CLIENT.createRun().getRunId();
        // With finish_run and log_repository off and only the run connected, nothing is logged and
        // the run stays RUNNING.
        run(operator("mlflow_log_run", "finish_run", "false", "log_repository", "false"), "run", new RunIOObject(CLIENT.getRun(runId).getInfo()));
        Service.Run logged = CLIENT.getRun(runId);
        assertEquals(Service.RunStatus.RUNNING, logged.getInfo().getStatus());
        assertEquals(0, logged.getData().getMetricsCount() + logged.getData().getParamsCount());
        assertTrue(artifacts(runId, "").isEmpty());
        RunIOObject input = new RunIOObject(CLIENT.getRun(runId).getInfo());
        // The default settings log the repository, but this process has no repository location, so
        // there is no folder and a UserError is expected.
        assertThrows(UserError.class, () -> run(operator("mlflow_log_run"), "run", input));
        RepositoryLocation.addRepository("Unsaved", Files.createTempDirectory("repository"));
        // A manually given process folder that does not exist in the repository also gives a
        // UserError.
        assertThrows(UserError.class, () -> run(operator("mlflow_log_run", "manually_define_process_folder", "true", "process_folder", "//Unsaved/missing"), "run", input));
    }

    @Test
    void deleteRunByPortAndByParameter() throws Exception {
        Service.RunInfo byPort = CLIENT.createRun();
        Service.RunInfo byParameter = CLIENT.createRun();
        // When both port and parameter are set, the run from the port is deleted and the
        // parameter's run stays active.
        run(operator("mlflow_delete_run", "run_id", byParameter.getRunId()), "run", new RunIOObject(byPort));
        assertEquals("deleted", CLIENT.getRun(byPort.getRunId()).getInfo().getLifecycleStage());
        assertEquals("active", CLIENT.getRun(byParameter.getRunId()).getInfo().getLifecycleStage());
        // Without a run on the port, the run_id parameter chooses the run.
        run(operator("mlflow_delete_run", "run_id", byParameter.getRunId()));
        assertEquals("deleted", CLIENT.getRun(byParameter.getRunId()).getInfo().getLifecycleStage());
    }

    private static List<String> artifacts(String runId, String path) {
        // Paths are sorted so the comparisons do not depend on the order the server lists
        // artifacts.
        return CLIENT.listArtifacts(runId, path).stream().map(Service.FileInfo::getPath).sorted().collect(Collectors.toList());
    }
}
