/*
 * Builds and parses the body shared by all feedback packets. getBody writes the packet sender's
 * source and the media source as 4-byte network-order words, then appends the subclass's FCI.
 * readBody reads the two sources at offsets 0 and 4 and passes everything from byte 8 on to the
 * subclass. RTCPPacket adds the common header around this body.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * Common part of the feedback packets of RFC 4585 6.1: the packet sender's source, the media
 * source the feedback is about, and format-specific feedback control information (FCI).
 */
public abstract class RTCPFeedbackPacket extends RTCPPacket {
    /**
     * Held as long so an unsigned 32-bit source fits without turning negative.
     */
    private long _packetSenderSynchronizationSource;
    private long _mediaSourceSynchronizationSource;

    /**
     * The FCI, a multiple of 4 bytes long.
     */
    abstract byte[] getFeedbackControlInformation();

    /**
     * Gets the body from byte 8 on, with padding already removed by RTCPPacket.parseBytes.
     */
    abstract void readFeedbackControlInformation(byte[] fci);

    byte[] getBody() {
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_packetSenderSynchronizationSource));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_mediaSourceSynchronizationSource));
        bytes.addRange(getFeedbackControlInformation());
        return bytes.toArray();
    }

    /**
     * count holds the feedback format, which create already used to pick the subclass, so it is
     * not read here.
     */
    void readBody(int count, byte[] body) {
        setPacketSenderSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(body, 0));
        setMediaSourceSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(body, 4));
        readFeedbackControlInformation(BitAssistant.subArray(body, 8));
    }

    public long getPacketSenderSynchronizationSource() {
        return _packetSenderSynchronizationSource;
    }

    public void setPacketSenderSynchronizationSource(long value) {
        _packetSenderSynchronizationSource = value;
    }

    public long getMediaSourceSynchronizationSource() {
        return _mediaSourceSynchronizationSource;
    }

    public void setMediaSourceSynchronizationSource(long value) {
        _mediaSourceSynchronizationSource = value;
    }
}
