/* Store client stand-in: a query with bound variables. */
package oracle.kv.query;

import oracle.kv.table.FieldValue;

public interface BoundStatement extends PreparedStatement {
    BoundStatement setVariable(String name, FieldValue value);
}
