/* Stand-in for the store client library: a range of one field's values. */
package oracle.kv.table;

public class FieldRange {
    private final String fieldName;
    private FieldValue start;
    private FieldValue end;
    private boolean startInclusive;
    private boolean endInclusive;

    public FieldRange(String fieldName) {
        this.fieldName = fieldName;
    }

    public FieldRange setStart(FieldValue value, boolean inclusive) {
        start = value;
        startInclusive = inclusive;
        return this;
    }

    public FieldRange setEnd(FieldValue value, boolean inclusive) {
        end = value;
        endInclusive = inclusive;
        return this;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean contains(FieldValue v) {
        if (start != null) {
            final int c = v.compareTo(start);
            if (c < 0 || (c == 0 && !startInclusive)) {
                return false;
            }
        }
        if (end != null) {
            final int c = v.compareTo(end);
            return c < 0 || (c == 0 && endInclusive);
        }
        return true;
    }
}
