/* Store client stand-in: an index key is too large. */
package oracle.kv;

public class IndexKeySizeLimitException extends ResourceLimitException {
    private static final long serialVersionUID = 1L;
    private final String indexName;

    public IndexKeySizeLimitException(String tableName, String indexName,
                                      String msg) {
        super(tableName, msg);
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }
}
