/*
 * Converts between integers and byte arrays through two private loops, each with a flag choosing
 * byte order. getBytes writes the low count bytes of a long, and toValue reads count bytes back
 * into a long. The public forms fix the width at 2, 4 or 8 bytes and the order; the rest copy,
 * fill, slice or hex-encode arrays.
 */
package fm;

/**
 * Byte array helpers. Plain forms use little-endian (host) byte order, the Network forms use
 * big-endian (network) byte order.
 */
public class BitAssistant {

    public static void copy(byte[] source, int sourceIndex, byte[] destination, int destinationIndex, int length) {
        System.arraycopy(source, sourceIndex, destination, destinationIndex, length);
    }

    public static void set(byte[] array, int index, int length, byte value) {
        // Fills positions index to index+length-1; Arrays.fill throws if that range falls outside
        // the array.
        java.util.Arrays.fill(array, index, index + length, value);
    }

    public static byte[] subArray(byte[] array, int offset) {
        // Slices from offset to the end, so an offset equal to the length gives an empty array.
        return subArray(array, offset, array.length - offset);
    }

    public static byte[] subArray(byte[] array, int offset, int count) {
        byte[] result = new byte[count];
        System.arraycopy(array, offset, result, 0, count);
        return result;
    }

    /**
     * Lower-case hexadecimal, two digits a byte.
     */
    public static String getHexString(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            // The mask makes the byte unsigned, so -1 prints as ff rather than a sign-extended
            // value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] getBytes(long value, int count, boolean network) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            // Byte i holds bits 8i to 8i+7: little-endian stores it at i, network order at
            // count-1-i. For 0x1234 with count 2, little-endian gives {0x34, 0x12} and network
            // gives {0x12, 0x34}. Bits above count bytes are dropped.
            bytes[network ? count - 1 - i : i] = (byte)(value >>> (8 * i));
        }
        return bytes;
    }

    private static long toValue(byte[] bytes, int offset, int count, boolean network) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            // The mask stops sign extension, so the bytes {0xff, 0xff} read as 65535, not -1.
            value |= (long)(bytes[offset + (network ? count - 1 - i : i)] & 0xff) << (8 * i);
        }
        return value;
    }

    public static byte[] getShortBytesFromInteger(int value) {
        return getBytes(value, 2, false);
    }

    public static byte[] getShortBytesFromIntegerNetwork(int value) {
        return getBytes(value, 2, true);
    }

    public static byte[] getIntegerBytes(int value) {
        return getBytes(value, 4, false);
    }

    public static byte[] getIntegerBytesNetwork(int value) {
        return getBytes(value, 4, true);
    }

    public static byte[] getIntegerBytesFromLong(long value) {
        // Keeps only the low four bytes of the long, so 0x100000001 gives the bytes of 1.
        return getBytes(value, 4, false);
    }

    public static byte[] getIntegerBytesFromLongNetwork(long value) {
        return getBytes(value, 4, true);
    }

    public static byte[] getLongBytes(long value) {
        return getBytes(value, 8, false);
    }

    public static byte[] getLongBytesNetwork(long value) {
        return getBytes(value, 8, true);
    }

    /**
     * Two bytes as an unsigned value, 0 to 65535.
     */
    public static int toIntegerFromShort(byte[] bytes, int offset) {
        return (int)toValue(bytes, offset, 2, false);
    }

    public static int toIntegerFromShortNetwork(byte[] bytes, int offset) {
        return (int)toValue(bytes, offset, 2, true);
    }

    public static int toInteger(byte[] bytes, int offset) {
        // The cast keeps the bit pattern, so four 0xff bytes read as -1 here, unlike
        // toLongFromInteger.
        return (int)toValue(bytes, offset, 4, false);
    }

    public static int toIntegerNetwork(byte[] bytes, int offset) {
        return (int)toValue(bytes, offset, 4, true);
    }

    /**
     * Four bytes as an unsigned value, 0 to 4294967295.
     */
    public static long toLongFromInteger(byte[] bytes, int offset) {
        return toValue(bytes, offset, 4, false);
    }

    public static long toLongFromIntegerNetwork(byte[] bytes, int offset) {
        return toValue(bytes, offset, 4, true);
    }

    public static long toLong(byte[] bytes, int offset) {
        // Eight bytes fill the whole long, so the top byte can set the sign bit and give a
        // negative result.
        return toValue(bytes, offset, 8, false);
    }

    public static long toLongNetwork(byte[] bytes, int offset) {
        return toValue(bytes, offset, 8, true);
    }
}
