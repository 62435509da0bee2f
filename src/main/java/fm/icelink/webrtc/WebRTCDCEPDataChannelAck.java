package fm.icelink.webrtc;

/**
 * DATA_CHANNEL_ACK (RFC 8832 5.2): the message type byte 0x02 alone.
 */
class WebRTCDCEPDataChannelAck extends WebRTCDCEPMessage {

    @Override
    public int getMessageType() {
        return 0x02;
    }

    @Override
    public byte[] getBytes() {
        // Must match getMessageType; the ack has no other fields.
        return new byte[] { 0x02 };
    }
}
