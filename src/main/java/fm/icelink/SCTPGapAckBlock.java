/*
 * Represents one gap ack block as a pair of 16-bit values, start and end, and converts it to and
 * from its 4-byte network-order wire form. getBytes writes start then end, and parseBytes reads
 * them back from a given start index and reports how many bytes it consumed.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

class SCTPGapAckBlock
{

    // private properties

    private int _gapAckBlockEnd;
    private int _gapAckBlockStart;

    // public functions

    public byte[] getBytes() {
        return getBytes(this);
    }

    public static byte[] getBytes(SCTPGapAckBlock chunk)
    {

        ByteCollection bytes = new ByteCollection();

        // Gap Ack Block Start (16 bits)
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(chunk.getGapAckBlockStart()));

        // Gap Ack Block End (16 bits)
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(chunk.getGapAckBlockEnd()));

        return bytes.toArray();

    }

    public int getGapAckBlockEnd()
    {
        return _gapAckBlockEnd;
    }

    public int getGapAckBlockStart()
    {
        return _gapAckBlockStart;
    }

    public static SCTPGapAckBlock parseBytes(byte[] value, int startIndex, IntegerHolder offsetPlus)
    {
        try
        {
            // Copies everything from startIndex to the end of value so the fields can be read at
            // offsets 0 and 2; a startIndex past the end makes the array size negative, which
            // throws and lands in the catch.
            byte[] gapAckBlockBytes = new byte[ArrayExtensions.getLength(value) - startIndex];
            BitAssistant.copy( value, startIndex, gapAckBlockBytes, 0, ArrayExtensions.getLength(gapAckBlockBytes));

            // Gap Ack Block Start (16 bits)
            int gapAckBlockStart = BitAssistant.toIntegerFromShortNetwork(gapAckBlockBytes, 0);

            // Gap Ack Block End (16 bits)
            int gapAckBlockEnd = BitAssistant.toIntegerFromShortNetwork(gapAckBlockBytes, 2);

            offsetPlus.setValue(4);

            return new SCTPGapAckBlock(gapAckBlockStart, gapAckBlockEnd);
        }
        catch (Exception ex)
        {
            // Any failure while reading reports zero bytes consumed and returns null instead of
            // throwing.
            offsetPlus.setValue(0);
            return null;
        }
    }

    public SCTPGapAckBlock(int gapAckBlockStart, int gapAckBlockEnd)
    {
        setGapAckBlockStart(gapAckBlockStart);
        setGapAckBlockEnd(gapAckBlockEnd);
    }

    public void setGapAckBlockEnd(int value)
    {
        _gapAckBlockEnd = value;
    }

    public void setGapAckBlockStart(int value)
    {
        _gapAckBlockStart = value;
    }

}
