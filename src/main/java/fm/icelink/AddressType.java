package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The family of an IP address.
 */
public enum AddressType {
    /**
     * An IPv4 address.
     */
    IPv4(1),

    /**
     * An IPv6 address.
     */
    IPv6(2);

    private final int value;

    /**
     * Assigned values must stay unique: a duplicate would overwrite the earlier constant in
     * lookup.
     */
    private AddressType(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    /**
     * Filled once from every constant in the static block. Values start at 1, so 0 maps to no
     * constant and getByAssignedValue(0) returns null.
     */
    private static final Map<Integer, AddressType> lookup = new HashMap<Integer, AddressType>();

    static {
        for (AddressType s : EnumSet.allOf(AddressType.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static AddressType getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
