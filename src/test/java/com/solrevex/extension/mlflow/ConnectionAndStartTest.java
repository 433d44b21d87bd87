/*
 * Checks that loading the extension registers the connection type and every operator. It also
 * checks that the metadata the operators announce matches the static column lists and classes used
 * to build their outputs. The auth tests confirm that the auth methods reach a server both through
 * the MLflow client and through direct REST calls. Two tests start their own servers: a second
 * MLflow server with basic auth, and a bare HTTP listener that records the Authorization header of
 * each request.
 */
package com.solrevex.extension.mlflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.mlflow.connection.MLFlowConnectionHandler;
import com.solrevex.extension.mlflow.ioobject.RunIOObject;
import com.solrevex.extension.mlflow.utility.ExperimentsToTable;
import com.solrevex.extension.mlflow.utility.TableConverter;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.IOTablePredictionModel;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.tools.OperatorService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mlflow.tracking.MlflowClient;
import org.mlflow.tracking.creds.BasicMlflowHostCreds;

class ConnectionAndStartTest extends MLFlowTestBase {

    @Test
    void extensionStartRegistersConnectionAndEveryOperator() throws Exception {
        assertInstanceOf(MLFlowConnectionHandler.class, ConnectionHandlerRegistry.getInstance().getHandler("mlflow"));
        // 13 is the number of operator keys registered from the operators XML in the test base, so
        // adding or removing an operator means changing it.
        assertEquals(13, OperatorService.getOperatorKeys().size());
        for (String key : OperatorService.getOperatorKeys()) {
            // Each key must create an operator whose description carries the same key, which keeps
            // the XML and the descriptions in step.
            assertEquals(key, OperatorService.createOperator(key).getOperatorDescription().getKey());
        }
    }

    @Test
    void metadataRulesAnnounceWhatTheOperatorsDeliver() throws Exception {
        // exa, run and mod are output port names. Announced column names and types are compared
        // with the static lists used when the tables are filled, so a list and its metadata rule
        // must change together.
        TableMetaData experiments = (TableMetaData) announced("mlflow_get_experiments", "exa");
        assertEquals(ExperimentsToTable.experimentColumnNames, experiments.getColumnNames());
        assertEquals(ExperimentsToTable.experimentColumnTypes, experiments.getColumnTypes());
        TableMetaData runs = (TableMetaData) announced("mlflow_create_run", "exa");
        assertEquals(TableConverter.runObjectColumnNames, runs.getColumnNames());
        assertEquals(TableConverter.runObjectColumnTypes, runs.getColumnTypes());
        // mlflow_get_runs announces a collection whose elements are RunIOObject, not a table.
        assertEquals(RunIOObject.class, ((CollectionMetaData) announced("mlflow_get_runs", "run")).getElementMetaData().getObjectClass());
        TableMetaData model = (TableMetaData) announced("mlflow_get_model_information", "exa");
        assertEquals(TableConverter.registeredModelColumnNames, model.getColumnNames());
        assertEquals(TableConverter.registeredModelColumnTypes, model.getColumnTypes());
        assertEquals(IOTablePredictionModel.class, announced("mlflow_retrieve_model", "mod").getObjectClass());
    }

    /** Runs the metadata rules of the operator with this key, as the host does before a process runs. */
    private MetaData announced(String key, String port) throws OperatorException {
        Operator operator = operator(key);
        // transformMetaData runs only the metadata rules, so no input is connected and no server
        // is contacted.
        operator.getTransformer().transformMetaData();
        return operator.getOutputPorts().getPortByName(port).getMetaData();
    }

    @Test
    void basicAuthAgainstBasicAuthServer() throws Exception {
        // The extra arguments start a separate server with the basic-auth app; the shared SERVER
        // is not touched.
        String server = startServer("--app-name", "basic-auth");
        ConnectionInformationContainerIOObject con = connection(server, "auth_method", "basic_auth", "user_name", "admin", "password", "password");
        String model = unique("auth model");
        // The run created here is given to the version operator, and the check below expects
        // version 1 to point at its run id.
        RunIOObject runObject = out(run(operator("mlflow_create_run", "experiment_name", "Default"), "con", con), "run", RunIOObject.class);
        run(operator("mlflow_create_model", "model_name", model), "con", con);
        run(operator("mlflow_create_model_version", "model_name", model), "con", con, "run", runObject);
        run(operator("mlflow_transition_stage", "model_name", model, "stage", "Production"), "con", con);
        run(operator("mlflow_retrieve_model", "model_name", model, "stage", "Production"), "con", con);
        // A client built directly with the same credentials confirms that the chain of operators
        // reached the protected server.
        try (MlflowClient admin = new MlflowClient(new BasicMlflowHostCreds(server, "admin", "password"))) {
            assertEquals(runObject.getRunInfo().getRunId(), admin.getModelVersion(model, "1").getRunId());
            assertEquals("Production", admin.getModelVersion(model, "1").getCurrentStage());
        }
        ConnectionInformationContainerIOObject wrong = connection(server, "auth_method", "basic_auth", "user_name", "admin", "password", "wrong");
        // With the wrong password, reading experiments only has to fail somehow, while creating a
        // model must fail as OperatorException.
        assertThrows(Exception.class, () -> run(operator("mlflow_get_experiments"), "con", wrong));
        assertThrows(OperatorException.class, () -> run(operator("mlflow_create_model", "model_name", unique("refused")), "con", wrong));
    }

    @Test
    void tokenIsSentByRestCallsAndClient() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system pick a free loopback port, and backlog 0 asks for the default.
        HttpServer listener = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        listener.createContext("/", exchange -> {
            // Each request is stored as method plus Authorization header, so the final assertion
            // checks both the order of requests and that the token went out as a Bearer header
            // each time.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            // Every request gets status 200 and an empty JSON object, so the operator goes on from
            // its first request to its second.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        listener.start();
        try {
            String uri = "http://127.0.0.1:" + listener.getAddress().getPort();
            run(operator("mlflow_create_model"), "con", connection(uri, "auth_method", "token", "token", "secret"));
        } finally {
            // Stopped in finally so a failing operator does not leave the listener bound.
            listener.stop(0);
        }
        // the POST of the REST call, then the GET of the client
        assertEquals(List.of("POST Bearer secret", "GET Bearer secret"), received);
    }

    @Test
    void unknownAuthMethodFails() {
        ConnectionInformationContainerIOObject con = connection(SERVER, "auth_method", "kerberos");
        // The same unknown method must fail with the message from getMLFlowHostCreds on the client
        // path and on the REST path.
        OperatorException client = assertThrows(OperatorException.class, () -> run(operator("mlflow_get_experiments"), "con", con));
        assertEquals("Unknown auth type kerberos", client.getMessage());
        OperatorException rest = assertThrows(OperatorException.class, () -> run(operator("mlflow_create_model"), "con", con));
        assertEquals("Unknown auth type kerberos", rest.getMessage());
    }
}
