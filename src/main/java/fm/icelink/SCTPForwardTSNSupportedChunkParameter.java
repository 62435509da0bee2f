/*
 * Builds and reads a 4-byte chunk parameter of type 49152 that has no value field. The serialized
 * form is only the type and a length of 4, each written as 16 bits in network byte order.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;
import fm.Log;

/**
 * The SCTPForwardTSNSupportedChunkParameter signals support for the Forward TSN chunk.
 */
class SCTPForwardTSNSupportedChunkParameter extends SCTPTLVParameter
{
    private int __length = 4;

    public SCTPForwardTSNSupportedChunkParameter()
    {
        _chunkParameterType = 49152;
    }

    /**
     * @param chunk The chunk.
     */
    public static byte[] getBytes(SCTPForwardTSNSupportedChunkParameter chunk)
    {
        ByteCollection bytes = new ByteCollection();
     
        // Parameter Type (16 bits)
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(49152));

        // Length (16 bits)
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(chunk.__length));

        return bytes.toArray();
    }

    @Override
    public byte[] getBytes()
    {
        return getBytes(this);
    }

    public static SCTPForwardTSNSupportedChunkParameter parseBytes(byte[] value, IntegerHolder offsetPlus)
    {
        try
        {
            // Parsing reads none of the input bytes; it only reports the fixed 4-byte size so the
            // caller can advance its offset.
            offsetPlus.setValue(4);
            return new SCTPForwardTSNSupportedChunkParameter();
        }
        catch (Exception ex)
        {
            // On failure, zero bytes are reported as consumed and null is returned.
            offsetPlus.setValue(0);
            Log.debug("Could not read SCTPForwardTSNSupportedChunkParameter.");
            return null;
        }
    }
}
