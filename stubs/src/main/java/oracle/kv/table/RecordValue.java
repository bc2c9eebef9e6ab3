/* Store client stand-in: a record, the base of rows and keys. */
package oracle.kv.table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.kv.Version;
import oracle.kv.impl.api.table.ValueSerializer;

/** Field values, of the fields that the record's kind names. */
public class RecordValue extends FieldValue
    implements ValueSerializer.RowSerializer {

    private final Table table;
    private final List<String> names;
    private final Map<String, FieldValue> values = new HashMap<>();
    /**
     * The library keeps the version and expiration time on Row, but here every record carries
     * them, keys included.
     */
    private Version version;
    private long expirationTime;

    public RecordValue(Table table, List<String> names) {
        super(FieldDef.Type.RECORD, null);
        this.table = table;
        this.names = names;
    }

    public RecordValue put(String name, FieldValue value) {
        final String field = Table.fieldName(names, name);
        final FieldDef def = (table == null) ? null : table.getField(field);
        values.put(field, (def == null) ? value : def.createValue(value.get()));
        return this;
    }

    public FieldValue get(String name) {
        return values.get(name);
    }

    public List<String> getFieldNames() {
        return names.stream().filter(values::containsKey)
            .collect(Collectors.toList());
    }

    public Table getTable() {
        return table;
    }

    public PrimaryKey asPrimaryKey() {
        return (PrimaryKey) this;
    }

    public IndexKey asIndexKey() {
        return (IndexKey) this;
    }

    public Version getVersion() {
        return version;
    }

    /** Milliseconds since the epoch, 0 for never. */
    public long getExpirationTime() {
        return expirationTime;
    }

    public void setStoreInfo(Version v, long expiration) {
        version = v;
        expirationTime = expiration;
    }

    @Override
    public int size() {
        return values.entrySet().stream()
            .mapToInt(e -> e.getKey().length() + e.getValue().size()).sum();
    }

    public <T extends RecordValue> T copyFrom(RecordValue other) {
        for (String n : names) {
            if (other.values.containsKey(n)) {
                values.put(n, other.values.get(n));
            }
        }
        version = other.version;
        expirationTime = other.expirationTime;
        @SuppressWarnings("unchecked")
        final T self = (T) this;
        return self;
    }
}
