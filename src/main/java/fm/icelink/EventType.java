/*
 * Enumerates before and after hook points for binding, allocate, refresh, create-permission, send,
 * receive, connect and connection-bind, each with a fixed integer code in which every After code
 * is its Before code plus 10 (BeforeSend 5, AfterSend 15).
 */
package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum EventType {

	BeforeBinding(1),
    BeforeAllocate(2),
	BeforeRefresh(3),
	BeforeCreatePermission(4),
	BeforeSend(5),
	BeforeReceive(6),
	BeforeConnect(7),
	BeforeConnectionBind(8),
	AfterBinding(11),
	AfterAllocate(12),
	AfterRefresh(13),
	AfterCreatePermission(14),
	AfterSend(15),
	AfterReceive(16),
	AfterConnect(17),
	AfterConnectionBind(18);

    EventType(int value) {
        this.value = value;
    }

    public int getAssignedValue() {
        return value;
    }

    public static EventType getByAssignedValue(int value) {
        return lookup.get(value);
    }

    private final int value;
    private static final Map<Integer, EventType> lookup = new HashMap<Integer, EventType>();
    static {
        for(EventType s : EnumSet.allOf(EventType.class))
        {
            lookup.put(s.getAssignedValue(), s);
        }
    }
}
