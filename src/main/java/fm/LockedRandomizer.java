package fm;

import java.util.Random;

/**
 * Random numbers from one source shared by all threads.
 */
public class LockedRandomizer {
    private static final Random random = new Random();
    private static final String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * A value from 0 up to, not including, maxValue.
     */
    public static synchronized int next(int maxValue) {
        return random.nextInt(maxValue);
    }

    /**
     * A value from minValue up to, not including, maxValue.
     */
    public static synchronized int next(int minValue, int maxValue) {
        return minValue + random.nextInt(maxValue - minValue);
    }

    public static synchronized void nextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }

    public static synchronized double nextDouble() {
        return random.nextDouble();
    }

    /**
     * Letters and digits.
     */
    public static synchronized String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(characters.charAt(random.nextInt(characters.length())));
        }
        return sb.toString();
    }
}
