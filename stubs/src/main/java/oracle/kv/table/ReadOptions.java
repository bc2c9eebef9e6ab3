/* Stand-in for the table store's client library: options of a read. */
package oracle.kv.table;

import java.util.concurrent.TimeUnit;

import oracle.kv.Consistency;

public class ReadOptions {
    private final Consistency consistency;

    /** The stand-in answers at once, so the timeout has no use. */
    public ReadOptions(Consistency consistency, long timeout, TimeUnit unit) {
        this.consistency = consistency;
    }

    public Consistency getConsistency() {
        return consistency;
    }
}
