/*
 * Serializes and parses a chunk parameter of type 11 whose value is a host name encoded as UTF-8.
 * The length field counts the 4-byte header plus the encoded name, and padding is appended after
 * the name without being counted in that length.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;
import fm.Encoding;
import fm.IntegerHolder;
import fm.Log;

/**
 * The SCTPHostNameAddressChunkParameter carries a host name address.
 */
class SCTPHostNameAddressChunkParameter extends SCTPTLVParameter
{

    // private properties

    private String _hostName;

    // public functions

    public SCTPHostNameAddressChunkParameter(String hostName)
    {
        _chunkParameterType = 11;
        setHostName(hostName);
    }

    @Override
    public byte[] getBytes()
    {
        return getBytes(this);
    }

    public static byte[] getBytes(SCTPHostNameAddressChunkParameter chunk)
    {
        ByteCollection bytes = new ByteCollection();
     
        // Parameter Type (16 bits)
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(11));

        // The length uses the UTF-8 byte count rather than the character count, so a name with
        // multibyte characters gets a larger field; for "ab" the length is 4 + 2 = 6.
        byte[] hostName = Encoding.getUTF8().getBytes(chunk.getHostName());

        // Length (16 bits)
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4 + ArrayExtensions.getLength(hostName)));

        // Host Name
        bytes.addRange(hostName);

        SCTPAuxilary.addPadding(bytes);

        return bytes.toArray();
    }

    public String getHostName()
    {
        return _hostName;
    }

    public static SCTPHostNameAddressChunkParameter parseBytes(byte[] value, IntegerHolder offsetPlus)
    {
        try
        {
            // value must begin at this parameter's type field; the length read at offset 2 sets
            // both the number of bytes reported as consumed and where the name ends, so any
            // padding after it is not included in offsetPlus.
            int length = BitAssistant.toIntegerFromShortNetwork(value, 2);
            offsetPlus.setValue(length);
            return new SCTPHostNameAddressChunkParameter(Encoding.getUTF8().getString(value, 4, length - 4)); // skip the type and length
        }
        catch (Exception ex)
        {
            Log.debug("Could not read SCTPHostNameAddressChunkParameter.");
            offsetPlus.setValue(0);
            return null;
        }
    }

    public void setHostName(String value) {
        _hostName = value;
    }

}
