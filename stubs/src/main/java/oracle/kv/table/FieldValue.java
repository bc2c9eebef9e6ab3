/* Stand-in for the store client library: a field's value. */
package oracle.kv.table;

import java.util.Arrays;

/** A typed value, possibly null; {@link RecordValue} holds records. */
public class FieldValue implements Comparable<FieldValue> {
    private final FieldDef.Type type;
    private final Object value;

    protected FieldValue(FieldDef.Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    public FieldDef.Type getType() {
        return type;
    }

    public boolean isNull() {
        return value == null && type != FieldDef.Type.RECORD;
    }

    /** The Integer, Long, Double, String, Boolean or byte[] held, or null. */
    public Object get() {
        return value;
    }

    /** Orders values of one field; nulls come last. */
    @Override
    public int compareTo(FieldValue o) {
        final Object a = value;
        final Object b = o.value;
        if (a == null || b == null) {
            return (a == null ? 1 : 0) - (b == null ? 1 : 0);
        }
        if (a instanceof Double || b instanceof Double) {
            return Double.compare(((Number) a).doubleValue(),
                                  ((Number) b).doubleValue());
        }
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(),
                                ((Number) b).longValue());
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.compareUnsigned((byte[]) a, (byte[]) b);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        throw new IllegalArgumentException("Values of different types: " +
                                           a + ", " + b);
    }

    /** The value's size in bytes, for the read and write KB. */
    public int size() {
        if (value instanceof String) {
            return ((String) value).length();
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).length;
        }
        return (value instanceof Integer) ? 4 :
            (value instanceof Boolean) ? 1 : 8;
    }
}
