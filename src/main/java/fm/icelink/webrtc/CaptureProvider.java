package fm.icelink.webrtc;

import fm.LockedRandomizer;

/**
 * Base for audio and video capture providers. Holds the draws that emulate a lossy network on
 * received packets.
 */
public abstract class CaptureProvider {
    /**
     * True with the given probability, in percent (0 never, 100 always).
     */
    boolean shouldDropPacket(int probability) {
        // With next(100) giving 0 to 99, probability 0 never matches and 100 always does.
        return LockedRandomizer.next(100) < probability;
    }

    /**
     * True with the given probability, in percent (0 never, 100 always).
     */
    boolean shouldDelayPacket(int probability) {
        return LockedRandomizer.next(100) < probability;
    }

    /**
     * A random delay from 0 to the maximum, in milliseconds.
     */
    int getPacketDelay(int maximum) {
        // The bound is maximum + 1 so the maximum itself can be drawn; 50 gives 0 to 50.
        return LockedRandomizer.next(maximum + 1);
    }
}
