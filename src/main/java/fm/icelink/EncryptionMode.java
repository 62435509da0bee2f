package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * How RTP and RTCP are protected.
 */
public enum EncryptionMode {
    /**
     * AES-128 counter mode with an 80-bit HMAC-SHA1 tag.
     */
    Default(1),

    /**
     * AES-128 counter mode with a 32-bit HMAC-SHA1 tag.
     */
    Aes128Weak(2),

    /**
     * No cipher, with an 80-bit HMAC-SHA1 tag.
     */
    NullStrong(3),

    /**
     * No cipher, with a 32-bit HMAC-SHA1 tag.
     */
    NullWeak(4),

    /**
     * No protection.
     */
    Null(5);

    /**
     * Encryptor encrypts only under Default and Aes128Weak, uses the 4-byte SRTP tag under the two
     * Weak modes, and skips SRTP entirely under Null.
     */
    private final int value;

    private EncryptionMode(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    private static final Map<Integer, EncryptionMode> lookup = new HashMap<Integer, EncryptionMode>();

    static {
        // Built once at class load and only read after.
        for (EncryptionMode s : EnumSet.allOf(EncryptionMode.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static EncryptionMode getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
