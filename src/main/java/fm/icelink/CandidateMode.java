package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * How a link hands out its candidates: early, as they are gathered, or late, inside the offer or answer.
 */
public enum CandidateMode {
    /**
     * Candidates are sent as they are gathered.
     */
    Early(1),

    /**
     * Candidates are sent inside the offer or answer.
     */
    Late(2);

    private final int value;

    /**
     * The assigned value, not the ordinal, is the stable number, so reordering the constants does
     * not change it.
     */
    private CandidateMode(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    /**
     * Filled once in the static block. Only 1 and 2 map to constants; 0 or any other value gives
     * null.
     */
    private static final Map<Integer, CandidateMode> lookup = new HashMap<Integer, CandidateMode>();

    static {
        for (CandidateMode s : EnumSet.allOf(CandidateMode.class)) {
            lookup.put(s.getAssignedValue(), s);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static CandidateMode getByAssignedValue(int value) {
        return lookup.get(value);
    }
}
