package fm.icelink.webrtc;

/**
 * Channel types of the DCEP DATA_CHANNEL_OPEN message (RFC 8832 5.1) used by reliable channels.
 */
class ReliableChannelType {
    /**
     * DATA_CHANNEL_RELIABLE: reliable, in-order delivery.
     */
    public static byte getDataChannelReliable() {
        return 0x00;
    }

    /**
     * DATA_CHANNEL_RELIABLE_UNORDERED: reliable delivery in any order.
     */
    public static byte getDataChannelReliableUnordered() {
        // 0x80 is 128, above byte's maximum of 127. As a byte it reads -128 but keeps the same
        // bits on the wire.
        return (byte)0x80;
    }
}
