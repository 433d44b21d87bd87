// Stand-in for the SolreVex host: the example that does the host's part of starting the MLflow extension and runs every operator once.
package com.solrevex.example;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.mlflow.PluginInitMLFlow;
import com.solrevex.extension.mlflow.ioobject.RunIOObject;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.Process;
import com.solrevex.operator.learner.IOTablePredictionModel;
import com.solrevex.operator.meta.ParameterSet;
import com.solrevex.operator.meta.ParameterValue;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.versioned.JsonIOObjectEntry;
import com.solrevex.tools.OperatorService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Usage: MLflowExample SERVER_URI, e.g. http://127.0.0.1:5000 for a running mlflow server.
 */
public class MLflowExample {

    /**
     * One process is shared by all operators, so the repository location and the macros seen by
     * one operator are seen by the next.
     */
    private static final Process PROCESS = new Process();

    public static void main(String[] args) throws Exception {
        // the host loads the extension: init class, then the operator registry file
        PluginInitMLFlow.initPlugin();
        OperatorService.registerOperators(PluginInitMLFlow.class.getResourceAsStream("resources/OperatorsMLFlow.xml"));

        ConnectionInformation connection = ConnectionHandlerRegistry.getInstance().getHandler("mlflow").createNewConnectionInformation("MLflow");
        // The server URI comes from the first argument; without one, args[0] throws
        // ArrayIndexOutOfBoundsException.
        connection.getConfiguration().getParameter("mlflow.uri").setValue(args[0]);

        // a repository holding this process, a process in a subfolder and a stored model
        Path repository = Files.createTempDirectory("solrevex-repository");
        RepositoryLocation.addRepository("Local", repository);
        Files.createDirectories(repository.resolve("project/a/b"));
        Files.writeString(repository.resolve("project/main.rmp"), "<process name=\"main\"/>");
        Files.writeString(repository.resolve("project/a/b/p.rmp"), "<process name=\"p\"/>");
        IOTablePredictionModel model = new IOTablePredictionModel("label", Map.of("x", 0.5));
        Files.writeString(repository.resolve("project/a/stored.rmmodel"), JsonIOObjectEntry.writeIOObjectToString(model));
        PROCESS.setRepositoryLocation(new RepositoryLocation("//Local/project/main"));

        PerformanceVector performance = new PerformanceVector();
        performance.addCriterion(new PerformanceCriterion("accuracy", 0.9));
        ParameterSet parameters = new ParameterSet(List.of(new ParameterValue("Learner", "depth", "4")));

        // The timestamp keeps the experiment and model names apart from those of earlier runs.
        String experiment = "SolreVex Example " + System.currentTimeMillis();
        String modelName = experiment + " Model";
        Operator createExperiment = run("mlflow_create_experiment", Map.of("experiment_name", experiment),
                Map.of("con", source(new ConnectionInformationContainerIOObject(connection))));
        Operator createRun = run("mlflow_create_run", Map.of("experiment_name", experiment), Map.of("con", out(createExperiment, "con")));
        Operator logRun = run("mlflow_log_run", Map.of("log_ioobjects", "true"), Map.of("con", out(createRun, "con"), "run", out(createRun, "run"),
                "performance", source(performance), "parameters", source(parameters), "mod", source(model)));
        Operator getRun = run("mlflow_get_run", Map.of("run_id", ((RunIOObject) out(createRun, "run").getDataOrNull()).getRunInfo().getRunId()),
                Map.of("con", out(logRun, "con")));
        Operator getRuns = run("mlflow_get_runs", Map.of("experiment_name", experiment), Map.of("con", out(getRun, "con")));
        Operator createModel = run("mlflow_create_model", Map.of("model_name", modelName, "description", "made by the example"),
                Map.of("con", out(getRuns, "con")));
        Operator createVersion = run("mlflow_create_model_version", Map.of("model_name", modelName),
                Map.of("con", out(createModel, "con"), "run", out(logRun, "run")));
        Operator transition = run("mlflow_transition_stage", Map.of("model_name", modelName, "stage", "Production"),
                Map.of("con", out(createVersion, "con")));
        Operator information = run("mlflow_get_model_information", Map.of("model_name", modelName), Map.of("con", out(transition, "con")));
        Operator retrieve = OperatorService.createOperator("mlflow_retrieve_model");
        retrieve.getOutputPorts().getPortByName("mod").connectTo(new InputPorts().createPort("model"));
        run(retrieve, Map.of("model_name", modelName, "stage", "Production", "download_artifacts", "true", "folder", "//Local/downloaded"),
                Map.of("con", out(information, "con")));
        Operator getExperiments = run("mlflow_get_experiments", Map.of(), Map.of("con", out(retrieve, "con")));
        Operator deleteRun = run("mlflow_delete_run", Map.of(), Map.of("con", out(getExperiments, "con"), "run", out(createVersion, "run")));
        // Reads the experiment_id macro from the shared process; if no operator stored it,
        // getMacro gives null and Map.of throws NullPointerException.
        run("mlflow_delete_experiment", Map.of("experiment_id", PROCESS.getMacroHandler().getMacro("experiment_id")),
                Map.of("con", out(deleteRun, "con")));

        System.out.println("== files downloaded into //Local/downloaded");
        try (Stream<Path> files = Files.walk(repository.resolve("downloaded"))) {
            files.forEach(p -> System.out.println(repository.relativize(p)));
        }
    }

    private static Operator run(String key, Map<String, String> parameters, Map<String, OutputPort> inputs) throws Exception {
        return run(OperatorService.createOperator(key), parameters, inputs);
    }

    /**
     * Connects the inputs, sets the parameters, runs the operator's metadata rules, runs the operator
     * and prints what each output port announced and what it delivers.
     */
    private static Operator run(Operator operator, Map<String, String> parameters, Map<String, OutputPort> inputs) throws Exception {
        operator.setProcess(PROCESS);
        inputs.forEach((port, output) -> output.connectTo(operator.getInputPorts().getPortByName(port)));
        parameters.forEach(operator::setParameter);
        // Metadata rules run before execute, so each output's announced metadata can be printed
        // beside its delivered data.
        operator.getTransformer().transformMetaData();
        operator.execute();
        System.out.println("== " + operator.getOperatorDescription().getKey());
        for (String port : List.of("exa", "run", "information", "mod")) {
            OutputPort output = out(operator, port);
            if (output != null && output.getMetaData() != null) {
                System.out.println("-- " + port + " announced: " + describe(output.getMetaData()));
            }
            if (output != null && output.getDataOrNull() != null) {
                System.out.println("-- " + port + ":\n" + output.getDataOrNull());
            }
        }
        return operator;
    }

    private static String describe(MetaData metaData) {
        if (metaData instanceof TableMetaData) {
            return "table with columns " + ((TableMetaData) metaData).getColumnNames();
        }
        if (metaData instanceof CollectionMetaData) {
            return "collection of " + describe(((CollectionMetaData) metaData).getElementMetaData());
        }
        return metaData.getObjectClass().getSimpleName();
    }

    private static OutputPort out(Operator operator, String port) {
        return operator.getOutputPorts().getPortByName(port);
    }

    private static OutputPort source(IOObject object) {
        OutputPort port = new OutputPorts().createPort("source");
        port.deliver(object);
        return port;
    }
}
