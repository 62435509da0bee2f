package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * An RTP packet (RFC 3550 5.1): version 2, marker, payload type, sequence number, timestamp,
 * synchronization source, contributing sources, an optional header extension and the payload.
 * Padding is removed when a packet is parsed and never written.
 */
public class RTPPacket {
    private boolean _marker;
    private byte _payloadType;
    private int _sequenceNumber = -1;
    private long _timestamp;
    private long _synchronizationSource;
    private long[] _contributingSources = new long[0];
    private byte[] _headerExtension;
    private byte[] _payload;

    /**
     * Creates a packet with no payload. The sequence number starts at -1 (unset) and the
     * synchronization source at 0 (unset); the stream that sends the packet fills both in.
     */
    public RTPPacket() {
        this(new byte[0]);
    }

    public RTPPacket(byte[] payload) {
        setPayload(payload);
    }

    /**
     * Length of the fixed RTP header, 12 bytes, without contributing sources or extension.
     */
    public static int getHeaderLength() {
        return 12;
    }

    /**
     * Steps from one 16-bit sequence number to the next, across the wrap from 65535 to 0, in the
     * range -32768 to 32767. Example: last 65534, current 1 gives 3.
     */
    public static int getSequenceNumberDelta(int sequenceNumber, int lastSequenceNumber) {
        // Masking to 16 bits absorbs the wrap, and values from 32768 up count as steps back. Last
        // 1 and current 65534 give -3.
        int delta = (sequenceNumber - lastSequenceNumber) & 0xFFFF;
        return delta >= 32768 ? delta - 65536 : delta;
    }

    /**
     * Parses the first length bytes of data, or returns null if they are not an RTP packet.
     */
    public static RTPPacket parseBytes(byte[] data, int length) {
        try {
            // Rejects data shorter than the 12-byte fixed header, a length beyond the array, or a
            // version other than 2.
            if (length < 12 || length > data.length || ((data[0] & 0xFF) >> 6) != 2) {
                return null;
            }
            RTPPacket packet = new RTPPacket();
            // CC is the low 4 bits, so at most 15 contributing sources.
            int csrcCount = data[0] & 0x0F;
            packet.setMarker((data[1] & 0x80) != 0);
            packet.setPayloadType((byte)(data[1] & 0x7F));
            packet.setSequenceNumber(BitAssistant.toIntegerFromShortNetwork(data, 2));
            packet.setTimestamp(BitAssistant.toLongFromIntegerNetwork(data, 4));
            packet.setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(data, 8));
            int offset = 12;
            long[] csrcs = new long[csrcCount];
            for (int i = 0; i < csrcCount; i++, offset += 4) {
                csrcs[i] = BitAssistant.toLongFromIntegerNetwork(data, offset);
            }
            packet.setContributingSources(csrcs);
            if ((data[0] & 0x10) != 0) {
                // Profile-defined 16 bits, a length in 32-bit words, then the words.
                int extensionLength = 4 + 4 * BitAssistant.toIntegerFromShortNetwork(data, offset + 2);
                // The extension keeps its 4-byte header, so getBytes writes it back unchanged.
                packet.setHeaderExtension(BitAssistant.subArray(data, offset, extensionLength));
                offset += extensionLength;
            }
            int end = length;
            if ((data[0] & 0x20) != 0) {
                // The last byte counts the padding bytes, itself included.
                end -= data[length - 1] & 0xFF;
            }
            // A padding count larger than the space after the header gives null, not a negative
            // payload length.
            if (end < offset) {
                return null;
            }
            packet.setPayload(BitAssistant.subArray(data, offset, end - offset));
            return packet;
        }
        catch (IndexOutOfBoundsException ex) {
            // A contributing source or extension that runs past the array gives null, not an
            // exception.
            return null;
        }
    }

    public byte[] getBytes() {
        ByteCollection bytes = new ByteCollection();
        // Version 2, the X bit when an extension is set, and CC from the array length. Keep
        // contributing sources at 15 or fewer, since more would spill into the other bits. The
        // padding bit is never set.
        bytes.add((byte)(0x80 | (_headerExtension != null ? 0x10 : 0) | _contributingSources.length));
        bytes.add((byte)((_marker ? 0x80 : 0) | (_payloadType & 0x7F)));
        // Set the sequence number to 0 to 65535 before writing, since the unset -1 does not fit 16
        // bits.
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_sequenceNumber));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_timestamp));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_synchronizationSource));
        for (long csrc : _contributingSources) {
            bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(csrc));
        }
        if (_headerExtension != null) {
            bytes.addRange(_headerExtension);
        }
        bytes.addRange(_payload);
        return bytes.toArray();
    }

    public boolean getMarker() {
        return _marker;
    }

    public void setMarker(boolean value) {
        _marker = value;
    }

    public byte getPayloadType() {
        return _payloadType;
    }

    public void setPayloadType(byte value) {
        _payloadType = value;
    }

    /**
     * 0 to 65535, or negative while unset.
     */
    public int getSequenceNumber() {
        return _sequenceNumber;
    }

    public void setSequenceNumber(int value) {
        _sequenceNumber = value;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(long value) {
        _timestamp = value;
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    /**
     * Up to 15 contributing sources.
     */
    public long[] getContributingSources() {
        return _contributingSources;
    }

    public void setContributingSources(long[] value) {
        _contributingSources = value;
    }

    /**
     * The header extension as on the wire (4-byte extension header and its words), or null.
     */
    public byte[] getHeaderExtension() {
        return _headerExtension;
    }

    public void setHeaderExtension(byte[] value) {
        _headerExtension = value;
    }

    public byte[] getPayload() {
        return _payload;
    }

    public void setPayload(byte[] value) {
        _payload = value;
    }
}
