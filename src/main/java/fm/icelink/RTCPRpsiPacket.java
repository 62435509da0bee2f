package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A reference picture selection indication (RFC 4585 6.3.3: payload-specific feedback, format
 * 3): a payload type and a codec-defined bit string, zero-padded to 32 bits. The bit string is
 * handled in whole bytes.
 */
class RTCPRpsiPacket extends RTCPFeedbackPacket {
    private byte _payloadType;
    private byte[] _bitString = new byte[0];

    int getPacketType() {
        return 206;
    }

    int getCountField() {
        return 3;
    }

    byte[] getFeedbackControlInformation() {
        // The two leading bytes (PB and payload type) plus the bit string are padded to 4 bytes. A
        // 5-byte bit string gives 7 bytes, so 1 padding byte and PB 8.
        byte[] padding = RTCPPacket.getPadding(2 + _bitString.length);
        ByteCollection bytes = new ByteCollection();
        // PB: the number of padding bits.
        bytes.add((byte)(8 * padding.length));
        // The payload type is 7 bits, and the top bit of this byte stays zero.
        bytes.add((byte)(_payloadType & 0x7F));
        bytes.addRange(_bitString);
        bytes.addRange(padding);
        return bytes.toArray();
    }

    void readFeedbackControlInformation(byte[] fci) {
        _payloadType = (byte)(fci[1] & 0x7F);
        // PB counts bits, so /8 turns it into bytes. An 8-byte FCI with PB 16 leaves a 4-byte bit
        // string.
        _bitString = BitAssistant.subArray(fci, 2, fci.length - 2 - (fci[0] & 0xFF) / 8);
    }

    public byte getPayloadType() {
        return _payloadType;
    }

    public void setPayloadType(byte value) {
        _payloadType = value;
    }

    public byte[] getBitString() {
        return _bitString;
    }

    public void setBitString(byte[] value) {
        _bitString = value;
    }
}
