package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The media type of a stream.
 */
public enum StreamType {
    /**
     * An audio stream.
     */
    Audio(1),

    /**
     * A video stream.
     */
    Video(2),

    /**
     * An application (SCTP data) stream.
     */
    Application(3),

    /**
     * A text stream.
     */
    Text(4),

    /**
     * A message stream.
     */
    Message(5);

    /**
     * The assigned value is the fixed numeric form; ordinal() would change if the constants were
     * reordered.
     */
    private final int value;

    private StreamType(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    private static final Map<Integer, StreamType> lookup = new HashMap<Integer, StreamType>();

    static {
        // Filled once when the class loads. Assigned values must be distinct, or a later constant
        // replaces an earlier one in the map.
        for (StreamType s : EnumSet.allOf(StreamType.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static StreamType getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
