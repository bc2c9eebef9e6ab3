/* Stand-in for the store client library: a whole or partial primary key. */
package oracle.kv.table;

public class PrimaryKey extends RecordValue {
    public PrimaryKey(Table table) {
        super(table, table.getPrimaryKey());
    }
}
