/* Store client stand-in: a field's value. */
package oracle.kv.table;

import java.util.Arrays;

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

    /**
     * The library's FieldValue gives no raw object, and its values are read through typed calls
     * such as asInteger().
     */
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
        if (a instanceof Number && b instanceof Number) {
            return (a instanceof Double || b instanceof Double) ?
                Double.compare(((Number) a).doubleValue(),
                               ((Number) b).doubleValue()) :
                Long.compare(((Number) a).longValue(),
                             ((Number) b).longValue());
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.compareUnsigned((byte[]) a, (byte[]) b);
        }
        if (a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            final Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        throw new IllegalArgumentException("Values of different types: " +
                                           a + ", " + b);
    }

    /** The bytes it takes, for the read and write KB. */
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
