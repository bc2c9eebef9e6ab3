/* Store client stand-in: a table row. */
package oracle.kv.table;

import oracle.kv.impl.api.table.ValueSerializer;

public class Row extends ValueSerializer.RowSerializerImpl {
    public Row(Table table) {
        super(table);
    }
}
