/*
 * Builds and reads RTCP BYE packets. The base class writes the header with packet type 203 and the
 * count taken from the number of sources, then appends getBody; readBody reverses this for a
 * received body. A reason is present only when it is non-null on send, or when bytes remain after
 * the sources on receive.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Encoding;

/**
 * A goodbye (RFC 3550 6.6, packet type 203): the sources that leave and an optional reason.
 */
class RTCPByePacket extends RTCPPacket {
    private long[] _synchronizationAndContributingSources = new long[0];
    private String _reasonForLeaving;

    RTCPByePacket() {
    }

    public RTCPByePacket(long[] synchronizationAndContributingSources) {
        setSynchronizationAndContributingSources(synchronizationAndContributingSources);
    }

    int getPacketType() {
        return 203;
    }

    /**
     * The count field is the number of 32-bit sources listed, so the body always begins with 4 ×
     * count bytes.
     */
    int getCountField() {
        return _synchronizationAndContributingSources.length;
    }

    byte[] getBody() {
        ByteCollection bytes = new ByteCollection();
        for (long source : _synchronizationAndContributingSources) {
            bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(source));
        }
        // The reason is a length byte followed by its UTF-8 bytes, padded over 1 + length. For
        // example, "bye" fills 4 bytes and needs no padding, while "done" fills 5 and gets padding
        // after it.
        if (_reasonForLeaving != null) {
            byte[] reason = Encoding.getUTF8().getBytes(_reasonForLeaving);
            bytes.add((byte)reason.length);
            bytes.addRange(reason);
            bytes.addRange(RTCPPacket.getPadding(1 + reason.length));
        }
        return bytes.toArray();
    }

    void readBody(int count, byte[] body) {
        long[] sources = new long[count];
        for (int i = 0; i < count; i++) {
            sources[i] = BitAssistant.toLongFromIntegerNetwork(body, 4 * i);
        }
        setSynchronizationAndContributingSources(sources);
        int offset = 4 * count;
        // Bytes left after the sources are read as a length-prefixed reason. Trailing padding is
        // ignored, because only the length byte decides how much is decoded. With no bytes left,
        // the reason stays null.
        if (offset < body.length) {
            // The mask 0xFF reads the length byte as 0 to 255, not as a negative value.
            setReasonForLeaving(Encoding.getUTF8().getString(body, offset + 1, body[offset] & 0xFF));
        }
    }

    public long[] getSynchronizationAndContributingSources() {
        return _synchronizationAndContributingSources;
    }

    public void setSynchronizationAndContributingSources(long[] value) {
        _synchronizationAndContributingSources = value;
    }

    /**
     * The reason, or null when the packet carries none.
     */
    public String getReasonForLeaving() {
        return _reasonForLeaving;
    }

    public void setReasonForLeaving(String value) {
        _reasonForLeaving = value;
    }
}
