/*
 * Holds one period of a table's usage: when it starts, how many seconds it lasts, and the read
 * units, write units and storage counted in it. The public constructor sets every field and the
 * getters return them unchanged; the private constructor leaves them at their defaults for JSON
 * binding to fill.
 */
package oracle.nosql.util.tmi;

/**
 * A table's usage over a period: the read and write units (KB) consumed and
 * the storage used.
 */
public class TableUsage {
    /**
     * Start of the period in milliseconds; the period covers secondsInPeriod seconds from this
     * point.
     */
    private long startTimeMillis;
    private int secondsInPeriod;
    private int readUnits;
    private int writeUnits;
    private int storageGB;

    /* For JSON binding */
    private TableUsage() {
    }

    public TableUsage(long startTimeMillis,
                      int secondsInPeriod,
                      int readUnits,
                      int writeUnits,
                      int storageGB) {
        this.startTimeMillis = startTimeMillis;
        this.secondsInPeriod = secondsInPeriod;
        this.readUnits = readUnits;
        this.writeUnits = writeUnits;
        this.storageGB = storageGB;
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
}
