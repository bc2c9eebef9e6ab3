/* Stand-in for the table store's client library: a prepared query. */
package oracle.kv.query;

public interface PreparedStatement {
}
