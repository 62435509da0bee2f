package fm.icelink;

import java.util.Date;

/**
 * NTP timestamps (RFC 5905): seconds since 1900-01-01 UTC in the high 32 bits, the fraction of a
 * second in the low 32 bits, as RTCP sender reports carry them.
 */
class NetworkTimeProtocol {
    /**
     * Seconds from 1900-01-01 to 1970-01-01.
     */
    private static final long unixEpochSeconds = 2208988800L;

    public static long dateTimeToNTP(Date date) {
        long milliseconds = date.getTime();
        long seconds = Math.floorDiv(milliseconds, 1000L) + unixEpochSeconds;
        // E.g. 1500 ms gives seconds 2208988801 and fraction 2147483648, half a second. floorMod
        // keeps the fraction non-negative before 1970.
        long fraction = (Math.floorMod(milliseconds, 1000L) << 32) / 1000L;
        return (seconds << 32) | fraction;
    }
}
