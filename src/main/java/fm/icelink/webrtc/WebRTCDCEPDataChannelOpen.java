/*
 * Builds and reads DATA_CHANNEL_OPEN messages. getBytes writes a fixed 12-byte header, then the
 * label and protocol bytes. parseBytes reads back that same layout: it checks the header length
 * first, then the full length, and only then builds the message through the constructor and fills
 * in priority and reliability.
 */
package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Encoding;

/**
 * DATA_CHANNEL_OPEN (RFC 8832 5.1): message type 0x03, channel type (0x00 reliable, 0x80
 * reliable unordered, ...), priority, reliability parameter, label length, protocol length,
 * label and protocol (UTF-8).
 */
class WebRTCDCEPDataChannelOpen extends WebRTCDCEPMessage {

    private byte _channelType;
    private int _priority;
    private long _reliabilityParameter;
    private String _label;
    private String _protocol;

    /**
     * An open request with priority 0 and reliability parameter 0, as for reliable channels.
     */
    public WebRTCDCEPDataChannelOpen(byte channelType, String label, String protocol) {
        _channelType = channelType;
        // A null label or protocol becomes empty, so getBytes writes a length of 0 for it.
        _label = label == null ? "" : label;
        _protocol = protocol == null ? "" : protocol;
    }

    @Override
    public int getMessageType() {
        return 0x03;
    }

    @Override
    public byte[] getBytes() {
        byte[] label = Encoding.getUTF8().getBytes(_label);
        byte[] protocol = Encoding.getUTF8().getBytes(_protocol);
        ByteCollection bytes = new ByteCollection();
        bytes.add((byte)0x03);
        bytes.add(_channelType);
        // The header offsets are: type 0, channel type 1, priority 2–3, reliability 4–7, label
        // length 8–9, protocol length 10–11. The text starts at 12, matching the offsets
        // parseBytes reads.
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_priority));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_reliabilityParameter));
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(label.length));
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(protocol.length));
        bytes.addRange(label);
        bytes.addRange(protocol);
        return bytes.toArray();
    }

    /**
     * Reads an open request starting at offset (its type byte); null if truncated.
     */
    public static WebRTCDCEPDataChannelOpen parseBytes(byte[] value, int offset) {
        // The two length fields sit inside the 12-byte header, so the header must be whole before
        // they are read.
        if (value.length - offset < 12) {
            return null;
        }
        int labelLength = BitAssistant.toIntegerFromShortNetwork(value, offset + 8);
        int protocolLength = BitAssistant.toIntegerFromShortNetwork(value, offset + 10);
        // For example, label "chat" (4 bytes) with an empty protocol needs 16 bytes from offset.
        if (value.length - offset < 12 + labelLength + protocolLength) {
            return null;
        }
        WebRTCDCEPDataChannelOpen open = new WebRTCDCEPDataChannelOpen(value[offset + 1], Encoding.getUTF8().getString(value, offset + 12, labelLength), Encoding.getUTF8().getString(value, offset + 12 + labelLength, protocolLength));
        // The constructor leaves priority and reliability at 0, so the parsed values are set on
        // the fields afterwards.
        open._priority = BitAssistant.toIntegerFromShortNetwork(value, offset + 2);
        open._reliabilityParameter = BitAssistant.toLongFromIntegerNetwork(value, offset + 4);
        return open;
    }
}
