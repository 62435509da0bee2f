package fm.icelink.webrtc;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Where local video comes from: a camera or the screen.
 */
public enum VideoSource {
    Camera(1),
    Screen(2);

    VideoSource(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    /** Returns null for a value no constant carries. */
    public static VideoSource getByAssignedValue(int value) {
        // Returns null for values other than 1 and 2.
        return lookup.get(value);
    }

    private final int value;
    /**
     * Declared before the static block, so the map exists when the block fills it; below it, the
     * block would throw.
     */
    private static final Map<Integer, VideoSource> lookup = new HashMap<Integer, VideoSource>();
    static {
        for (VideoSource s : EnumSet.allOf(VideoSource.class)) {
            // Assigned values must stay unique: a repeat would leave only the later constant
            // findable.
            lookup.put(s.getAssignedValue(), s);
        }
    }
}
