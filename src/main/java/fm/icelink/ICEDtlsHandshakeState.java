/*
 * Four DTLS handshake states, each with a fixed integer from 1 to 4. A static map turns an integer
 * back into its state, and any other integer gives null.
 */
package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

enum ICEDtlsHandshakeState {
    Inactive(1),
    Running(2),
    Failed(3),
    Finished(4);

    private final int value;
    private static final Map<Integer, ICEDtlsHandshakeState> lookup = new HashMap<Integer, ICEDtlsHandshakeState>();
    static {
        for (ICEDtlsHandshakeState s : EnumSet.allOf(ICEDtlsHandshakeState.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    private ICEDtlsHandshakeState(int value) { this.value = value; }

    public int getAssignedValue() { return value; }

    public static ICEDtlsHandshakeState getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
