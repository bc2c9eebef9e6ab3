/* Stand-in for the table store's client library: a prepared query with values for its
 * variables. */
package oracle.kv.query;

import oracle.kv.table.FieldValue;

public interface BoundStatement extends PreparedStatement {
    BoundStatement setVariable(String name, FieldValue value);
}
