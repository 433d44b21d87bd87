/*
 * Shared fixture for the MLflow tests. On class load it starts one MLflow server and a client for
 * it, then registers the connection handler and the operators as the host does. operator, run and
 * out let a test create an operator with parameters, feed its input ports, execute it and read an
 * output. Every operator made by operator() belongs to the test instance's Process, which is where
 * macros end up.
 */
package com.solrevex.extension.mlflow;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.Process;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.tools.OperatorService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.mlflow.tracking.MlflowClient;

/**
 * Starts a real MLflow server on a free loopback port in a temporary folder (stopped when the
 * tests end) and loads the extension the way the host does.
 */
public abstract class MLFlowTestBase {

    /**
     * Static, so the server starts once and is shared by every subclass. SERVER must come before
     * CLIENT, which connects to it.
     */
    protected static final String SERVER = startServer();
    protected static final MlflowClient CLIENT = new MlflowClient(SERVER);
    /**
     * A new Process per test instance, so macros do not carry over between tests.
     */
    protected final Process process = new Process();

    static {
        try {
            PluginInitMLFlow.initPlugin();
            // The operators XML is looked up relative to the package of PluginInitMLFlow.
            OperatorService.registerOperators(PluginInitMLFlow.class.getResourceAsStream("resources/OperatorsMLFlow.xml"));
        } catch (IOException e) {
            // A failure here breaks class initialisation, so every test in the class fails.
            throw new IllegalStateException(e);
        }
    }

    protected static String startServer(String... extraArguments) {
        try {
            Path dir = Files.createTempDirectory("mlflow-server");
            int port;
            // Binding port 0 picks a free port; the socket closes right away so the mlflow server
            // can bind the same port.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            // The SQLite store and the artifacts folder live in the new temporary folder, so each
            // server starts empty.
            List<String> command = new ArrayList<>(List.of("mlflow", "server", "--host", "127.0.0.1", "--port", String.valueOf(port),
                    "--backend-store-uri", "sqlite:///" + dir.resolve("mlflow.db"), "--artifacts-destination", dir.resolve("artifacts").toString()));
            // Extra arguments such as the basic-auth app name go after the fixed options.
            command.addAll(List.of(extraArguments));
            // Output and errors go to server.log, which is read back into the message if the
            // server never answers.
            java.lang.Process server = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                    .redirectOutput(dir.resolve("server.log").toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // Child processes are destroyed first so nothing started by the server outlives
                // the JVM.
                server.descendants().forEach(ProcessHandle::destroy);
                server.destroy();
            }));
            String uri = "http://127.0.0.1:" + port;
            HttpRequest health = HttpRequest.newBuilder(URI.create(uri + "/health")).build();
            // Polls /health up to 240 times, 500 ms apart, for about two minutes, and stops early
            // if the process exits.
            for (int i = 0; i < 240 && server.isAlive(); i++) {
                try {
                    if (HttpClient.newHttpClient().send(health, HttpResponse.BodyHandlers.ofString()).statusCode() == 200) {
                        return uri;
                    }
                } catch (IOException notYet) {
                    // the server is still starting
                }
                Thread.sleep(500);
            }
            // Reached when the server exits early or never answers 200 in time.
            throw new IllegalStateException("mlflow server did not start: " + Files.readString(dir.resolve("server.log")));
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A connection of the registered MLflow type; values are key, value pairs of group mlflow. */
    protected static ConnectionInformationContainerIOObject connection(String uri, String... values) {
        // Starting from the registered handler's template keeps the parameter names and defaults
        // the same as in the extension; the uri and pairs then overwrite them.
        ConnectionInformation information = ConnectionHandlerRegistry.getInstance().getHandler("mlflow").createNewConnectionInformation("test");
        information.getConfiguration().getParameter("mlflow.uri").setValue(uri);
        for (int i = 0; i < values.length; i += 2) {
            // Keys are given without the group, so "auth_method" sets mlflow.auth_method.
            information.getConfiguration().getParameter("mlflow." + values[i]).setValue(values[i + 1]);
        }
        return new ConnectionInformationContainerIOObject(information);
    }

    /** Creates the operator by its key with parameters given as key, value pairs. */
    protected Operator operator(String key, String... parameters) throws OperatorException {
        Operator operator = OperatorService.createOperator(key);
        operator.setProcess(process);
        // Parameters come as name and value pairs, so an odd count makes the last read go past the
        // array.
        for (int i = 0; i < parameters.length; i += 2) {
            operator.setParameter(parameters[i], parameters[i + 1]);
        }
        return operator;
    }

    /**
     * Connects the inputs (port name, object pairs; "con" gets the test server's connection
     * unless given) and runs the operator.
     */
    protected static Operator run(Operator operator, Object... inputs) throws OperatorException {
        List<Object> all = new ArrayList<>(List.of(inputs));
        if (!all.contains("con")) {
            // Adds a connection to the shared server unless the caller gave one for con.
            all.addAll(List.of("con", connection(SERVER)));
        }
        for (int i = 0; i < all.size(); i += 2) {
            // Each input gets its own source port. The object is delivered before connecting, so
            // it is ready when execute reads the input port.
            OutputPort source = new OutputPorts().createPort("source");
            source.deliver((IOObject) all.get(i + 1));
            source.connectTo(operator.getInputPorts().getPortByName((String) all.get(i)));
        }
        operator.execute();
        return operator;
    }

    protected static <T extends IOObject> T out(Operator operator, String port, Class<T> type) throws OperatorException {
        return operator.getOutputPorts().getPortByName(port).getData(type);
    }

    protected static String unique(String prefix) {
        // The nanoTime suffix keeps names from different tests and repeated runs distinct on a
        // shared server.
        return prefix + " " + System.nanoTime();
    }
}
