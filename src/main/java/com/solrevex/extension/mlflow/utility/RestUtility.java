/*
 * Sends HTTP requests to an MLflow server with OkHttp. The server URI, auth method and credentials
 * come from the connection object's resolved values under the "mlflow." prefix. GET goes through
 * sendGetRequest, while PUT and POST share sendRequest, which first serializes the body object to
 * JSON. Every path builds the URL with encodeURL and sets credentials with addAuth. A non-success
 * status becomes an OperatorException, and a successful response is returned open, so the caller
 * must read or close it.
 */
package com.solrevex.extension.mlflow.utility;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.operator.OperatorException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RestUtility {

    /**
     * Shared, statically configured mapper handed out by getMapper for parsing responses.
     * sendRequest serializes request bodies with a fresh default mapper instead.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    static {
        // Unknown JSON properties are ignored. Fields of any visibility are auto-detected, while
        // getters, setters and creators are not, so response classes bind through field names that
        // match the JSON keys.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setVisibility(objectMapper.getSerializationConfig()
                .getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
    }

    public static Response sendPUTRequest(ConnectionInformationContainerIOObject conObject, String endPoint, Object bodyObject) throws OperatorException, MalformedURLException, URISyntaxException {
        // The content type is text/plain, but the body still passes through Jackson, so a String
        // body goes out as a quoted, escaped JSON string.
        return sendRequest(conObject, endPoint, bodyObject, "text/plain", "PUT");
    }

    public static Response sendPostRequest(ConnectionInformationContainerIOObject conObject, String endPoint, Object bodyObject) throws OperatorException, MalformedURLException, URISyntaxException {
        // The body object is serialized to JSON and sent with the application/json content type.
        return sendRequest(conObject, endPoint, bodyObject, "application/json", "POST");
    }

    public static Response sendGetRequest(ConnectionInformationContainerIOObject conObject, String endPoint) throws OperatorException, UnsupportedEncodingException {
        String groupKey = "mlflow.";
        // Resolves the connection's configured values through the value provider registry into a
        // map keyed with the "mlflow." prefix, such as "mlflow.uri".
        Map<String, String> valueMap = ValueProviderHandlerRegistry.getInstance().injectValues(conObject.getConnectionInformation(), null, false);
        String uri = valueMap.get(groupKey+"uri");
        // A new client is built on each call, with 10 s connect and write timeouts and a 30 s read
        // timeout.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        try {
            String urlEscaped = encodeURL(uri, endPoint);
            Request.Builder builder = new Request.Builder()
                    .url(urlEscaped)
                    .method("GET", null);
            addAuth(builder, valueMap);
            Request request = builder.build();
            Response response = client.newCall(request).execute();
            // A failing status becomes an OperatorException whose message joins the response
            // summary and the error body text.
            if (!response.isSuccessful()){
                throw new OperatorException(response.toString() + "  " + response.body().string());
            }
            // The open response is handed to the caller, who must consume or close its body.
            return response;
        } catch (IOException e) {
            // MalformedURLException from encodeURL is an IOException, so it lands here as an
            // OperatorException along with network failures. URISyntaxException becomes an
            // unchecked RuntimeException.
            throw new OperatorException(e.getMessage());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private static Response sendRequest(ConnectionInformationContainerIOObject conObject, String endPoint, Object bodyObject, String mediaType, String method) throws OperatorException {
        String groupKey = "mlflow.";
        Map<String, String> valueMap = ValueProviderHandlerRegistry.getInstance().injectValues(conObject.getConnectionInformation(), null, false);
        String uri = valueMap.get(groupKey+"uri");
        // Same settings as the GET path, except that the write timeout is 30 s rather than 10 s.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        MediaType m = MediaType.parse(mediaType);
        String json;
        try {
            // A fresh default mapper writes public fields and getters. For example, new
            // CreateModelRequest("m", "d") becomes {"name":"m","description":"d"}.
            json = new ObjectMapper().writeValueAsString(bodyObject);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        RequestBody body = RequestBody.create(json, m);

        Request.Builder builder;
        try {
            // Unlike the GET path, both URL errors here surface as unchecked RuntimeExceptions.
            String urlEscaped = encodeURL(uri, endPoint);
            builder = new Request.Builder()
                    .url(urlEscaped)
                    .method(method, body)
                    .addHeader("Content-Type", mediaType);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }  catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        // Credentials are added after the URL, method and body are set, and an unknown auth method
        // aborts before any network call.
        addAuth(builder, valueMap);
        Request request = builder.build();
        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()){
                throw new OperatorException(response.toString() + "  " + response.body().string());
            }
            return response;
        } catch (IOException e) {
            throw new OperatorException(e.getMessage());
        }
    }

    private static void addAuth(Request.Builder builder, Map<String, String> valueMap) throws OperatorException {
        String groupKey = "mlflow.";
        String authMethod = valueMap.get(groupKey + "auth_method");

        // The accepted values are none, basic_auth and token. A missing auth_method entry makes
        // the string switch throw a NullPointerException.
        switch (authMethod) {
            case "none":
                break;

            case "basic_auth":
                String username = valueMap.get(groupKey + "user_name");
                String password = valueMap.get(groupKey + "password");
                // User and password are joined with a colon, then UTF-8 and Base64 encoded; for
                // example, user "a" and password "b" give "YTpi".
                String authHeader = Base64.getEncoder().encodeToString((username + ":" + password ).getBytes(StandardCharsets.UTF_8));
                builder.addHeader("Authorization", "Basic " + authHeader);
               break;

            case "token":
                String token = valueMap.get(groupKey + "token");
                // The stored token is sent unchanged as a Bearer credential.
                builder.addHeader("Authorization", "Bearer " + token);
                break;

            default:
                throw new OperatorException("Unknown auth type " + authMethod);
        }
    }

    private static String encodeURL(String server, String endpoint) throws MalformedURLException, URISyntaxException {
        URL urlToEncode = new URL(server+endpoint);
        // The multi-argument URI constructor quotes illegal characters in each component, so the
        // space above becomes %20. IDN.toASCII turns an international host name into its ASCII
        // form, and toASCIIString escapes any remaining non-ASCII characters.
        URI uri = new URI(
                urlToEncode.getProtocol(),
                urlToEncode.getUserInfo(),
                IDN.toASCII(urlToEncode.getHost()),
                urlToEncode.getPort(),
                urlToEncode.getPath(),
                urlToEncode.getQuery(),
                urlToEncode.getRef());
        return uri.toASCIIString();
    }

    public static ObjectMapper getMapper() {
        // Returns the shared instance itself, so a configuration change made by any caller affects
        // every later parse.
        return objectMapper;
    }
}
