package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * The SCTP common header (RFC 4960 3.1): source port, destination port, verification tag and
 * checksum. The checksum is filled in by SCTPPacket over the whole packet.
 */
class SCTPCommonHeader {

    private int _sourcePort;
    private int _destinationPort;
    private long _verificationTag;

    public SCTPCommonHeader(int sourcePort, int destinationPort, long verificationTag) {
        _sourcePort = sourcePort;
        _destinationPort = destinationPort;
        _verificationTag = verificationTag;
    }

    public long getVerificationTag() {
        return _verificationTag;
    }

    /**
     * The 12 header bytes with the checksum field zero.
     */
    public byte[] getBytes() {
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_sourcePort));
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_destinationPort));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_verificationTag));
        // The checksum field is zero because RFC 4960 computes the CRC32c over the packet with
        // this field set to zero.
        bytes.addRange(new byte[4]);
        return bytes.toArray();
    }

    public static SCTPCommonHeader parseBytes(byte[] value, int offset) {
        // Reads 8 bytes starting at offset; the checksum at offset + 8 is not read here. The tag
        // is held in a long so that tags above 2^31 stay positive.
        return new SCTPCommonHeader(BitAssistant.toIntegerFromShortNetwork(value, offset), BitAssistant.toIntegerFromShortNetwork(value, offset + 2), BitAssistant.toLongFromIntegerNetwork(value, offset + 4));
    }
}
