/*
 * Converts Dates to ticks and adds seconds, working only on the millisecond value inside each
 * Date.
 */
package fm;

import java.util.Date;

/**
 * Date helpers. Ticks are 100-nanosecond intervals since 0001-01-01, 10,000,000 a second.
 */
public class DateExtensions {
    private static final long unixEpochTicks = 621355968000000000L;

    public static Date getUtcNow() {
        return new Date();
    }

    public static long getTicks(Date date) {
        // One millisecond is 10,000 ticks, added to the tick count of the Unix epoch. A Date one
        // second after the epoch gives 621355968010000000.
        return unixEpochTicks + date.getTime() * 10000L;
    }

    public static Date addSeconds(Date date, double seconds) {
        // Fractions below a millisecond are truncated, so 0.0015 seconds adds 1 ms.
        return new Date(date.getTime() + (long)(seconds * 1000.0));
    }
}
