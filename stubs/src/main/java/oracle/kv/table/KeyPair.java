/* Stand-in for the table store's client library: the keys of a row found by a key-only
 * scan. */
package oracle.kv.table;

public class KeyPair {
    private final PrimaryKey primaryKey;
    private final IndexKey indexKey;

    public KeyPair(PrimaryKey primaryKey, IndexKey indexKey) {
        this.primaryKey = primaryKey;
        this.indexKey = indexKey;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    /** Null for a primary key scan. */
    public IndexKey getIndexKey() {
        return indexKey;
    }
}
