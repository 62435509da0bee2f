package fm.icelink.webrtc;

/**
 * A message of the data channel establishment protocol (RFC 8832), sent on the channel's SCTP
 * stream with payload protocol identifier 50. The first byte is the message type:
 * 0x03 DATA_CHANNEL_OPEN, 0x02 DATA_CHANNEL_ACK.
 */
abstract class WebRTCDCEPMessage {

    public abstract int getMessageType();

    public abstract byte[] getBytes();

    /**
     * Reads a message starting at offset; null for an unknown type or a truncated message.
     */
    public static WebRTCDCEPMessage parseBytes(byte[] value, int offset) {
        // Null data or an offset at or past the end yields null instead of throwing.
        if (value == null || offset >= value.length) {
            return null;
        }
        // Masked so type bytes of 0x80 and above read as 128 to 255, not negative.
        int type = value[offset] & 0xFF;
        if (type == 0x02) {
            return new WebRTCDCEPDataChannelAck();
        } else if (type == 0x03) {
            return WebRTCDCEPDataChannelOpen.parseBytes(value, offset);
        }
        return null;
    }
}
