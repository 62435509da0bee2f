/*
 * Encodes bytes as standard padded base64 with java.util.Base64.
 */
package fm;

import java.util.Base64;

/**
 * Conversions.
 */
public class Convert {

    public static String toBase64String(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
