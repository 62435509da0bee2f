package fm.icelink;

/**
 * A picture loss indication (RFC 4585 6.3.1: payload-specific feedback, format 1, no FCI).
 */
public class RTCPPliPacket extends RTCPFeedbackPacket {
    int getPacketType() {
        return 206;
    }

    int getCountField() {
        return 1;
    }

    /**
     * PLI has no FCI, so the body is only the two 4-byte sources.
     */
    byte[] getFeedbackControlInformation() {
        return new byte[0];
    }

    void readFeedbackControlInformation(byte[] fci) {
    }
}
