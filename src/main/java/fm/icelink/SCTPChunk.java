package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * One chunk of an SCTP packet (RFC 4960 3.2): type, flags, length and value.
 */
abstract class SCTPChunk {

    protected int _type;

    public int getType() {
        return _type;
    }

    /**
     * The chunk as sent, padded to a multiple of 4 bytes.
     */
    public abstract byte[] getBytes();

    /**
     * Writes type, flags, length (header and value, without padding) and value, then the padding.
     */
    protected byte[] getBytes(int flags, byte[] value) {
        ByteCollection bytes = new ByteCollection();
        bytes.add((byte)_type);
        // The cast keeps only the low 8 bits of flags.
        bytes.add((byte)flags);
        // The length covers the 4 header bytes and the value, not the padding. A 5-byte value
        // gives length 9 and 12 bytes on the wire.
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4 + value.length));
        bytes.addRange(value);
        SCTPAuxilary.addPadding(bytes);
        return bytes.toArray();
    }

    /**
     * A chunk of a type this endpoint does not know, kept as received (type, flags, length and
     * value, no padding) so that it can be reported back in an Unrecognized Chunk Type cause.
     */
    static class Unrecognized extends SCTPChunk {
        private byte[] _raw;

        Unrecognized(byte[] raw) {
            // Masked so that type codes above 127 read as 128 to 255 rather than as negative
            // numbers.
            _type = raw[0] & 0xFF;
            _raw = raw;
        }

        @Override
        public byte[] getBytes() {
            return _raw;
        }
    }
}
