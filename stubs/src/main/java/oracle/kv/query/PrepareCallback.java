/*
 * Stand-in for the store client library's prepare callback: only the kinds
 * of statement that the proxy tells apart.
 */
package oracle.kv.query;

public interface PrepareCallback {

    /**
     * The kind of a statement.
     */
    enum QueryOperation {
        SELECT, UPDATE, CREATE_TABLE, ALTER_TABLE, DROP_TABLE, CREATE_INDEX,
        DROP_INDEX
    }
}
