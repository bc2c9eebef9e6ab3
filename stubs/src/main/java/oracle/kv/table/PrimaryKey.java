/* Store client stand-in: a whole or partial primary key. */
package oracle.kv.table;

public class PrimaryKey extends RecordValue {
    public PrimaryKey(Table table) {
        super(table, table.getPrimaryKey());
    }
}
