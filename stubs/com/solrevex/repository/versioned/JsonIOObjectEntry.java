// Stand-in for the SolreVex host: writes a JSON-storable IOObject to JSON text and reads it back.
package com.solrevex.repository.versioned;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solrevex.operator.IOObject;

import java.io.IOException;

public class JsonIOObjectEntry {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String writeIOObjectToString(JsonStorableIOObject object) throws IOException {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("class", object.getClass().getName());
        root.set("data", MAPPER.valueToTree(object));
        return MAPPER.writeValueAsString(root);
    }

    public static IOObject readIOObject(String json) throws IOException {
        JsonNode root = MAPPER.readTree(json);
        JsonNode className = root == null ? null : root.get("class");
        if (className == null || !className.isTextual() || !root.has("data")) {
            throw new IOException("Not a stored IOObject: expected the fields \"class\" and \"data\"");
        }
        Class<?> type;
        try {
            type = Class.forName(className.asText());
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown IOObject class " + className.asText(), e);
        }
        if (!IOObject.class.isAssignableFrom(type)) {
            throw new IOException("Not an IOObject class: " + type.getName());
        }
        return (IOObject) MAPPER.treeToValue(root.get("data"), type);
    }
}
