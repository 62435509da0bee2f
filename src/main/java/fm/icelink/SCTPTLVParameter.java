package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A type-length-value parameter of an INIT or INIT ACK chunk (RFC 4960 3.2.1). Subclasses set
 * the type and serialize themselves; their static parseBytes reads from a buffer that starts at
 * the parameter's type field and reports the unpadded length, leaving the padding to the caller.
 */
abstract class SCTPTLVParameter {

    protected int _chunkParameterType;

    /**
     * The parameter as sent, padded to a multiple of 4 bytes.
     */
    public abstract byte[] getBytes();

    /**
     * Writes type, length (4 + value, without padding), value and padding.
     */
    protected byte[] getBytes(byte[] value) {
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_chunkParameterType));
        // The length field leaves out padding: a 5-byte value writes 9, then 3 padding bytes bring
        // the parameter to 12.
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4 + value.length));
        bytes.addRange(value);
        SCTPAuxilary.addPadding(bytes);
        return bytes.toArray();
    }
}
