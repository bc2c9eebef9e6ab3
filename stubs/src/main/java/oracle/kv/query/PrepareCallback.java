/* Store client stand-in: the kinds of statement. */
package oracle.kv.query;

public interface PrepareCallback {
    enum QueryOperation {
        SELECT, UPDATE, CREATE_TABLE, ALTER_TABLE, DROP_TABLE,
        CREATE_INDEX, DROP_INDEX
    }
}
