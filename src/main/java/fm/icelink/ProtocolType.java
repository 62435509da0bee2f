package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The transport protocol of a connection.
 */
public enum ProtocolType {
    /**
     * UDP.
     */
    Udp(1),

    /**
     * TCP.
     */
    Tcp(2);

    private final int value;

    private ProtocolType(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    private static final Map<Integer, ProtocolType> lookup = new HashMap<Integer, ProtocolType>();

    static {
        for (ProtocolType s : EnumSet.allOf(ProtocolType.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static ProtocolType getByAssignedValue(int value) {
        // E.g. 2 gives Tcp, and 0 or 3 give null, so callers must check.
        return lookup.get(value);
    }
}
