/* Store client stand-in: options of a scan. */
package oracle.kv.table;

public class MultiRowOptions {
    private final FieldRange fieldRange;

    /** The range (or null) is on the field after the key's. */
    public MultiRowOptions(FieldRange fieldRange) {
        this.fieldRange = fieldRange;
    }

    public FieldRange getFieldRange() {
        return fieldRange;
    }
}
