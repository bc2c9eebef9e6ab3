package oracle.nosql.proxy.sc;

import oracle.nosql.util.tmi.TableUsage;

/**
 * The answer to get table usage: the usage records of the periods asked
 * for.
 */
public class TableUsageResponse extends SCResponse {
    private TableUsage[] usage;

    /* For JSON binding */
    private TableUsageResponse() {
    }

    public TableUsageResponse(TableUsage[] usage) {
        this.usage = usage;
    }

    public TableUsage[] getTableUsage() {
        return usage;
    }
}
