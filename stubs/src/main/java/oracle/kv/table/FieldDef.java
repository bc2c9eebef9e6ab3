/* Store client stand-in: a field's type. */
package oracle.kv.table;

public class FieldDef {

    /**
     * Only seven types exist here, while the library's FieldDef.Type has more, such as FLOAT,
     * TIMESTAMP, ARRAY and MAP.
     */
    public enum Type { INTEGER, LONG, DOUBLE, STRING, BOOLEAN, BINARY, RECORD }

    private final Type type;

    public FieldDef(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /** From an Integer, Long, Double, String, Boolean or byte[], or null. */
    public FieldValue createValue(Object v) {
        Object c = v;
        if (v != null) {
            if (type == Type.LONG && v instanceof Integer) {
                c = Long.valueOf((Integer) v);
            } else if (type == Type.DOUBLE &&
                       (v instanceof Integer || v instanceof Long)) {
                c = Double.valueOf(((Number) v).doubleValue());
            }
            if (!new Class<?>[] {Integer.class, Long.class, Double.class,
                                 String.class, Boolean.class, byte[].class,
                                 Void.class}[type.ordinal()].isInstance(c)) {
                throw new IllegalArgumentException(
                    "Value of type " + v.getClass().getSimpleName() +
                    " does not fit a field of type " + type);
            }
        }
        return new FieldValue(type, c);
    }
}
