package oracle.nosql.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * Static helpers for reading JSON files and fields of JSON trees. A field
 * getter returns null when the field is absent or JSON null, or of another
 * type than asked for.
 */
public class JsonUtils {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Serializes objects by their fields, whatever their access, since the
     * objects printed (configurations) have few getters.
     */
    private static final ObjectMapper fieldMapper = new ObjectMapper()
        .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /**
     * Reads a JSON file.
     *
     * @throws IllegalArgumentException if the file cannot be read or parsed
     */
    public static JsonNode readFromFile(String file) {
        try {
            return mapper.readTree(new File(file));
        } catch (IOException ioe) {
            throw new IllegalArgumentException(
                "Error reading JSON file " + file + ": " + ioe.getMessage(),
                ioe);
        }
    }

    /**
     * Returns the object in the field, or null.
     */
    public static JsonNode getObject(JsonNode node, String field) {
        final JsonNode value = get(node, field);
        return (value != null && value.isObject()) ? value : null;
    }

    /**
     * Returns the integer in the field, or null.
     */
    public static Integer getInt(JsonNode node, String field) {
        final JsonNode value = get(node, field);
        return (value != null && value.isNumber()) ? value.intValue() : null;
    }

    /**
     * Returns the boolean in the field, or null.
     */
    public static Boolean getBoolean(JsonNode node, String field) {
        final JsonNode value = get(node, field);
        return (value != null && value.isBoolean()) ?
            value.booleanValue() : null;
    }

    /**
     * Returns the field's value as text (a number as its digits), or null.
     */
    public static String getAsText(JsonNode node, String field) {
        final JsonNode value = get(node, field);
        return (value != null) ? value.asText() : null;
    }

    /**
     * Returns the elements of the array in the field; empty when the field
     * is absent or not an array.
     */
    public static Iterable<JsonNode> getArray(JsonNode node, String field) {
        final JsonNode value = get(node, field);
        if (value == null || !value.isArray()) {
            return Collections.emptyList();
        }
        return value;
    }

    public static ObjectNode createObjectNode() {
        return mapper.createObjectNode();
    }

    /**
     * Creates a parser over the stream whose readValueAsTree gives a
     * JsonNode.
     */
    public static JsonParser createParser(InputStream in) throws IOException {
        return mapper.getFactory().createParser(in);
    }

    /**
     * Returns the object, or its fields, as indented JSON.
     */
    public static String prettyPrint(Object obj) {
        try {
            return fieldMapper.writerWithDefaultPrettyPrinter()
                .writeValueAsString(obj);
        } catch (JsonProcessingException jpe) {
            throw new IllegalArgumentException(
                "Cannot print " + obj.getClass().getName() + " as JSON: " +
                jpe.getMessage(), jpe);
        }
    }

    private static JsonNode get(JsonNode node, String field) {
        if (node == null) {
            return null;
        }
        final JsonNode value = node.get(field);
        return (value == null || value.isNull()) ? null : value;
    }
}
