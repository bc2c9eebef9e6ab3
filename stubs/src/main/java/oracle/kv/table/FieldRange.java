/* Store client stand-in: a range of one field's values. */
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
        final int s = (start == null) ? 1 : v.compareTo(start);
        final int e = (end == null) ? -1 : v.compareTo(end);
        return (s > 0 || (s == 0 && startInclusive)) &&
            (e < 0 || (e == 0 && endInclusive));
    }
}
