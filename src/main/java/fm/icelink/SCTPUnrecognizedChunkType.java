/*
 * Wraps a received chunk as an error cause and reads one back; the value is the cause header
 * followed by the chunk bytes.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

/**
 * Unrecognized Chunk Type (RFC 4960 3.3.10.6, cause 6): carries the chunk this endpoint did not
 * recognize, whole as received.
 */
class SCTPUnrecognizedChunkType extends SCTPErrorCause {

    private SCTPChunk _unrecognizedChunk;

    public SCTPUnrecognizedChunkType(SCTPChunk unrecognizedChunk) {
        _causeCode = SCTPErrorCauseCode._unrecognizedChunkType;
        _unrecognizedChunk = unrecognizedChunk;
    }

    @Override
    public byte[] getBytes() {
        byte[] chunk = _unrecognizedChunk.getBytes();
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_causeCode));
        // The length counts the cause header and the chunk but not the padding after it, so a
        // 6-byte chunk gives length 10, padded to 12 bytes.
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4 + chunk.length));
        bytes.addRange(chunk);
        SCTPAuxilary.addPadding(bytes);
        return bytes.toArray();
    }

    public static SCTPUnrecognizedChunkType parseBytes(byte[] value, IntegerHolder offsetPlus) throws Exception {
        // Eight bytes hold the cause header plus a chunk header. Everything from offset 4 onward
        // becomes the chunk, and the whole value is reported as consumed.
        if (value.length < 8) {
            throw new Exception("SCTP: Unrecognized Chunk Type cause too short.");
        }
        offsetPlus.setValue(value.length);
        return new SCTPUnrecognizedChunkType(new SCTPChunk.Unrecognized(BitAssistant.subArray(value, 4)));
    }
}
