/*
 * Reads and writes run artifacts through MLflow REST endpoints via RestUtility, which takes the
 * server URI and the authentication from the connection object. An instance is bound to one
 * experiment id and run id, but only logArtifact uses them; the two read methods take the run id
 * as an argument. Each call makes one HTTP request.
 */
package com.solrevex.extension.mlflow.utility;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.mlflow.utility.responses.FileInfo;
import com.solrevex.extension.mlflow.utility.responses.ListArtifactResponse;
import com.solrevex.operator.OperatorException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;

import okhttp3.Response;

import org.apache.commons.text.StringEscapeUtils;

public class ArtifactHandler {

    private final String experimentId;
    private final String runId;

    public ArtifactHandler(String experimentId, String runId) {
        this.experimentId = experimentId;
        this.runId = runId;
    }

    public void logArtifact(ConnectionInformationContainerIOObject conObject, String content, String path) throws OperatorException, MalformedURLException, URISyntaxException {
        // The path is appended as is, and RestUtility's URL encoding then quotes illegal
        // characters. For example, the path "model/a b.txt" ends up as
        // ".../artifacts/model/a%20b.txt".
        String fullEndpoint = "/api/2.0/mlflow-artifacts/artifacts/" + this.experimentId + "/" + this.runId + "/artifacts/" + path;
        // sendPUTRequest serializes the content with Jackson, so the stored text is a quoted,
        // escaped JSON string. getArtifactAsString undoes exactly this. The response is closed at
        // once because only its success matters, and a failed status has already thrown.
        RestUtility.sendPUTRequest(conObject, fullEndpoint, content).close();

    }

    public String getArtifactAsString(ConnectionInformationContainerIOObject conObject, String runId, String path) throws IOException, OperatorException {
        String fullEndpoint = "/get-artifact" + "?path=" + path + "&run_uuid=" + runId;
        Response r = RestUtility.sendGetRequest(conObject, fullEndpoint);
        // The body is taken as a JSON string literal: it is unescaped first, then its first and
        // last characters are dropped. For example, "\"a\\tb\"" becomes a, tab, b. A body shorter
        // than two characters makes substring throw.
        String s = StringEscapeUtils.unescapeJson(r.body().string());
        // strip the enclosing quotes
        return s.substring(1, s.length()-1);
    }

    public List<FileInfo> getArtifactList(ConnectionInformationContainerIOObject conObject, String runId, String path) throws OperatorException, IOException {
        String fullEndpoint = "/api/2.0/mlflow/artifacts/list" + "?run_id=" + runId + "&path=" + path;
        Response r =  RestUtility.sendGetRequest(conObject, fullEndpoint);
        String json = r.body().string();
        ObjectMapper objectMapper = RestUtility.getMapper();
        // The shared mapper binds by field and ignores unknown keys, so extra entries in the
        // listing response are dropped.
        ListArtifactResponse response = objectMapper.readValue(json, ListArtifactResponse.class);
        return response.getFileInfo();
    }
}
