/* Store client stand-in: iterates over results. */
package oracle.kv.table;

import java.util.Iterator;

/**
 * Lacks the library TableIterator's close method.
 */
public class TableIterator<K> implements Iterator<K> {
    private final Iterator<K> it;

    public TableIterator(Iterator<K> it) {
        this.it = it;
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public K next() {
        return it.next();
    }
}
