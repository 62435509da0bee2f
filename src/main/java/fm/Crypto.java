/*
 * Computes MD5, SHA-1 and SHA-256 digests through one helper. It fills arrays from one shared
 * SecureRandom and wraps java.util.Base64 encoding and decoding.
 */
package fm;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Hashes, secure random bytes and base64.
 */
public class Crypto {
    private static final SecureRandom random = new SecureRandom();

    private static byte[] hash(String algorithm, byte[] input) {
        try {
            return MessageDigest.getInstance(algorithm).digest(input);
        } catch (Exception ex) {
            // An unknown algorithm name surfaces as an unchecked RuntimeException wrapping
            // NoSuchAlgorithmException.
            throw new RuntimeException(ex);
        }
    }

    public static byte[] getMd5Hash(byte[] input) {
        return hash("MD5", input);
    }

    public static byte[] getSha1Hash(byte[] input) {
        return hash("SHA-1", input);
    }

    public static byte[] getSha256Hash(byte[] input) {
        return hash("SHA-256", input);
    }

    public static byte[] secureRandom(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] base64Decode(String value) {
        // Throws IllegalArgumentException when the text is not valid base64.
        return Base64.getDecoder().decode(value);
    }
}
