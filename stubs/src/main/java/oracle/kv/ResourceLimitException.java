/* Store client stand-in: a table's limit passed. */
package oracle.kv;

public class ResourceLimitException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String tableName;

    public ResourceLimitException(String tableName, String msg) {
        super(msg);
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
