/* Store client stand-in: options of a read. */
package oracle.kv.table;

import java.util.concurrent.TimeUnit;

import oracle.kv.Consistency;

public class ReadOptions {
    private final Consistency consistency;

    /**
     * The timeout and its unit are dropped here, while the library's ReadOptions keeps them.
     */
    public ReadOptions(Consistency consistency, long timeout, TimeUnit unit) {
        this.consistency = consistency;
    }

    public Consistency getConsistency() {
        return consistency;
    }
}
