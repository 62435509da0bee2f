/*
 * Maps each stream protocol to a fixed integer code and back, through a lookup table filled once
 * when the enum loads.
 */
package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a stream protocol.
 */
public enum StreamProtocol
{
	/**
	 * Indicates an RTP stream.
	 */
	Rtp(1),

	/**
	 * Indicates an SCTP stream.
	 */
	Sctp(2)
    ;
	private final int _value;
    
    private StreamProtocol(int assignedValue)
    {
        _value = assignedValue;
    }
    
    public int getAssignedValue()
    {
        return _value;
    }
    
    private static final Map<Integer, StreamProtocol> lookup = new HashMap<Integer, StreamProtocol>();

    static {
        for (StreamProtocol s : EnumSet.allOf(StreamProtocol.class))
        {
            // Codes must stay distinct, since a duplicate would overwrite the earlier entry.
            lookup.put(s.getAssignedValue(), s);
        }
    }

    public static StreamProtocol getByAssignedValue(int assignedValue)
    {
        // Returns null for a code with no constant, such as 0 or 3.
        return lookup.get(assignedValue);
    }
}
