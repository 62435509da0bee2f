/*
 * Encodes and decodes integers of 8 to 64 bits in 8-bit steps, and blocks of bytes preceded by
 * their length, on three kinds of storage: a ByteCollection that is read at an offset and appended
 * to on write, a byte array that is read and written in place at an offset, and a byte stream
 * handled in sequence. Most reads copy the field's bytes into the low indices of a zero-filled 4-
 * or 8-byte array and pass that to BitAssistant. The 24-, 40-, 48- and 56-bit writes trim a 4- or
 * 8-byte BitAssistant array down to the field width. Offset-based calls report the position just
 * past what they touched through an IntegerHolder, so fields can be read or written back to back;
 * most overloads without a holder wrap the holder version and drop that position. The class keeps
 * no state, and every method is static.
 */
package fm;

public class LittleEndianBuffer
{
	/**
	 * Copies 2 bytes starting at offset into a zero-filled 4-byte array and converts it with
	 * BitAssistant.toInteger. Nothing records the position, so the caller must advance by 2 itself
	 * or use readBuffer16 with a holder.
	 */
	public static int fromBuffer16(ByteCollection buffer, int offset)
	{
		return(BitAssistant.toInteger(LittleEndianBuffer.getValue32FromBuffer(buffer, offset, 2), 0));
	}

	/**
	 * For example, at offset 4 the bytes at 4, 5 and 6 land in indices 0 to 2 of a 4-byte array,
	 * and index 3 stays zero before the conversion.
	 */
	public static int fromBuffer24(ByteCollection buffer, int offset)
	{
		return(BitAssistant.toInteger(LittleEndianBuffer.getValue32FromBuffer(buffer, offset, 3),0));
	}

	/**
	 * A 32-bit field is padded into an 8-byte array and converted with toLong, so indices 4 to 7
	 * are zero and the result comes back as a long.
	 */
	public static long fromBuffer32(ByteCollection buffer, int offset)
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromBuffer(buffer, offset, 4),0));
	}

	/**
	 * The 40-, 48- and 56-bit buffer reads differ only in how many of the 8 positions are filled:
	 * 5, 6 or 7, with the rest left zero.
	 */
	public static long fromBuffer40(ByteCollection buffer, int offset)
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromBuffer(buffer, offset, 5),0));
	}

	public static long fromBuffer48(ByteCollection buffer, int offset)
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromBuffer(buffer, offset, 6),0));
	}

	public static long fromBuffer56(ByteCollection buffer, int offset)
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromBuffer(buffer, offset, 7),0));
	}

	/**
	 * All 8 positions come from the buffer, so the padded copy adds no zero bytes here.
	 */
	public static long fromBuffer64(ByteCollection buffer, int offset)
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromBuffer(buffer, offset, 8),0));
	}

	/**
	 * Reads a single element directly, with no padded copy and no BitAssistant conversion.
	 */
	public static int fromBuffer8(ByteCollection buffer, int offset)
	{
		return(buffer.get(offset));
	}

	/**
	 * Passes the array and offset straight to BitAssistant without the padded copy; fromData32 and
	 * fromData64 do the same.
	 */
	public static int fromData16(byte[] data, int offset)
	{
		return(BitAssistant.toIntegerFromShort(data, offset));
	}

	/**
	 * Goes through getValueFromData, so an offset within 3 bytes of the array's end throws
	 * ArrayIndexOutOfBoundsException during the copy.
	 */
	public static int fromData24(byte[] data, int offset)
	{
		return(BitAssistant.toInteger(LittleEndianBuffer.getValue32FromData(data, offset, 3),0));
	}

	public static long fromData32(byte[] data, int offset)
	{
		return(BitAssistant.toLongFromInteger(data, offset));
	}

	/**
	 * The 40-, 48- and 56-bit array reads copy 5, 6 or 7 bytes into a zero-filled 8-byte array
	 * before toLong, in the same way as the buffer reads.
	 */
	public static long fromData40(byte[] data, int offset)
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromData(data, offset, 5),0));
	}

	public static long fromData48(byte[] data, int offset)
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromData(data, offset, 6),0));
	}

	public static long fromData56(byte[] data, int offset)
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromData(data, offset, 7),0));
	}

	public static long fromData64(byte[] data, int offset)
	{
		return(BitAssistant.toLong(data, offset));
	}

	public static int fromData8(byte[] data, int offset)
	{
		// Java bytes are signed, so the value is masked and a stored 0xFF comes back as 255, not
		// -1. readDataOpaque8 uses this value as its length.
		return(data[offset] & 0xFF);
	}

	/**
	 * Takes exactly 2 bytes from the stream's current position and throws if the read returns
	 * fewer. The other widths take 3 to 8 bytes the same way.
	 */
	public static int fromStream16(ByteInputStream stream) throws Exception
	{
		return(BitAssistant.toInteger(LittleEndianBuffer.getValue32FromStream(stream, 2),0));
	}

	public static int fromStream24(ByteInputStream stream) throws Exception
	{
		return(BitAssistant.toInteger(LittleEndianBuffer.getValue32FromStream(stream, 3),0));
	}

	public static long fromStream32(ByteInputStream stream) throws Exception
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromStream(stream, 4),0));
	}

	public static long fromStream40(ByteInputStream stream) throws Exception
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromStream(stream, 5),0));
	}

	public static long fromStream48(ByteInputStream stream) throws Exception
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromStream(stream, 6),0));
	}

	public static long fromStream56(ByteInputStream stream) throws Exception
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromStream(stream, 7),0));
	}

	public static long fromStream64(ByteInputStream stream) throws Exception
	{
		return(BitAssistant.toLong(LittleEndianBuffer.getValue64FromStream(stream, 8),0));
	}

	/**
	 * Returns the result of stream.read() unchanged, with no padded copy and no count check.
	 * readStreamOpaque8 treats a negative result as the absence of data.
	 */
	public static int fromStream8(ByteInputStream stream)
	{
		return(stream.read());
	}

	/**
	 * Selects a 4-byte target for getValueFromBuffer. The 64 variants below select 8, and the Data
	 * and Stream pairs make the same choice for their sources.
	 */
	private static byte[] getValue32FromBuffer(ByteCollection buffer, int offset, int count)
	{
		return(LittleEndianBuffer.getValueFromBuffer(buffer, 4, offset, count));
	}

	private static byte[] getValue32FromData(byte[] data, int offset, int count)
	{
		return(LittleEndianBuffer.getValueFromData(data, 4, offset, count));
	}

	private static byte[] getValue32FromStream(ByteInputStream stream, int count) throws Exception
	{
		return(LittleEndianBuffer.getValueFromStream(stream, 4, count));
	}

	private static byte[] getValue64FromBuffer(ByteCollection buffer, int offset, int count)
	{
		return(LittleEndianBuffer.getValueFromBuffer(buffer, 8, offset, count));
	}

	private static byte[] getValue64FromData(byte[] data, int offset, int count)
	{
		return(LittleEndianBuffer.getValueFromData(data, 8, offset, count));
	}

	private static byte[] getValue64FromStream(ByteInputStream stream, int count) throws Exception
	{
		return(LittleEndianBuffer.getValueFromStream(stream, 8, count));
	}

	/**
	 * length is the size of the array handed to BitAssistant, and count is how many source bytes
	 * are copied into it. count must not exceed length, or the copy loop writes past the array's
	 * end and throws.
	 */
	private static byte[] getValueFromBuffer(ByteCollection buffer, int length, int offset, int count)
	{
		byte[] bytes = new byte[length];

		int i;
		for(i = 0; i < length; i++)
		{
			bytes[i] = 0;
		}

		// Source bytes go to indices 0 to count-1 in their stored order. For example, count 3 with
		// length 4 fills bytes[0..2], and bytes[3] keeps the zero from the loop above.
		for(i = 0; i < count; i++)
		{
			bytes[i] = buffer.get(offset + i);
		}

		return(bytes);
	}

	/**
	 * Same layout as getValueFromBuffer. data[offset + i] throws ArrayIndexOutOfBoundsException
	 * when offset is negative or offset + count exceeds data.length.
	 */
	private static byte[] getValueFromData(byte[] data, int length, int offset, int count)
	{
		byte[] buffer = new byte[length];

		int i;
		for(i = 0; i < length; i++)
		{
			buffer[i] = 0;
		}

		for(i = 0; i < count; i++)
		{
			buffer[i] = data[offset + i];
		}

		return(buffer);
	}

	/**
	 * Asks the stream for count bytes with a single read call into the start of the zero-filled
	 * array. The indices from count to length-1 stay zero.
	 */
	private static byte[] getValueFromStream(ByteInputStream stream, int length, int count) throws Exception
	{
		byte[] buffer = new byte[length];
		for(int i = 0; i < length; i++)
		{
			buffer[i] = 0;
		}

		// A read that returns any number other than count is treated as the end of the stream.
		// With count 4 and only 3 bytes returned, the method throws instead of returning a partly
		// filled value.
		if(stream.read(buffer, 0, count) != count)
		{
			throw new Exception("Cannot read value beyond end of stream.");
		}

		return(buffer);
	}

	/**
	 * The holder is set to offset + length before getRange runs, so a caller reading fields in
	 * sequence takes its next offset from the holder.
	 */
	public static byte[] readBuffer(int length, ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+length);
		return(buffer.getRange(offset,length));
	}

	/**
	 * Same range read as the overload above, with no holder and so no reported end position.
	 */
	public static byte[] readBuffer(int length, ByteCollection buffer, int offset)
	{
		return(buffer.getRange(offset,length));
	}

	/**
	 * Convenience form: it wraps a throwaway IntegerHolder and returns only the value, so the
	 * advanced offset is lost. The other holder-less read and write overloads below follow the
	 * same pattern.
	 */
	public static int readBuffer16(ByteCollection buffer, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		int to = LittleEndianBuffer.readBuffer16(buffer, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	/**
	 * The holder gets offset + 2 whatever the buffer holds. For example, reading at 10 leaves 12
	 * in the holder for the next field.
	 */
	public static int readBuffer16(ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+2);
		return(LittleEndianBuffer.fromBuffer16(buffer, offset));
	}

	public static int readBuffer24(ByteCollection buffer, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		int to = LittleEndianBuffer.readBuffer24(buffer, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	/**
	 * The holder advances by 3, the width of the field, for example from 10 to 13.
	 */
	public static int readBuffer24(ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+3);
		return(LittleEndianBuffer.fromBuffer24(buffer, offset));
	}

	/**
	 * The holder advances by 4 while the value comes back as a long from the 8-byte conversion.
	 */
	public static long readBuffer32(ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+4);
		return(LittleEndianBuffer.fromBuffer32(buffer, offset));
	}

	public static long readBuffer32(ByteCollection buffer, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		long to = LittleEndianBuffer.readBuffer32(buffer, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	/**
	 * The 40-, 48-, 56- and 64-bit holder forms advance the holder by 5, 6, 7 and 8 respectively.
	 */
	public static long readBuffer40(ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+5);
		return(LittleEndianBuffer.fromBuffer40(buffer, offset));
	}

	public static long readBuffer40(ByteCollection buffer, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		long to = LittleEndianBuffer.readBuffer40(buffer, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	public static long readBuffer48(ByteCollection buffer, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		long to = LittleEndianBuffer.readBuffer48(buffer, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	public static long readBuffer48(ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+6);
		return(LittleEndianBuffer.fromBuffer48(buffer, offset));
	}

	public static long readBuffer56(ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+7);
		return(LittleEndianBuffer.fromBuffer56(buffer, offset));
	}

	public static long readBuffer56(ByteCollection buffer, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		long to = LittleEndianBuffer.readBuffer56(buffer, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	public static long readBuffer64(ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+8);
		return(LittleEndianBuffer.fromBuffer64(buffer, offset));
	}

	public static long readBuffer64(ByteCollection buffer, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		long to = LittleEndianBuffer.readBuffer64(buffer, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	public static int readBuffer8(ByteCollection buffer, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		int to =  LittleEndianBuffer.readBuffer8(buffer, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	/**
	 * A single-byte field, so the holder advances by exactly 1.
	 */
	public static int readBuffer8(ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+1);
		return(LittleEndianBuffer.fromBuffer8(buffer, offset));
	}

	public static byte[] readBufferOpaque16(ByteCollection buffer, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		byte[] to = LittleEndianBuffer.readBufferOpaque16(buffer, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	/**
	 * Reads a 2-byte length, then that many bytes. For example, at offset 10 with a decoded length
	 * of 5, the holder becomes 12 after the prefix and 17 after the payload, which covers indices
	 * 12 to 16.
	 */
	public static byte[] readBufferOpaque16(ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		int length = LittleEndianBuffer.readBuffer16(buffer, offset, offsetPlus);

		// offsetPlus.getValue() is evaluated as an argument before readBuffer overwrites the
		// holder, so the payload starts right after the prefix.
		byte[] to = LittleEndianBuffer.readBuffer(length, buffer, offsetPlus.getValue(), offsetPlus);
		return(to);
	}

	public static byte[] readBufferOpaque24(ByteCollection buffer, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		byte[] to = LittleEndianBuffer.readBufferOpaque24(buffer, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	/**
	 * The prefix is 3 bytes here, so the payload starts at offset + 3.
	 */
	public static byte[] readBufferOpaque24(ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		int length = LittleEndianBuffer.readBuffer24(buffer, offset, offsetPlus);

		byte[] to = LittleEndianBuffer.readBuffer(length, buffer, offsetPlus.getValue(), offsetPlus);
		return(to);
	}

	/**
	 * The 4-byte length is read as a long and narrowed to int before the range is taken.
	 */
	public static byte[] readBufferOpaque32(ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		long lengthValue = LittleEndianBuffer.readBuffer32(buffer, offset, offsetPlus);
		// The cast keeps the low 32 bits. A stored length of 0x80000000 becomes -2147483648.
		int length = (int)lengthValue;

		byte[] to = LittleEndianBuffer.readBuffer(length, buffer, offsetPlus.getValue(), offsetPlus);
		return(to);
	}

	public static byte[] readBufferOpaque32(ByteCollection buffer, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		byte[] to = LittleEndianBuffer.readBufferOpaque32(buffer, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	/**
	 * The prefix is a single element read through fromBuffer8, and the payload begins at offset +
	 * 1.
	 */
	public static byte[] readBufferOpaque8(ByteCollection buffer, int offset, IntegerHolder offsetPlus)
	{
		int length = LittleEndianBuffer.readBuffer8(buffer, offset, offsetPlus);

		byte[] to = LittleEndianBuffer.readBuffer(length, buffer, offsetPlus.getValue(), offsetPlus);
		return(to);
	}

	public static byte[] readBufferOpaque8(ByteCollection buffer, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		byte[] to = LittleEndianBuffer.readBufferOpaque8(buffer, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	/**
	 * Takes length bytes starting at offset through BitAssistant.subArray, with no position
	 * reported.
	 */
	public static byte[] readData(int length, byte[] data, int offset)
	{
		return(BitAssistant.subArray(data, offset, length));
	}

	/**
	 * Same as the overload above, but the holder receives offset + length before the subarray is
	 * taken.
	 */
	public static byte[] readData(int length, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+length);
		return(BitAssistant.subArray(data, offset, length));
	}

	/**
	 * The array reads mirror the buffer reads: the holder gets offset plus the field width (2
	 * here), and the value comes from the matching fromData method.
	 */
	public static int readData16(byte[] data, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+2);
		return(LittleEndianBuffer.fromData16(data, offset));
	}

	public static int readData16(byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		int to = LittleEndianBuffer.readData16(data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	public static int readData24(byte[] data, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+3);
		return(LittleEndianBuffer.fromData24(data, offset));
	}

	public static int readData24(byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		int to = LittleEndianBuffer.readData24(data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	public static long readData32(byte[] data, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+4);
		return(LittleEndianBuffer.fromData32(data, offset));
	}

	public static long readData32(byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		long to = LittleEndianBuffer.readData32(data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	public static long readData40(byte[] data, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+5);
		return(LittleEndianBuffer.fromData40(data, offset));
	}

	public static long readData40(byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		long to = LittleEndianBuffer.readData40(data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	public static long readData48(byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		long to = LittleEndianBuffer.readData48(data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	public static long readData48(byte[] data, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+6);
		return(LittleEndianBuffer.fromData48(data, offset));
	}
	
	public static long readData56(byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		long to = LittleEndianBuffer.readData56(data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	public static long readData56(byte[] data, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+7);
		return(LittleEndianBuffer.fromData56(data, offset));
	}

	public static long readData64(byte[] data, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+8);
		return(LittleEndianBuffer.fromData64(data, offset));
	}

	public static long readData64(byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		long to = LittleEndianBuffer.readData64(data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	public static int readData8(byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		int to = LittleEndianBuffer.readData8(data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	/**
	 * Because fromData8 masks, the value lies between 0 and 255, and the holder moves forward by
	 * 1.
	 */
	public static int readData8(byte[] data, int offset, IntegerHolder offsetPlus)
	{
		offsetPlus.setValue(offset+1);
		return(LittleEndianBuffer.fromData8(data, offset));
	}

	/**
	 * Chains a 2-byte length read and a payload read through one holder. The array must hold
	 * offset + 2 + length bytes for the payload to fit.
	 */
	public static byte[] readDataOpaque16(byte[] data, int offset, IntegerHolder offsetPlus)
	{
		int length = LittleEndianBuffer.readData16(data, offset, offsetPlus);

		byte[] to = LittleEndianBuffer.readData(length, data, offsetPlus.getValue(), offsetPlus);
		return(to);
	}
	
	public static byte[] readDataOpaque16(byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		byte[] to = LittleEndianBuffer.readDataOpaque16(data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	public static byte[] readDataOpaque24(byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		byte[] to = LittleEndianBuffer.readDataOpaque24(data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	/**
	 * The prefix is 3 bytes, so for example a prefix at 0 that decodes to 4 leaves the holder at
	 * 7.
	 */
	public static byte[] readDataOpaque24(byte[] data, int offset, IntegerHolder offsetPlus)
	{
		int length = LittleEndianBuffer.readData24(data, offset, offsetPlus);

		byte[] to = LittleEndianBuffer.readData(length, data, offsetPlus.getValue(), offsetPlus);
		return(to);
	}
	
	public static byte[] readDataOpaque32(byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		byte[] to = LittleEndianBuffer.readDataOpaque32(data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	/**
	 * The length is narrowed from long to int in the same way as readBufferOpaque32, so stored
	 * lengths of 2^31 or more become negative.
	 */
	public static byte[] readDataOpaque32(byte[] data, int offset, IntegerHolder offsetPlus)
	{
		long lengthValue = LittleEndianBuffer.readData32(data, offset, offsetPlus);
		int length = (int)lengthValue;

		byte[] to = LittleEndianBuffer.readData(length, data, offsetPlus.getValue(), offsetPlus);
		return(to);
	}

	public static byte[] readDataOpaque8(byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		byte[] to = LittleEndianBuffer.readDataOpaque8(data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
		return(to);
	}

	/**
	 * For example, data[offset] = 0x03 yields the 3 bytes at offset+1 to offset+3, and the holder
	 * ends at offset + 4.
	 */
	public static byte[] readDataOpaque8(byte[] data, int offset, IntegerHolder offsetPlus)
	{
		int length = LittleEndianBuffer.readData8(data, offset, offsetPlus);

		byte[] to = LittleEndianBuffer.readData(length, data, offsetPlus.getValue(), offsetPlus);
		return(to);
	}

	/**
	 * A short read is not an error here: the array is trimmed to the count the stream returned.
	 * For example, asking for 10 bytes and getting 4 returns a 4-byte array, so callers must check
	 * its length.
	 */
	public static byte[] readStream(int length, ByteInputStream stream)
	{
		byte[] buffer = new byte[length];

		int count = stream.read(buffer, 0, length);
		if (count != length)
		{
			buffer = BitAssistant.subArray(buffer, 0, count);
		}
		return(buffer);
	}

	/**
	 * Only delegates to fromStream16, so it also throws when fewer than 2 bytes arrive. The wider
	 * readStream methods delegate the same way.
	 */
	public static int readStream16(ByteInputStream stream) throws Exception
	{
		return(LittleEndianBuffer.fromStream16(stream));
	}

	public static int readStream24(ByteInputStream stream) throws Exception
	{
		return(LittleEndianBuffer.fromStream24(stream));
	}

	public static long readStream32(ByteInputStream stream) throws Exception
	{
		return(LittleEndianBuffer.fromStream32(stream));
	}

	public static long readStream40(ByteInputStream stream) throws Exception
	{
		return(LittleEndianBuffer.fromStream40(stream));
	}

	public static long readStream48(ByteInputStream stream) throws Exception
	{
		return(LittleEndianBuffer.fromStream48(stream));
	}

	public static long readStream56(ByteInputStream stream) throws Exception
	{
		return(LittleEndianBuffer.fromStream56(stream));
	}

	public static long readStream64(ByteInputStream stream) throws Exception
	{
		return(LittleEndianBuffer.fromStream64(stream));
	}

	/**
	 * Delegates to fromStream8, so it declares no exception and passes back whatever stream.read()
	 * returns.
	 */
	public static int readStream8(ByteInputStream stream)
	{
		return(LittleEndianBuffer.fromStream8(stream));
	}

	/**
	 * Reads a 2-byte length, then the payload. A negative length returns null without reading
	 * further, and a payload cut short by the stream comes back shorter than the prefix says.
	 */
	public static byte[] readStreamOpaque16(ByteInputStream stream) throws Exception
	{
		int length = LittleEndianBuffer.readStream16(stream);

		if(length < 0)
		{
			return(null);
		}

		return(LittleEndianBuffer.readStream(length, stream));
	}

	/**
	 * Same steps as readStreamOpaque16 with a 3-byte prefix.
	 */
	public static byte[] readStreamOpaque24(ByteInputStream stream) throws Exception
	{
		int length = LittleEndianBuffer.readStream24(stream);

		if(length < 0)
		{
			return(null);
		}
		return(LittleEndianBuffer.readStream(length, stream));
	}

	/**
	 * Narrowing to int makes any stored length from 2^31 up negative, so such a prefix yields null
	 * instead of a read. For example, 0x80000000 becomes -2147483648.
	 */
	public static byte[] readStreamOpaque32(ByteInputStream stream) throws Exception
	{
		int length = (int)LittleEndianBuffer.readStream32(stream);

		if(length < 0)
		{
			return(null);
		}

		return(LittleEndianBuffer.readStream(length, stream));
	}

	/**
	 * Unlike the wider forms, this declares no exception, because fromStream8 does no count check.
	 * A negative result from the stream read yields null.
	 */
	public static byte[] readStreamOpaque8(ByteInputStream stream)
	{
		int length = LittleEndianBuffer.readStream8(stream);

		if(length < 0)
		{
			return(null);
		}

		return(LittleEndianBuffer.readStream(length, stream));
	}

	/**
	 * Delegates the 16-bit encoding to BitAssistant.getShortBytesFromInteger, and writers use the
	 * returned array as is.
	 */
	public static byte[] toBytes16(int value)
	{
		return(BitAssistant.getShortBytesFromInteger(value));
	}

	public static byte[] toBytes24(int value)
	{
		// Keeps the first 3 bytes of the array getIntegerBytes returns as the 24-bit encoding.
		return(BitAssistant.subArray(BitAssistant.getIntegerBytes(value), 0, 3));
	}

	/**
	 * Takes a long so that a 32-bit field can be passed in a 64-bit type, and lets BitAssistant
	 * produce the 4-byte form.
	 */
	public static byte[] toBytes32(long value)
	{
		return(BitAssistant.getIntegerBytesFromLong(value));
	}

	public static byte[] toBytes40(long value)
	{
		byte[] longBytes = BitAssistant.getLongBytes(value);
		// Keeps the first 5 bytes of getLongBytes' result. toBytes48 keeps 6 and toBytes56 keeps
		// 7, so each keeps width/8 bytes of the 8.
		return(BitAssistant.subArray(longBytes, 0, 5));
	}

	public static byte[] toBytes48(long value)
	{
		byte[] longBytes = BitAssistant.getLongBytes(value);
		return(BitAssistant.subArray(longBytes, 0, 6));
	}

	public static byte[] toBytes56(long value)
	{
		byte[] longBytes = BitAssistant.getLongBytes(value);
		return(BitAssistant.subArray(longBytes, 0, 7));
	}

	/**
	 * Returns BitAssistant's full 8-byte array with no trimming.
	 */
	public static byte[] toBytes64(long value)
	{
		return(BitAssistant.getLongBytes(value));
	}

	/**
	 * The cast keeps only the low 8 bits of value. For example, 0x1FF encodes as 0xFF and 256
	 * encodes as 0x00.
	 */
	public static byte[] toBytes8(int value)
	{
		byte[] bytes = {(byte)value};
		return(bytes);
	}

	/**
	 * Appends to the end of the collection, so buffer writes take no offset and report no
	 * position.
	 */
	public static void writeBuffer(byte[] value, ByteCollection buffer)
	{
		buffer.addRange(value);
	}

	/**
	 * Each fixed-width buffer write encodes with the matching toBytes method and appends the
	 * result.
	 */
	public static void writeBuffer16(int value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer(LittleEndianBuffer.toBytes16(value), buffer);
	}

	public static void writeBuffer24(int value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer(LittleEndianBuffer.toBytes24(value), buffer);
	}

	public static void writeBuffer32(long value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer(LittleEndianBuffer.toBytes32(value), buffer);
	}

	public static void writeBuffer40(long value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer(LittleEndianBuffer.toBytes40(value), buffer);
	}

	public static void writeBuffer48(long value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer(LittleEndianBuffer.toBytes48(value), buffer);
	}

	public static void writeBuffer56(long value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer(LittleEndianBuffer.toBytes56(value), buffer);
	}

	public static void writeBuffer64(long value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer(LittleEndianBuffer.toBytes64(value), buffer);
	}

	public static void writeBuffer8(int value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer(LittleEndianBuffer.toBytes8(value), buffer);
	}

	/**
	 * The length goes in before the bytes, which is the order readBufferOpaque16 expects. The
	 * prefix is ArrayExtensions.getLength(value), not a count supplied by the caller.
	 */
	public static void writeBufferOpaque16(byte[] value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer16(ArrayExtensions.getLength(value), buffer);
		LittleEndianBuffer.writeBuffer(value, buffer);
	}

	public static void writeBufferOpaque24(byte[] value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer24(ArrayExtensions.getLength(value), buffer);
		LittleEndianBuffer.writeBuffer(value, buffer);
	}

	/**
	 * The int length is widened to long to fit writeBuffer32's parameter. The 40- to 64-bit forms
	 * widen it the same way.
	 */
	public static void writeBufferOpaque32(byte[] value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer32(ArrayExtensions.getLength(value), buffer);
		LittleEndianBuffer.writeBuffer(value, buffer);
	}

	public static void writeBufferOpaque40(byte[] value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer40(ArrayExtensions.getLength(value), buffer);
		LittleEndianBuffer.writeBuffer(value, buffer);
	}

	public static void writeBufferOpaque48(byte[] value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer48(ArrayExtensions.getLength(value), buffer);
		LittleEndianBuffer.writeBuffer(value, buffer);
	}

	public static void writeBufferOpaque56(byte[] value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer56(ArrayExtensions.getLength(value), buffer);
		LittleEndianBuffer.writeBuffer(value, buffer);
	}

	public static void writeBufferOpaque64(byte[] value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer64(ArrayExtensions.getLength(value), buffer);
		LittleEndianBuffer.writeBuffer(value, buffer);
	}

	/**
	 * The prefix passes through toBytes8, so only the low 8 bits of the length are kept. A
	 * 300-byte value gets a prefix of 44 while all 300 bytes are still appended.
	 */
	public static void writeBufferOpaque8(byte[] value, ByteCollection buffer)
	{
		LittleEndianBuffer.writeBuffer8(ArrayExtensions.getLength(value), buffer);
		LittleEndianBuffer.writeBuffer(value, buffer);
	}

	/**
	 * Copies the whole value into data at offset and drops the end position.
	 */
	public static void writeData(byte[] value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeData(value, data, offset, offsetHolder);
		offsetPlus=offsetHolder.getValue();
	}

	/**
	 * Copies valueLength bytes from value[valueIndex] into data starting at offset, then sets the
	 * holder to offset + valueLength. data is written in place, so it must already have room. For
	 * example, a 4-byte copy at 6 leaves the holder at 10.
	 */
	public static void writeData(byte[] value, int valueIndex, int valueLength, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		BitAssistant.copy(value,valueIndex,data,offset,valueLength);
		offsetPlus.setValue(offset+valueLength);
	}

	/**
	 * Uses the whole array, from index 0 for its full length, as the source.
	 */
	public static void writeData(byte[] value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData(value, 0, ArrayExtensions.getLength(value), data, offset, offsetPlus);
	}

	public static void writeData(byte[] value, int valueIndex, int valueLength, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeData(value, valueIndex, valueLength, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}

	/**
	 * The holder advances by the length of the array toBytes16 returns, because writeData measures
	 * the array it is given.
	 */
	public static void writeData16(int value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData(LittleEndianBuffer.toBytes16(value), data, offset, offsetPlus);
	}

	public static void writeData16(int value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeData16(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}

	public static void writeData24(int value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeData24(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}
	
	public static void writeData24(int value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData(LittleEndianBuffer.toBytes24(value), data, offset, offsetPlus);
	}

	public static void writeData32(long value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData(LittleEndianBuffer.toBytes32(value), data, offset, offsetPlus);
	}

	public static void writeData32(long value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeData32(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}
	
	public static void writeData40(long value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeData40(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}
	
	public static void writeData40(long value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData(LittleEndianBuffer.toBytes40(value), data, offset, offsetPlus);
	}

	
	public static void writeData48(long value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData(LittleEndianBuffer.toBytes48(value), data, offset, offsetPlus);
	}
	
	public static void writeData48(long value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeData48(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}
	
	public static void writeData56(long value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData(LittleEndianBuffer.toBytes56(value), data, offset, offsetPlus);
	}

	public static void writeData56(long value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeData56(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}
	
	public static void writeData64(long value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeData64(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}
	public static void writeData64(long value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData(LittleEndianBuffer.toBytes64(value), data, offset, offsetPlus);
	}

	public static void writeData8(int value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeData8(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}
	
	/**
	 * toBytes8 returns one element, so this writes data[offset] and leaves the holder at offset +
	 * 1.
	 */
	public static void writeData8(int value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData(LittleEndianBuffer.toBytes8(value), data, offset, offsetPlus);
	}

	public static void writeDataOpaque16(byte[] value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeDataOpaque16(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}
	
	/**
	 * The prefix is written first, and offsetPlus.getValue() is read only after that, so the
	 * payload lands directly after the prefix.
	 */
	public static void writeDataOpaque16(byte[] value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData16(ArrayExtensions.getLength(value), data, offset, offsetPlus);
		LittleEndianBuffer.writeData(value, data, offsetPlus.getValue(), offsetPlus);
	}

	/**
	 * The prefix here goes through toBytes24, and the payload starts wherever that prefix write
	 * leaves the holder.
	 */
	public static void writeDataOpaque24(byte[] value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData24(ArrayExtensions.getLength(value), data, offset, offsetPlus);
		LittleEndianBuffer.writeData(value, data, offsetPlus.getValue(), offsetPlus);
	}
	
	public static void writeDataOpaque24(byte[] value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeDataOpaque24(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}

	/**
	 * The length is widened from int to long before the 4-byte prefix is encoded. The 40-, 48-,
	 * 56- and 64-bit forms do the same with wider prefixes.
	 */
	public static void writeDataOpaque32(byte[] value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData32(ArrayExtensions.getLength(value), data, offset, offsetPlus);
		LittleEndianBuffer.writeData(value, data, offsetPlus.getValue(), offsetPlus);
	}

	public static void writeDataOpaque32(byte[] value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeDataOpaque32(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}

	public static void writeDataOpaque40(byte[] value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData40(ArrayExtensions.getLength(value), data, offset, offsetPlus);
		LittleEndianBuffer.writeData(value, data, offsetPlus.getValue(), offsetPlus);
	}
	
	public static void writeDataOpaque40(byte[] value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeDataOpaque40(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}

	public static void writeDataOpaque48(byte[] value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData48(ArrayExtensions.getLength(value), data, offset, offsetPlus);
		LittleEndianBuffer.writeData(value, data, offsetPlus.getValue(), offsetPlus);
	}
	
	public static void writeDataOpaque48(byte[] value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeDataOpaque48(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}

	public static void writeDataOpaque56(byte[] value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData56(ArrayExtensions.getLength(value), data, offset, offsetPlus);
		LittleEndianBuffer.writeData(value, data, offsetPlus.getValue(), offsetPlus);
	}
	
	public static void writeDataOpaque56(byte[] value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeDataOpaque56(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}
	
	public static void writeDataOpaque64(byte[] value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeDataOpaque64(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}
	
	public static void writeDataOpaque64(byte[] value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData64(ArrayExtensions.getLength(value), data, offset, offsetPlus);
		LittleEndianBuffer.writeData(value, data, offsetPlus.getValue(), offsetPlus);
	}

	/**
	 * For example, a 3-byte value written at 0 puts the length 3 in data[0] and the payload at
	 * indices 1 to 3, and leaves the holder at 4. Only the low 8 bits of the length survive in the
	 * prefix.
	 */
	public static void writeDataOpaque8(byte[] value, byte[] data, int offset, IntegerHolder offsetPlus)
	{
		LittleEndianBuffer.writeData8(ArrayExtensions.getLength(value), data, offset, offsetPlus);
		LittleEndianBuffer.writeData(value, data, offsetPlus.getValue(), offsetPlus);
	}
	
	public static void writeDataOpaque8(byte[] value, byte[] data, int offset)
	{
		int offsetPlus = 0;
		IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
		LittleEndianBuffer.writeDataOpaque8(value, data, offset, offsetHolder);
		offsetPlus = offsetHolder.getValue();
	}
	
	/**
	 * Hands the whole array to stream.writeBuffer with no length prefix.
	 */
	public static void writeStream(byte[] value, ByteOutputStream stream)
	{
		stream.writeBuffer(value);
	}

	/**
	 * Each fixed-width stream write encodes with the matching toBytes method and writes the result
	 * in one call.
	 */
	public static void writeStream16(int value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream(LittleEndianBuffer.toBytes16(value), stream);
	}

	public static void writeStream24(int value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream(LittleEndianBuffer.toBytes24(value), stream);
	}

	public static void writeStream32(long value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream(LittleEndianBuffer.toBytes32(value), stream);
	}

	public static void writeStream40(long value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream(LittleEndianBuffer.toBytes40(value), stream);
	}

	public static void writeStream48(long value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream(LittleEndianBuffer.toBytes48(value), stream);
	}

	public static void writeStream56(long value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream(LittleEndianBuffer.toBytes56(value), stream);
	}

	public static void writeStream64(long value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream(LittleEndianBuffer.toBytes64(value), stream);
	}

	public static void writeStream8(int value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream(LittleEndianBuffer.toBytes8(value), stream);
	}

	/**
	 * The length is written before the payload, which is the order readStreamOpaque16 reads them
	 * back.
	 */
	public static void writeStreamOpaque16(byte[] value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream16(ArrayExtensions.getLength(value), stream);
		LittleEndianBuffer.writeStream(value, stream);
	}

	public static void writeStreamOpaque24(byte[] value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream24(ArrayExtensions.getLength(value), stream);
		LittleEndianBuffer.writeStream(value, stream);
	}

	/**
	 * The int length is widened to long for writeStream32; the wider stream forms widen it the
	 * same way.
	 */
	public static void writeStreamOpaque32(byte[] value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream32(ArrayExtensions.getLength(value), stream);
		LittleEndianBuffer.writeStream(value, stream);
	}

	public static void writeStreamOpaque40(byte[] value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream40(ArrayExtensions.getLength(value), stream);
		LittleEndianBuffer.writeStream(value, stream);
	}

	public static void writeStreamOpaque48(byte[] value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream48(ArrayExtensions.getLength(value), stream);
		LittleEndianBuffer.writeStream(value, stream);
	}

	public static void writeStreamOpaque56(byte[] value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream56(ArrayExtensions.getLength(value), stream);
		LittleEndianBuffer.writeStream(value, stream);
	}

	public static void writeStreamOpaque64(byte[] value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream64(ArrayExtensions.getLength(value), stream);
		LittleEndianBuffer.writeStream(value, stream);
	}

	/**
	 * The 1-byte prefix keeps only the low 8 bits of the length, as writeBufferOpaque8 does, so
	 * payloads over 255 bytes get a prefix that does not match their size.
	 */
	public static void writeStreamOpaque8(byte[] value, ByteOutputStream stream)
	{
		LittleEndianBuffer.writeStream8(ArrayExtensions.getLength(value), stream);
		LittleEndianBuffer.writeStream(value, stream);
	}
}
