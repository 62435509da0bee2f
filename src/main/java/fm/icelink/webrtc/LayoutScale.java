package fm.icelink.webrtc;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * How a video fills the frame it is laid out in. Contain keeps the aspect ratio and shows the
 * whole video (bars may show), Cover keeps the aspect ratio and fills the frame (edges may be
 * cut), Stretch fills the frame without keeping the aspect ratio.
 */
public enum LayoutScale {
    /**
     * Assigned values must stay distinct: the lookup keeps only the last constant put under a
     * value.
     */
    Contain(1),
    Cover(2),
    Stretch(3);

    LayoutScale(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    /** Returns null for a value no constant carries. */
    public static LayoutScale getByAssignedValue(int value) {
        return lookup.get(value);
    }

    private final int value;
    /**
     * The map is filled in the static block below, which runs after every constant is constructed.
     */
    private static final Map<Integer, LayoutScale> lookup = new HashMap<Integer, LayoutScale>();
    static {
        for (LayoutScale s : EnumSet.allOf(LayoutScale.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }
}
