/* Stand-in for the store client library: a record, the base of rows and
 * keys. */
package oracle.kv.table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.kv.Version;
import oracle.kv.impl.api.table.ValueSerializer;

/**
 * Named field values. A record of a table (row, key, index key) takes only
 * the fields that its kind names, converted to their types; a query result
 * takes the fields it was made with.
 */
public class RecordValue extends FieldValue
    implements ValueSerializer.RowSerializer {

    private final Table table;
    private final List<String> names;
    private final Map<String, FieldValue> values = new HashMap<>();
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

    /** Returns the names of the fields set, in the record's order. */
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

    /** Set by the store on a record that it read or wrote. */
    public void setStoreInfo(Version v, long expiration) {
        version = v;
        expirationTime = expiration;
    }

    /** The bytes the record takes, for the read and write KB. */
    @Override
    public int size() {
        int size = 0;
        for (Map.Entry<String, FieldValue> e : values.entrySet()) {
            size += e.getKey().length() + e.getValue().size();
        }
        return size;
    }

    /** Copies the fields of another record that this one takes. */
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
