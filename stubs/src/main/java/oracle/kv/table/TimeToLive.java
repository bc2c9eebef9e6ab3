/* Store client stand-in: how long a row lives. */
package oracle.kv.table;

import java.util.concurrent.TimeUnit;

public class TimeToLive {
    public static final TimeToLive DO_NOT_EXPIRE = ofDays(0);

    private final long value;
    private final TimeUnit unit;

    private TimeToLive(long value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public static TimeToLive ofDays(long days) {
        return new TimeToLive(days, TimeUnit.DAYS);
    }

    public static TimeToLive ofHours(long hours) {
        return new TimeToLive(hours, TimeUnit.HOURS);
    }

    /** The expiration time of a row written now; 0: never. */
    public long toExpirationTime() {
        return (value == 0) ? 0 :
            System.currentTimeMillis() + unit.toMillis(value);
    }
}
