package oracle.nosql.util.tmi;

/**
 * A table's usage over a period: the read and write units (KB) consumed, the
 * storage used and the number of requests throttled.
 */
public class TableUsage {
    private long startTimeMillis;
    private int secondsInPeriod;
    private int readUnits;
    private int writeUnits;
    private int storageGB;
    private int readThrottleCount;
    private int writeThrottleCount;

    /* For JSON binding */
    private TableUsage() {
    }

    public TableUsage(long startTimeMillis,
                      int secondsInPeriod,
                      int readUnits,
                      int writeUnits,
                      int storageGB,
                      int readThrottleCount,
                      int writeThrottleCount) {
        this.startTimeMillis = startTimeMillis;
        this.secondsInPeriod = secondsInPeriod;
        this.readUnits = readUnits;
        this.writeUnits = writeUnits;
        this.storageGB = storageGB;
        this.readThrottleCount = readThrottleCount;
        this.writeThrottleCount = writeThrottleCount;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public int getSecondsInPeriod() {
        return secondsInPeriod;
    }

    public int getReadUnits() {
        return readUnits;
    }

    public int getWriteUnits() {
        return writeUnits;
    }

    public int getStorageGB() {
        return storageGB;
    }

    public int getReadThrottleCount() {
        return readThrottleCount;
    }

    public int getWriteThrottleCount() {
        return writeThrottleCount;
    }
}
