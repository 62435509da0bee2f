package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The RTP profile a stream offers.
 */
public enum RtpMode {
    /**
     * RTP/AVP (or RTP/SAVP when encrypted).
     */
    Basic(1),

    /**
     * RTP/AVPF (or RTP/SAVPF when encrypted), with RTCP feedback.
     */
    Extended(2);

    private final int value;

    private RtpMode(int value) {
        this.value = value;
    }

    /**
     * The number stored for the mode; getByAssignedValue maps it back to the constant.
     */
    public int getAssignedValue() {
        return value;
    }

    /**
     * Filled by the static block below, which runs after the constants exist. Each assigned value
     * must be unique, or a later constant replaces an earlier one.
     */
    private static final Map<Integer, RtpMode> lookup = new HashMap<Integer, RtpMode>();

    static {
        for (RtpMode s : EnumSet.allOf(RtpMode.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static RtpMode getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
