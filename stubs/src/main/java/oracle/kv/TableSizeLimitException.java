/* Store client stand-in: a table's storage limit passed. */
package oracle.kv;

public class TableSizeLimitException extends ResourceLimitException {
    private static final long serialVersionUID = 1L;

    public TableSizeLimitException(String tableName, String msg) {
        super(tableName, msg);
    }
}
