package fm.icelink;

import fm.ByteCollection;

/**
 * SCTP helpers: TSN and SSN arithmetic with wrap-around (RFC 1982 serial number arithmetic,
 * 32-bit TSNs, 16-bit SSNs), padding to 4 bytes and the clock in milliseconds.
 */
class SCTPAuxilary {

    /**
     * Compares two TSNs across the 2^32 wrap: 0 when equal, 1 when the first is greater (later),
     * 2 when the first is smaller (earlier).
     */
    public static int compareTSNs(long tsn1, long tsn2) {
        // Example: compareTSNs(0, 0xFFFFFFFF) gives a difference of 1 and returns 1, so TSN 0
        // counts as later across the wrap. A difference of exactly 0x80000000 counts as earlier
        // and returns 2.
        long difference = (tsn1 - tsn2) & 0xFFFFFFFFL;
        if (difference == 0) {
            return 0;
        }
        return difference < 0x80000000L ? 1 : 2;
    }

    public static long incrementTSN(long tsn) {
        // 0xFFFFFFFF + 1 wraps to 0.
        return (tsn + 1) & 0xFFFFFFFFL;
    }

    public static long decrementTSN(long tsn) {
        return (tsn - 1) & 0xFFFFFFFFL;
    }

    public static int incrementSSN(int ssn) {
        // 65535 + 1 wraps to 0.
        return (ssn + 1) & 0xFFFF;
    }

    /**
     * Appends zero bytes until the count is a multiple of 4.
     */
    public static void addPadding(ByteCollection bytes) {
        // A count of 10 gets 2 zero bytes; a count that is already a multiple of 4 gets none.
        while (bytes.getCount() % 4 != 0) {
            bytes.add((byte)0);
        }
    }

    public static long getCurrentTimestampInMilliSeconds() {
        return System.currentTimeMillis();
    }
}
