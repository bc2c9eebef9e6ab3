/* Stand-in for the table store's client library: a table's storage limit was passed. */
package oracle.kv;

public class TableSizeLimitException extends ResourceLimitException {
    private static final long serialVersionUID = 1L;

    public TableSizeLimitException(String tableName, String msg) {
        super(tableName, msg);
    }
}
