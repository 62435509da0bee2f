package fm;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Log levels, from the most to the least verbose. None logs nothing.
 */
public enum LogLevel {

    Debug(1),
    Info(2),
    Warn(3),
    Error(4),
    Fatal(5),
    None(6);

    LogLevel(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static LogLevel getByAssignedValue(int value) {
        return lookup.get(value);
    }

    private final int value;
    private static final Map<Integer, LogLevel> lookup = new HashMap<Integer, LogLevel>();
    static {
        for(LogLevel s : EnumSet.allOf(LogLevel.class))
        {
            lookup.put(s.getAssignedValue(), s);
        }
    }
}
