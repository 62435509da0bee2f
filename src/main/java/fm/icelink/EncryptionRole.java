package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The DTLS role a stream takes.
 */
public enum EncryptionRole {
    /**
     * Either role; the other peer chooses (actpass).
     */
    Default(1),

    /**
     * The DTLS client.
     */
    Active(2),

    /**
     * The DTLS server.
     */
    Passive(3);

    private final int value;

    private EncryptionRole(int value) {
        this.value = value;
    }

    /**
     * A fixed number per constant, kept apart from declaration order; getByAssignedValue reverses
     * it.
     */
    public int getAssignedValue() {
        return value;
    }

    private static final Map<Integer, EncryptionRole> lookup = new HashMap<Integer, EncryptionRole>();

    static {
        // Built once at class load and only read after.
        for (EncryptionRole s : EnumSet.allOf(EncryptionRole.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static EncryptionRole getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
