package fm.icelink;

import fm.BitAssistant;
import fm.IntegerHolder;

/**
 * A parameter kept as its type and raw value; used for parameters this endpoint does not
 * recognize, which it copies back to the sender.
 */
class SCTPGenericChunkParameter extends SCTPTLVParameter {

    private byte[] _value;

    public SCTPGenericChunkParameter(int type, byte[] value) {
        _chunkParameterType = type;
        _value = value;
    }

    @Override
    public byte[] getBytes() {
        return getBytes(_value);
    }

    public static SCTPGenericChunkParameter parseBytes(byte[] value, IntegerHolder offsetPlus) {
        // value holds the whole parameter, starting at its type field. The length counts the 4
        // header bytes, so a length of 8 gives 4 value bytes.
        int length = BitAssistant.toIntegerFromShortNetwork(value, 2);
        // Reports the unpadded length.
        offsetPlus.setValue(length);
        return new SCTPGenericChunkParameter(BitAssistant.toIntegerFromShortNetwork(value, 0), BitAssistant.subArray(value, 4, length - 4));
    }
}
