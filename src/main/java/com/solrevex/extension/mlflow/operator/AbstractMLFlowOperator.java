/*
 * Shared execution path for MLflow operators. doWork reads the connection from the con input and
 * forwards it on con at once. It then builds an MlflowClient from the connection's credentials,
 * hands it to the subclass's runQuery and closes it afterwards. IOException, RepositoryException
 * and URISyntaxException from runQuery come out as OperatorException with the same message and the
 * original as cause.
 */
package com.solrevex.extension.mlflow.operator;

import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.mlflow.connection.MLFlowConnectionHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.repository.RepositoryException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.mlflow.tracking.MlflowClient;

/**
 * Base for operators that talk to MLflow through the client. The connection arrives on "con",
 * is passed on unchanged and gives the client handed to runQuery.
 */
public abstract class AbstractMLFlowOperator extends Operator {

    public InputPort conInput = getInputPorts().createPort("con", ConnectionInformationContainerIOObject.class);
    public OutputPort conOutput = getOutputPorts().createPort("con");

    public AbstractMLFlowOperator(OperatorDescription description) {
        super(description);
        // Lets the metadata check announce on the con output whatever metadata arrives on the con
        // input.
        getTransformer().addPassThroughRule(conInput, conOutput);
    }

    @Override
    public void doWork() throws OperatorException {
        ConnectionInformationContainerIOObject conObject = conInput.getData(ConnectionInformationContainerIOObject.class);
        // Delivered before the credentials are read, so the connection is already on the output
        // when the credential lookup or runQuery fails.
        conOutput.deliver(conObject);
        // try-with-resources closes the client whether runQuery returns or throws.
        try (MlflowClient client = new MlflowClient(MLFlowConnectionHandler.getMLFlowHostCreds(conObject))) {
            runQuery(client);
        } catch (IOException | RepositoryException | URISyntaxException e) {
            throw new OperatorException(e.getMessage(), e);
        }
    }

    public abstract void runQuery(MlflowClient client) throws OperatorException, IOException, RepositoryException, URISyntaxException;
}
