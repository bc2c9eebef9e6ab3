/* Store client stand-in: a row's key found by a key-only scan. */
package oracle.kv.table;

public class KeyPair {
    private final PrimaryKey primaryKey;

    public KeyPair(PrimaryKey primaryKey) {
        this.primaryKey = primaryKey;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }
}
