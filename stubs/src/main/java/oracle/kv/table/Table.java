/* Store client stand-in: a table, read from its file. */
package oracle.kv.table;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.kv.Version;

/**
 * A table as its file holds it: "name", "id", "version", "seq" (the last row
 * version), "fields" (name to type), "primaryKey", "shardKey" (how many key
 * fields), "indexes", "limits" and "rows" ({"v": version, "x": expiration
 * time, "f": values}), in key order; expired rows are not read.
 */
public class Table {
    public static final ObjectMapper MAPPER = new ObjectMapper();

    private final String namespace;
    private final ObjectNode json;
    private final Map<String, FieldDef> fields = new LinkedHashMap<>();
    private final List<String> primaryKey = new ArrayList<>();
    private final Map<String, Index> indexes = new LinkedHashMap<>();
    /**
     * Rows live in memory in this object, which the library's Table, a schema alone, does not do;
     * the insert at -i - 1 in TableOperation.apply keeps them in primary key order.
     */
    private final List<Row> rows = new ArrayList<>();

    public Table(String namespace, ObjectNode json) {
        this.namespace = namespace;
        this.json = json;
        json.get("fields").properties().forEach(e -> fields.put(
            e.getKey(), new FieldDef(FieldDef.Type.valueOf(e.getValue()
                                                           .asText()))));
        json.get("primaryKey").forEach(n -> primaryKey.add(n.asText()));
        json.get("indexes").properties().forEach(e -> {
                final List<String> f = new ArrayList<>();
                e.getValue().forEach(n -> f.add(n.asText()));
                indexes.put(e.getKey(), new Index(e.getKey(), f, this));
            });
        final long now = System.currentTimeMillis();
        for (JsonNode r : json.withArray("rows")) {
            final long exp = r.get("x").asLong();
            if (exp != 0 && exp <= now) {
                continue;
            }
            final Row row = createRow();
            r.get("f").properties().forEach(e -> row.put(
                e.getKey(), valueOf(e.getValue(), fields.get(e.getKey()))));
            row.setStoreInfo(new Version(r.get("v").asLong()), exp);
            rows.add(row);
        }
    }

    public static FieldValue valueOf(JsonNode v, FieldDef def) {
        try {
            return def.createValue(
                v.isNull() ? null :
                def.getType() == FieldDef.Type.BINARY ? v.binaryValue() :
                v.isTextual() ? v.asText() :
                v.isNumber() ? v.numberValue() : (Object) v.asBoolean());
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a binary value: " + v);
        }
    }

    public static String fieldName(Iterable<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return n;
            }
        }
        throw new IllegalArgumentException("No field " + name);
    }

    public ObjectNode toJson() {
        final ArrayNode array = json.putArray("rows");
        for (Row row : rows) {
            final ObjectNode r = array.addObject();
            r.put("v", row.getVersion().getValue());
            r.put("x", row.getExpirationTime());
            final ObjectNode f = r.putObject("f");
            for (String name : row.getFieldNames()) {
                f.set(name, MAPPER.valueToTree(row.get(name).get()));
            }
        }
        return json;
    }

    /**
     * Takes no pretty flag, unlike the library's toJsonString(boolean), and it leaves out the
     * file's rows, seq and id.
     */
    public String toJsonString() {
        final ObjectNode schema = json.deepCopy();
        schema.remove("rows");
        schema.remove("seq");
        schema.remove("id");
        return schema.toString();
    }

    public String getName() {
        return json.get("name").asText();
    }

    public String getNamespace() {
        return namespace;
    }

    public String getFullName() {
        return (namespace == null ? "" : namespace + ":") + getName();
    }

    public int getTableVersion() {
        return json.get("version").asInt();
    }

    /** Tells a table from one of the same name dropped before. */
    public long getId() {
        return json.get("id").asLong();
    }

    public List<String> getFields() {
        return new ArrayList<>(fields.keySet());
    }

    public FieldDef getField(String name) {
        return fields.get(name);
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }

    public List<String> getShardKey() {
        return primaryKey.subList(0, json.get("shardKey").asInt());
    }

    public Index getIndex(String name) {
        return indexes.get(name);
    }

    public Map<String, Index> getIndexes() {
        return indexes;
    }

    public Row createRow() {
        return new Row(this);
    }

    public PrimaryKey createPrimaryKey() {
        return new PrimaryKey(this);
    }

    public ReturnRow createReturnRow(ReturnRow.Choice choice) {
        return new ReturnRow(this, choice);
    }

    /** KB or GB, 0 for no limit. */
    public int getReadLimit() {
        return json.path("limits").path("read").asInt();
    }

    public int getWriteLimit() {
        return json.path("limits").path("write").asInt();
    }

    public int getStorageLimit() {
        return json.path("limits").path("storage").asInt();
    }

    public List<Row> getRows() {
        return rows;
    }

    public Version nextVersion() {
        final long seq = json.get("seq").asLong() + 1;
        json.put("seq", seq);
        return new Version(seq);
    }

    public long getStorageSize() {
        return rows.stream().mapToLong(Row::size).sum();
    }
}
