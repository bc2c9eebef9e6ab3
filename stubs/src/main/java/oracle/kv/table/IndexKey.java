/* Store client stand-in: a whole or partial index key. */
package oracle.kv.table;

public class IndexKey extends RecordValue {
    private final Index index;

    public IndexKey(Index index) {
        super(index.getTable(), index.getFields());
        this.index = index;
    }

    public Index getIndex() {
        return index;
    }
}
