package fm;

import java.io.ByteArrayOutputStream;

/**  A helper class that helps with reading/writing values in network
  *   byte order from byte arrays in buffer, data and stream form.
  */
public class NetworkBuffer {

    /**  Converts raw network bytes to a 32 bit integer value.
      *  @param buffer The buffer to read from.
      *  @param offset The offset inside the buffer.
      *  @return Returns a 32 bit integer value extracted from the buffer.
    */
    static public int fromBuffer16(ByteCollection buffer, int offset) {
        // The two bytes are padded to four with zero high bytes, so the result runs from 0 to
        // 65535.
        return BitAssistant.toIntegerNetwork(getValue32FromBuffer(buffer, offset, 2), 0);
    }

    /**  Converts raw network bytes to a 32 bit integer value.
      *  @param buffer The buffer to read from.
      *  @param offset The offset inside the buffer.
      *  @return Returns a 32 bit integer value extracted from the buffer.
    */
    static public int fromBuffer24(ByteCollection buffer, int offset) {
        // Three bytes padded to four. Bytes 12 34 56 give 0x123456, which is 1193046.
        return BitAssistant.toIntegerNetwork(getValue32FromBuffer(buffer, offset, 3), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param buffer The buffer to read from.
      *  @param offset The offset inside the buffer.
      *  @return Returns a 64 bit long value extracted from the buffer.
    */
    static public long fromBuffer32(ByteCollection buffer, int offset) {
        // Widened to 8 bytes, so the full unsigned 32-bit range fits in the returned long.
        return BitAssistant.toLongNetwork(getValue64FromBuffer(buffer, offset, 4), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param buffer The buffer to read from.
      *  @param offset The offset inside the buffer.
      *  @return Returns a 64 bit long value extracted from the buffer.
    */
    static public long fromBuffer40(ByteCollection buffer, int offset) {
        return BitAssistant.toLongNetwork(getValue64FromBuffer(buffer, offset, 5), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param buffer The buffer to read from.
      *  @param offset The offset inside the buffer.
      *  @return Returns a 64 bit long value extracted from the buffer.
    */
    static public long fromBuffer48(ByteCollection buffer, int offset) {
        return BitAssistant.toLongNetwork(getValue64FromBuffer(buffer, offset, 6), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param buffer The buffer to read from.
      *  @param offset The offset inside the buffer.
      *  @return Returns a 64 bit long value extracted from the buffer.
    */
    static public long fromBuffer56(ByteCollection buffer, int offset) {
        return BitAssistant.toLongNetwork(getValue64FromBuffer(buffer, offset, 7), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param buffer The buffer to read from.
      *  @param offset The offset inside the buffer.
      *  @return Returns a 64 bit long value extracted from the buffer.
    */
    static public long fromBuffer64(ByteCollection buffer, int offset) {
        // All 8 bytes fill the long, so unlike the narrower reads, a value with the high bit set
        // comes back negative.
        return BitAssistant.toLongNetwork(getValue64FromBuffer(buffer, offset, 8), 0);
    }

    /**  Converts raw network bytes to a 32 bit integer value.
      *  @param buffer The buffer to read from.
      *  @param offset The offset inside the buffer.
      *  @return Returns a 32 bit integer value extracted from the buffer.
    */
    static public int fromBuffer8(ByteCollection buffer, int offset) {
        // The mask keeps the byte unsigned, so 0xFF gives 255 rather than -1.
        return buffer.get(offset) & 0xFF;
    }

    /**  Converts raw network bytes to a 32 bit integer value.
      *  @param data The data to read from.
      *  @param offset The offset inside the data.
      *  @return Returns a 32 bit integer value extracted from the data.
    */
    static public int fromData16(byte[] data, int offset) {
        // BitAssistant does the two-byte conversion directly here, without the padding used in the
        // buffer form.
        return BitAssistant.toIntegerFromShortNetwork(data, offset);
    }

    /**  Converts raw network bytes to a 32 bit integer value.
      *  @param data The data to read from.
      *  @param offset The offset inside the data.
      *  @return Returns a 32 bit integer value extracted from the data.
    */
    static public int fromData24(byte[] data, int offset) {
        // Only the 24-bit reads of an array go through the padding helper. The 16- and 32-bit
        // forms call dedicated BitAssistant conversions instead.
        return BitAssistant.toIntegerNetwork(getValue32FromData(data, offset, 3), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param data The data to read from.
      *  @param offset The offset inside the data.
      *  @return Returns a 64 bit long value extracted from the data.
    */
    static public long fromData32(byte[] data, int offset) {
        // The result comes back as a long, so the whole 32-bit unsigned range fits.
        return BitAssistant.toLongFromIntegerNetwork(data, offset);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param data The data to read from.
      *  @param offset The offset inside the data.
      *  @return Returns a 64 bit long value extracted from the data.
    */
    static public long fromData40(byte[] data, int offset) {
        return BitAssistant.toLongNetwork(getValue64FromData(data, offset, 5), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param data The data to read from.
      *  @param offset The offset inside the data.
      *  @return Returns a 64 bit long value extracted from the data.
    */
    static public long fromData48(byte[] data, int offset) {
        return BitAssistant.toLongNetwork(getValue64FromData(data, offset, 6), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param data The data to read from.
      *  @param offset The offset inside the data.
      *  @return Returns a 64 bit long value extracted from the data.
    */
    static public long fromData56(byte[] data, int offset) {
        return BitAssistant.toLongNetwork(getValue64FromData(data, offset, 7), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param data The data to read from.
      *  @param offset The offset inside the data.
      *  @return Returns a 64 bit long value extracted from the data.
    */
    static public long fromData64(byte[] data, int offset) {
        // All 8 bytes go to a signed long, so a high bit of 1 gives a negative value.
        return BitAssistant.toLongNetwork(data, offset);
    }

    /**  Converts raw network bytes to a 32 bit integer value.
      *  @param data The data to read from.
      *  @param offset The offset inside the data.
      *  @return Returns a 32 bit integer value extracted from the data.
    */
    static public int fromData8(byte[] data, int offset) {
        // The mask keeps the byte unsigned, so 0xFF gives 255 rather than -1.
        return data[offset] & 0xFF;
    }

    /**  Converts raw network bytes to a 32 bit integer value.
      *  @param stream The stream to read from.
      *  @return Returns a 32 bit integer value extracted from the stream.
    */
    static public int fromStream16(ByteInputStream stream)
        throws Exception
    {
        return BitAssistant.toIntegerNetwork(getValue32FromStream(stream, 2), 0);
    }

    /**  Converts raw network bytes to a 32 bit integer value.
      *  @param stream The stream to read from.
      *  @return Returns a 32 bit integer value extracted from the stream.
    */
    static public int fromStream24(ByteInputStream stream)
        throws Exception
    {
        return BitAssistant.toIntegerNetwork(getValue32FromStream(stream, 3), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param stream The stream to read from.
      *  @return Returns a 64 bit long value extracted from the stream.
    */
    static public long fromStream32(ByteInputStream stream)
        throws Exception
    {
        return BitAssistant.toLongNetwork(getValue64FromStream(stream, 4), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param stream The stream to read from.
      *  @return Returns a 64 bit long value extracted from the stream.
    */
    static public long fromStream40(ByteInputStream stream)
        throws Exception
    {
        return BitAssistant.toLongNetwork(getValue64FromStream(stream, 5), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param stream The stream to read from.
      *  @return Returns a 64 bit long value extracted from the stream.
    */
    static public long fromStream48(ByteInputStream stream)
        throws Exception
    {
        return BitAssistant.toLongNetwork(getValue64FromStream(stream, 6), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param stream The stream to read from.
      *  @return Returns a 64 bit long value extracted from the stream.
    */
    static public long fromStream56(ByteInputStream stream)
        throws Exception
    {
        return BitAssistant.toLongNetwork(getValue64FromStream(stream, 7), 0);
    }

    /**  Converts raw network bytes to a 64 bit long value.
      *  @param stream The stream to read from.
      *  @return Returns a 64 bit long value extracted from the stream.
    */
    static public long fromStream64(ByteInputStream stream)
        throws Exception
    {
        // All 8 bytes fill the long, so a value with the high bit set comes back negative.
        return BitAssistant.toLongNetwork(getValue64FromStream(stream, 8), 0);
    }

    /**  Converts raw network bytes to a 32 bit integer value.
      *  @param stream The stream to read from.
      *  @return Returns a 32 bit integer value extracted from the stream.
    */
    static public int fromStream8(ByteInputStream stream) {
        // Returns whatever the stream's single-byte read gives, with no end-of-stream check here.
        // readStreamOpaque8 treats a negative result as no data.
        return stream.read();
    }

    /**
     * Pads to a 4-byte int so a 16- or 24-bit value decodes as a full network-order integer with
     * zero high bytes.
     */
    static private byte[] getValue32FromBuffer(ByteCollection buffer, int offset, int count) {
        return getValueFromBuffer(buffer, 4, offset, count);
    }

    static private byte[] getValue32FromData(byte[] data, int offset, int count) {
        return getValueFromData(data, 4, offset, count);
    }

    static private byte[] getValue32FromStream(ByteInputStream stream, int count)
        throws Exception
    {
        return getValueFromStream(stream, 4, count);
    }

    /**
     * Pads to an 8-byte long, which also lets a 32-bit value stay non-negative. Bytes FF FF FF FF
     * decode as 4294967295, not -1.
     */
    static private byte[] getValue64FromBuffer(ByteCollection buffer, int offset, int count) {
        return getValueFromBuffer(buffer, 8, offset, count);
    }

    static private byte[] getValue64FromData(byte[] data, int offset, int count) {
        return getValueFromData(data, 8, offset, count);
    }

    static private byte[] getValue64FromStream(ByteInputStream stream, int count)
        throws Exception
    {
        return getValueFromStream(stream, 8, count);
    }

    // Copies count bytes into the low-order end of a zeroed array of the given length.
    static private byte[] getValueFromBuffer(ByteCollection buffer, int length, int offset, int count) {
        byte[] buffer2 = new byte[length];
        int num = 0;
        while(num < length) {
            buffer2[num] = 0;
            ++num;
        }
        num = 0;
        while(num < count) {
            // Right-aligns the source bytes so the leading zero bytes act as the high-order part.
            // With length 8 and count 5, the bytes go to indexes 3 through 7, and indexes 0
            // through 2 stay zero.
            buffer2[(length - count + num)] = buffer.get(offset + num);
            ++num;
        }
        return buffer2;
    }

    // Copies count bytes into the low-order end of a zeroed array of the given length.
    static private byte[] getValueFromData(byte[] data, int length, int offset, int count) {
        byte[] buffer = new byte[length];
        int num = 0;
        while(num < length) {
            buffer[num] = 0;
            ++num;
        }
        num = 0;
        while(num < count) {
            // Same alignment as the buffer form. With length 4, count 3 and data 12 34 56 at
            // offset, the result is 00 12 34 56. The caller must leave offset + count within data,
            // or the array access throws.
            buffer[(length - count + num)] = data[offset + num];
            ++num;
        }
        return buffer;
    }

    // Reads count bytes into the low-order end of a zeroed array of the given length.
    static private byte[] getValueFromStream(ByteInputStream stream, int length, int count)
        throws Exception
    {
        byte[] buffer = new byte[length];
        int i = 0;
        while(i < length) {
            buffer[i] = 0;
            ++i;
        }
        // The bytes land at the low-order end, from index length - count on. Reading 3 bytes 12 34
        // 56 into a 4-byte array gives 00 12 34 56, which is the 24-bit value read as a full
        // network-order integer.
        if (stream.read(buffer, (length - count), count) != count) {
            // A short read is an error here rather than a partial value, unlike readStream, which
            // returns what it got.
            throw new Exception("Cannot read value beyond end of stream.");
        }
        return buffer;
    }

    /**  Reads bytes from a buffer.
      *  @param count Number of bytes to read.
      *  @param buffer The buffer to read from.
      *  @param offset The offset from within the buffer to start reading.
      *  @param offsetPlus Contains the offset of the next byte to read.
      *  @return Returns an array of bytes read from the buffer.
    */
    static public byte[] readBuffer(int count, ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        // offsetPlus is set before the range is read, so if getRange throws the holder already
        // points past the range.
        offsetPlus.setValue(offset + count);
        return buffer.getRange(offset, count);
    }

    /**  Reads bytes from a buffer.
      *  @param count Number of bytes to read.
      *  @param buffer The buffer to read from.
      *  @param offset The offset from within the buffer to start reading.
      *  @return Returns an array of bytes read from the buffer.
    */
    static public byte[] readBuffer(int count, ByteCollection buffer, int offset) {
        return buffer.getRange(offset, count);
    }

    /**  Reads a 16-bit unsigned integer value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 32-bit integer read from the buffer.
    */
    static public int readBuffer16(ByteCollection buffer, int offset) {
        // Overloads without a holder run the holder form and drop the new offset. Callers that
        // read fields one after another need the holder form.
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        int r = readBuffer16(buffer, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a 16-bit unsigned integer value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 32-bit integer read from the buffer.
    */
    static public int readBuffer16(ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        // The holder is advanced by the field width, 2, whether or not the read then succeeds.
        offsetPlus.setValue(offset + 2);
        return fromBuffer16(buffer, offset);
    }

    /**  Reads a 24-bit unsigned integer value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 32-bit integer read from the buffer.
    */
    static public int readBuffer24(ByteCollection buffer, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        int r = readBuffer24(buffer, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a 24-bit unsigned integer value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 32-bit integer read from the buffer.
    */
    static public int readBuffer24(ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        // The holder is advanced by 3, the width of the field.
        offsetPlus.setValue(offset + 3);
        return fromBuffer24(buffer, offset);
    }

    /**  Reads a 32-bit unsigned long value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readBuffer32(ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        // The holder is advanced by 4. The value comes back as a long so that it stays unsigned.
        offsetPlus.setValue(offset + 4);
        return fromBuffer32(buffer, offset);
    }

    /**  Reads a 32-bit unsigned long value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readBuffer32(ByteCollection buffer, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        long r = readBuffer32(buffer, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a 40-bit unsigned long value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readBuffer40(ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        offsetPlus.setValue(offset + 5);
        return fromBuffer40(buffer, offset);
    }

    /**  Reads a 40-bit unsigned long value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readBuffer40(ByteCollection buffer, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        long r = readBuffer40(buffer, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a 48-bit unsigned long value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readBuffer48(ByteCollection buffer, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        long r = readBuffer48(buffer, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a 48-bit unsigned long value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readBuffer48(ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        offsetPlus.setValue(offset + 6);
        return fromBuffer48(buffer, offset);
    }

    /**  Reads a 56-bit unsigned long value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readBuffer56(ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        offsetPlus.setValue(offset + 7);
        return fromBuffer56(buffer, offset);
    }

    /**  Reads a 56-bit unsigned long value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readBuffer56(ByteCollection buffer, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        long r = readBuffer56(buffer, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a 64-bit long value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readBuffer64(ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        offsetPlus.setValue(offset + 8);
        return fromBuffer64(buffer, offset);
    }

    /**  Reads a 64-bit long value from a header buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readBuffer64(ByteCollection buffer, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        long r = readBuffer64(buffer, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads an 8-bit unsigned integer value from a buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 32-bit integer read from the buffer.
    */
    static public int readBuffer8(ByteCollection buffer, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        int r = readBuffer8(buffer, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads an 8-bit unsigned integer value from a buffer.
      *  @param buffer The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 32-bit integer read from the buffer.
    */
    static public int readBuffer8(ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        // The holder is advanced by 1.
        offsetPlus.setValue(offset + 1);
        return fromBuffer8(buffer, offset);
    }

    /**  Reads a block of opaque data with a 16-bit size specifier.
      *  @param buffer The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readBufferOpaque16(ByteCollection buffer, int offset) {
        // The next offset is dropped here. To read what follows the block, use the holder
        // overload.
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        byte[] r = readBufferOpaque16(buffer, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a block of opaque data with a 16-bit size specifier.
      *  @param buffer The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read data.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readBufferOpaque16(ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        // The length prefix is read first, and offsetPlus then points just past it. That position
        // is where the block starts.
        int len = readBuffer16(buffer, offset, offsetPlus);
        // offsetPlus is moved again, past the block, so after the call it points at the byte
        // following prefix and data. With offset 10 and length 5 it ends at 17.
        return readBuffer(len, buffer, offsetPlus.getValue(), offsetPlus);
    }

    /**  Reads a block of opaque data with a 24-bit size specifier.
      *  @param buffer The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readBufferOpaque24(ByteCollection buffer, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        byte[] r = readBufferOpaque24(buffer, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a block of opaque data with a 24-bit size specifier.
      *  @param buffer The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read data.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readBufferOpaque24(ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        // The 3-byte prefix moves offsetPlus to offset + 3, which is where the block starts.
        int len = readBuffer24(buffer, offset, offsetPlus);
        // offsetPlus ends at offset + 3 + len.
        return readBuffer(len, buffer, offsetPlus.getValue(), offsetPlus);
    }

    /**  Reads a block of opaque data with a 32-bit size specifier.
      *  @param buffer The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read data.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readBufferOpaque32(ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        // The 32-bit length is cast to int, so lengths of 2^31 and above become negative before
        // they reach readBuffer.
        int len = (int)readBuffer32(buffer, offset, offsetPlus);
        // offsetPlus ends at offset + 4 + len.
        return readBuffer(len, buffer, offsetPlus.getValue(), offsetPlus);
    }

    /**  Reads a block of opaque data with a 32-bit size specifier.
      *  @param buffer The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readBufferOpaque32(ByteCollection buffer, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        byte[] r = readBufferOpaque32(buffer, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a block of opaque data with a 8-bit size specifier.
      *  @param buffer The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read data.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readBufferOpaque8(ByteCollection buffer, int offset, IntegerHolder offsetPlus) {
        // The 1-byte prefix gives lengths from 0 to 255, and the block starts at offset + 1.
        int len = readBuffer8(buffer, offset, offsetPlus);
        // offsetPlus ends at offset + 1 + len.
        return readBuffer(len, buffer, offsetPlus.getValue(), offsetPlus);
    }

    /**  Reads a block of opaque data with a 8-bit size specifier.
      *  @param buffer The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readBufferOpaque8(ByteCollection buffer, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        byte[] r = readBufferOpaque8(buffer, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads bytes from a buffer.
      *  @param count The number of bytes to read.
      *  @param data The data to read from.
      *  @param offset The offset from within the data to start reading.
      *  @return Returns an array bytes read from the buffer.
    */
    static public byte[] readData(int count, byte[] data, int offset) {
        return BitAssistant.subArray(data, offset, count);
    }

    /**  Reads bytes from a buffer.
      *  @param count The number of bytes to read.
      *  @param data The data to read from.
      *  @param offset the offset from within the data to start reading.
      *  @param offsetPlus Contains the offset of the next byte to read.
      *  @return Returns an array of bytes read from the buffer.
    */
    static public byte[] readData(int count, byte[] data, int offset, IntegerHolder offsetPlus) {
        // offsetPlus is set before the copy, so if subArray throws the holder already points past
        // the range.
        offsetPlus.setValue(offset + count);
        return BitAssistant.subArray(data, offset, count);
    }

    /**  Reads a 16-bit unsigned integer value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 32-bit integer read from the buffer.
    */
    static public int readData16(byte[] data, int offset, IntegerHolder offsetPlus) {
        // The holder is advanced by 2 before the bytes are read.
        offsetPlus.setValue(offset + 2);
        return fromData16(data, offset);
    }

    /**  Reads a 16-bit unsigned integer value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 32-bit integer read from the buffer.
    */
    static public int readData16(byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        int r = readData16(data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a 24-bit unsigned integer value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 32-bit integer read from the buffer.
    */
    static public int readData24(byte[] data, int offset, IntegerHolder offsetPlus) {
        offsetPlus.setValue(offset + 3);
        return fromData24(data, offset);
    }

    /**  Reads a 24-bit unsigned integer value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 32-bit integer read from the buffer.
    */
    static public int readData24(byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        int r = readData24(data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a 32-bit unsigned long value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readData32(byte[] data, int offset, IntegerHolder offsetPlus) {
        // The holder is advanced by 4. The value is returned as a long so that it stays unsigned.
        offsetPlus.setValue(offset + 4);
        return fromData32(data, offset);
    }

    /**  Reads a 32-bit unsigned long value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readData32(byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        long r = readData32(data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a 40-bit unsigned long value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readData40(byte[] data, int offset, IntegerHolder offsetPlus) {
        offsetPlus.setValue(offset + 5);
        return fromData40(data, offset);
    }

    /**  Reads a 40-bit unsigned long value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readData40(byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        long r = readData40(data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a 48-bit unsigned long value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readData48(byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        long r = readData48(data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a 48-bit unsigned long value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readData48(byte[] data, int offset, IntegerHolder offsetPlus) {
        offsetPlus.setValue(offset + 6);
        return fromData48(data, offset);
    }

    /**  Reads a 56-bit unsigned long value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readData56(byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        long r = readData56(data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a 56-bit unsigned long value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readData56(byte[] data, int offset, IntegerHolder offsetPlus) {
        offsetPlus.setValue(offset + 7);
        return fromData56(data, offset);
    }

    /**  Reads a 64-bit long value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readData64(byte[] data, int offset, IntegerHolder offsetPlus) {
        offsetPlus.setValue(offset + 8);
        return fromData64(data, offset);
    }

    /**  Reads a 64-bit long value from a header buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 64-bit long read from the buffer.
    */
    static public long readData64(byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        long r = readData64(data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads an 8-bit unsigned integer value from a data buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns a 32-bit integer read from the buffer.
    */
    static public int readData8(byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        int r = readData8(data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads an 8-bit unsigned integer value from a buffer.
      *  @param data The buffer to read the value from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read value.
      *  @return Returns a 32-bit integer read from the buffer.
    */
    static public int readData8(byte[] data, int offset, IntegerHolder offsetPlus) {
        // The holder is advanced by 1.
        offsetPlus.setValue((offset + 1));
        return fromData8(data, offset);
    }

    /**  Reads a block of opaque data with a 16-bit size specifier.
      *  @param data The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read data.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readDataOpaque16(byte[] data, int offset, IntegerHolder offsetPlus) {
        // The prefix is read first, and offsetPlus then marks where the block starts.
        int len = readData16(data, offset, offsetPlus);
        // The same holder is passed as both the start and the output, so it ends past the block.
        // With offset 0 and length 3 it ends at 5.
        return readData(len, data, offsetPlus.getValue(), offsetPlus);
    }

    /**  Reads a block of opaque data with a 16-bit size specifier.
      *  @param data The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readDataOpaque16(byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        byte[] r = readDataOpaque16(data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a block of opaque data with a 24-bit size specifier.
      *  @param data The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readDataOpaque24(byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        byte[] r = readDataOpaque24(data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a block of opaque data with a 24-bit size specifier.
      *  @param data The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read data.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readDataOpaque24(byte[] data, int offset, IntegerHolder offsetPlus) {
        // The 3-byte prefix moves the block start to offset + 3.
        int len = readData24(data, offset, offsetPlus);
        return readData(len, data, offsetPlus.getValue(), offsetPlus);
    }

    /**  Reads a block of opaque data with a 32-bit size specifier.
      *  @param data The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readDataOpaque32(byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        byte[] r = readDataOpaque32(data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a block of opaque data with a 32-bit size specifier.
      *  @param data The buffer to read the data from.
      *  @param offset The offset into the buffer where to read from.
      *  @param offsetPlus The offset plus size of the read data.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readDataOpaque32(byte[] data, int offset, IntegerHolder offsetPlus) {
        // The 32-bit length is cast to int, so lengths of 2^31 and above become negative before
        // they reach readData.
        int length = (int)readData32(data, offset, offsetPlus);
        return readData(length, data, offsetPlus.getValue(), offsetPlus);
    }

    /**  Reads a block of opaque data with a 8-bit size specifier.
      *  @param data The buffer to read the data from.
      *  @param offset The offset into the buffer to read from.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readDataOpaque8(byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        byte[] r = readDataOpaque8(data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
        return r;
    }

    /**  Reads a block of opaque data with a 8-bit size specifier.
      *  @param data The buffer to read the data from.
      *  @param offset The offset into the buffer to read from.
      *  @param offsetPlus The offset plus size of the read data.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readDataOpaque8(byte[] data, int offset, IntegerHolder offsetPlus) {
        // The 1-byte prefix allows block lengths from 0 to 255.
        int len = readData8(data, offset, offsetPlus);
        return readData(len, data, offsetPlus.getValue(), offsetPlus);
    }

    /**  Reads bytes from a stream.
      *  @param count The maximum number of bytes to read.
      *  @param stream The stream to read from.
      *  @return Returns an array of bytes read from the stream.
    */
    static public byte[] readStream(int count, ByteInputStream stream) {
        // Chunks are at most 8192 bytes, so a large count never allocates the whole size up front;
        // a count of 0 makes an empty chunk, skips the loop and returns an empty array, while a
        // negative count makes Java throw NegativeArraySizeException here.
        byte[] chunk = new byte[Math.min(count, 8192)];
        ByteArrayOutputStream output = new ByteArrayOutputStream(chunk.length);
        int remaining = count;
        // Each pass asks for no more than what is left and no more than the chunk holds. With
        // count 20000 the requests are 8192, 8192, then 3616.
        while (remaining > 0) {
            int requested = Math.min(remaining, chunk.length);
            int read_count = stream.read(chunk, 0, requested);
            // Only a positive read count is copied and subtracted, so a zero or negative result
            // from the stream never shrinks remaining or writes bytes.
            if (read_count > 0) {
                output.write(chunk, 0, read_count);
                remaining -= read_count;
            }
            // The loop stops at the first read that returns other than what was asked. The result
            // can then be shorter than count, and callers have to compare its length if they need
            // every byte.
            if (read_count != requested) {
                break;
            }
        }
        // Holds only the bytes actually read, in arrival order.
        return output.toByteArray();
    }

    /**  Reads a 16-bit unsigned integer value from a stream.
      *  @param stream The stream to read the value from.
      *  @return Returns a 32-bit integer read from the stream.
    */
    static public int readStream16(ByteInputStream stream)
        throws Exception
    {
        // The stream moves forward by 2 bytes. A short read throws instead of returning a partial
        // value.
        return fromStream16(stream);
    }

    /**  Reads a 24-bit unsigned integer value from a stream.
      *  @param stream The stream to read the value from.
      *  @return Returns a 32-bit integer read from the stream.
    */
    static public int readStream24(ByteInputStream stream)
        throws Exception
    {
        return fromStream24(stream);
    }

    /**  Reads a 32-bit unsigned long value from a stream.
      *  @param stream The stream to read the value from.
      *  @return Returns a 64-bit integer read from the stream.
    */
    static public long readStream32(ByteInputStream stream)
        throws Exception
    {
        // Reads 4 bytes into a long, so values above 2^31 - 1 stay positive.
        return fromStream32(stream);
    }

    /**  Reads a 40-bit unsigned long value from a stream.
      *  @param stream The stream to read the value from.
      *  @return Returns a 64-bit integer read from the stream.
    */
    static public long readStream40(ByteInputStream stream)
        throws Exception
    {
        return fromStream40(stream);
    }

    /**  Reads a 48-bit unsigned long value from a stream.
      *  @param stream The stream to read the value from.
      *  @return Returns a 64-bit integer read from the stream.
    */
    static public long readStream48(ByteInputStream stream)
        throws Exception
    {
        return fromStream48(stream);
    }

    /**  Reads a 56-bit unsigned long value from a stream.
      *  @param stream The stream to read the value from.
      *  @return Returns a 64-bit integer read from the stream.
    */
    static public long readStream56(ByteInputStream stream)
        throws Exception
    {
        return fromStream56(stream);
    }

    /**  Reads a 64-bit long value from a stream.
      *  @param stream The stream to read the value from.
      *  @return Returns a 64-bit integer read from the stream.
    */
    static public long readStream64(ByteInputStream stream)
        throws Exception
    {
        return fromStream64(stream);
    }

    /**  Reads an 8-bit unsigned integer value from a stream.
      *  @param stream The stream to read the value from.
      *  @return Returns a 32-bit integer read from the stream.
    */
    static public int readStream8(ByteInputStream stream) {
        // Passes the stream's single-byte read through unchanged, with no end-of-stream handling
        // here.
        return fromStream8(stream);
    }

    /**  Reads a block of opaque stream with a 16-bit size specifier.
      *  @param stream The stream to read the data from.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readStreamOpaque16(ByteInputStream stream)
        throws Exception
    {
        int length = readStream16(stream);
        // A negative length gives null instead of an array, so callers have to tell null apart
        // from an empty block.
        if (length < 0) {
            return null;
        }
        // The block can come back shorter than length if the stream runs dry, because readStream
        // stops on a short read.
        return readStream(length, stream);
    }

    /**  Reads a block of opaque stream with a 24-bit size specifier.
      *  @param stream The stream to read the data from.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readStreamOpaque24(ByteInputStream stream)
        throws Exception
    {
        int length = readStream24(stream);
        // A negative length gives null instead of an array. A short or failed read of the 3 length
        // bytes throws before this point.
        if (length < 0) {
            return null;
        }
        // The block can come back shorter than length if the stream runs dry, because readStream
        // stops on a short read.
        return readStream(length, stream);
    }

    /**  Reads a block of opaque stream with a 32-bit size specifier.
      *  @param stream The stream to read the data from.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readStreamOpaque32(ByteInputStream stream)
        throws Exception
    {
        // The unsigned 32-bit length is cast to int. Lengths of 2^31 and above turn negative, so
        // they take the null branch below.
        int length = (int)readStream32(stream);
        // A negative length gives null instead of an array.
        if (length < 0) {
            return null;
        }
        // The block can come back shorter than length if the stream runs dry, because readStream
        // stops on a short read.
        return readStream(length, stream);
    }

    /**  Reads a block of opaque stream with a 8-bit size specifier.
      *  @param stream The stream to read the data from.
      *  @return Returns the read block of opaque data.
    */
    static public byte[] readStreamOpaque8(ByteInputStream stream) {
        int length = readStream8(stream);
        // A negative value from the single-byte read gives null. A length of 0 gives an empty
        // array.
        if (length < 0) {
            return null;
        }
        // The block can come back shorter than length if the stream runs dry, because readStream
        // stops on a short read.
        return readStream(length, stream);
    }

    /**  Converts the specified unsigned 16-bit integer value to raw network bytes.
      *  @param value The value to convert to raw bytes.
      *  @return An array of bytes representing the extracted value.
    */
    static public byte[] toBytes16(int value) {
        // Only the low 16 bits of value go into the 2 bytes.
        return BitAssistant.getShortBytesFromIntegerNetwork(value);
    }

    /**  Converts the specified unsigned 24-bit integer value to raw network bytes.
      *  @param value The value to convert to raw bytes.
      *  @return An array of bytes representing the extracted value.
    */
    static public byte[] toBytes24(int value) {
        // Takes the 4 network-order bytes and drops the first, most significant one. 0x00123456
        // gives 12 34 56, and any bits above 24 are lost.
        return BitAssistant.subArray(BitAssistant.getIntegerBytesNetwork(value), 1);
    }

    /**  Converts the specified unsigned 32-bit long value to raw network bytes.
      *  @param value The value to convert to raw bytes.
      *  @return An array of bytes representing the extracted value.
    */
    static public byte[] toBytes32(long value) {
        // Only the low 32 bits of the long go into the 4 bytes.
        return BitAssistant.getIntegerBytesFromLongNetwork(value);
    }

    /**  Converts the specified unsigned 40-bit long value to raw network bytes.
      *  @param value The value to convert to raw bytes.
      *  @return An array of bytes representing the extracted value.
    */
    static public byte[] toBytes40(long value) {
        // Drops the 3 most significant of the 8 bytes, which leaves 5 bytes. Bits above 40 are
        // lost.
        return BitAssistant.subArray(BitAssistant.getLongBytesNetwork(value), 3);
    }

    /**  Converts the specified unsigned 48-bit long value to raw network bytes.
      *  @param value The value to convert to raw bytes.
      *  @return An array of bytes representing the extracted value.
    */
    static public byte[] toBytes48(long value) {
        // Drops the 2 most significant bytes, which leaves 6 bytes for a 48-bit value.
        return BitAssistant.subArray(BitAssistant.getLongBytesNetwork(value), 2);
    }

    /**  Converts the specified unsigned 56-bit long value to raw network bytes.
      *  @param value The value to convert to raw bytes.
      *  @return An array of bytes representing the extracted value.
    */
    static public byte[] toBytes56(long value) {
        // Drops the most significant byte, which leaves 7 bytes for a 56-bit value.
        return BitAssistant.subArray(BitAssistant.getLongBytesNetwork(value), 1);
    }

    /**  Converts the specified unsigned 64-bit long value to raw network bytes.
      *  @param value The value to convert to raw bytes.
      *  @return An array of bytes representing the extracted value.
    */
    static public byte[] toBytes64(long value) {
        return BitAssistant.getLongBytesNetwork(value);
    }

    /**  Converts the specified 8-bit integer value to raw network bytes.
      *  @param value The value to convert to raw bytes.
      *  @return An array of bytes representing the extracted value.
    */
    static public byte[] toBytes8(int value) {
        // The cast keeps only the low 8 bits, so 256 gives 0 and 300 gives 44.
        return new byte[] { (byte)value };
    }

    /**  Writes a array of data to a buffer.
      *  @param value The value to write to the buffer.
      *  @param buffer The buffer to write the value to.
    */
    static public void writeBuffer(byte[] value, ByteCollection buffer) {
        // Appends at the end of the collection and takes no offset, so write order is byte order.
        buffer.addRange(value);
    }

    /**  Writes an unsigned 16-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param buffer The buffer to write the value to.
    */
    static public void writeBuffer16(int value, ByteCollection buffer) {
        writeBuffer(toBytes16(value), buffer);
    }

    /**  Writes an unsigned 24-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param buffer The buffer to write the value to.
    */
    static public void writeBuffer24(int value, ByteCollection buffer) {
        writeBuffer(toBytes24(value), buffer);
    }

    /**  Writes an unsigned 32-bit long value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param buffer The buffer to write the value to.
    */
    static public void writeBuffer32(long value, ByteCollection buffer) {
        writeBuffer(toBytes32(value), buffer);
    }

    /**  Writes an unsigned 40-bit long value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param buffer The buffer to write the value to.
    */
    static public void writeBuffer40(long value, ByteCollection buffer) {
        writeBuffer(toBytes40(value), buffer);
    }

    /**  Writes an unsigned 48-bit long value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param buffer The buffer to write the value to.
    */
    static public void writeBuffer48(long value, ByteCollection buffer) {
        writeBuffer(toBytes48(value), buffer);
    }

    /**  Writes an unsigned 56-bit long value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param buffer The buffer to write the value to.
    */
    static public void writeBuffer56(long value, ByteCollection buffer) {
        writeBuffer(toBytes56(value), buffer);
    }

    /**  Writes an unsigned 64-bit long value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param buffer The buffer to write the value to.
    */
    static public void writeBuffer64(long value, ByteCollection buffer) {
        writeBuffer(toBytes64(value), buffer);
    }

    /**  Writes an unsigned 8-bit value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param buffer The buffer to write the value to.
    */
    static public void writeBuffer8(int value, ByteCollection buffer) {
        writeBuffer(toBytes8(value), buffer);
    }

    /**  Writes a block of opaque buffer with a 16-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param buffer The buffer to write the data to.
    */
    static public void writeBufferOpaque16(byte[] valueData, ByteCollection buffer) {
        // The length prefix has to come before the bytes, because the read side takes the prefix
        // first to learn how many bytes follow.
        writeBuffer16(ArrayExtensions.getLength(valueData), buffer);
        writeBuffer(valueData, buffer);
    }

    /**  Writes a block of opaque buffer with a 24-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param buffer The buffer to write the data to.
    */
    static public void writeBufferOpaque24(byte[] valueData, ByteCollection buffer) {
        // The prefix has to come before the bytes, to match readBufferOpaque24.
        writeBuffer24(ArrayExtensions.getLength(valueData), buffer);
        writeBuffer(valueData, buffer);
    }

    /**  Writes a block of opaque buffer with a 32-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param buffer The buffer to write the data to.
    */
    static public void writeBufferOpaque32(byte[] valueData, ByteCollection buffer) {
        // The prefix has to come before the bytes, to match readBufferOpaque32.
        writeBuffer32(ArrayExtensions.getLength(valueData), buffer);
        writeBuffer(valueData, buffer);
    }

    /**  Writes a block of opaque buffer with a 40-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param buffer The buffer to write the data to.
    */
    static public void writeBufferOpaque40(byte[] valueData, ByteCollection buffer) {
        // The prefix has to come before the bytes. The 40- to 64-bit opaque forms have write
        // methods only here.
        writeBuffer40(ArrayExtensions.getLength(valueData), buffer);
        writeBuffer(valueData, buffer);
    }

    /**  Writes a block of opaque buffer with a 48-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param buffer The buffer to write the data to.
    */
    static public void writeBufferOpaque48(byte[] valueData, ByteCollection buffer) {
        writeBuffer48(ArrayExtensions.getLength(valueData), buffer);
        writeBuffer(valueData, buffer);
    }

    /**  Writes a block of opaque buffer with a 56-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param buffer The buffer to write the data to.
    */
    static public void writeBufferOpaque56(byte[] valueData, ByteCollection buffer) {
        writeBuffer56(ArrayExtensions.getLength(valueData), buffer);
        writeBuffer(valueData, buffer);
    }

    /**  Writes a block of opaque buffer with a 64-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param buffer The buffer to write the data to.
    */
    static public void writeBufferOpaque64(byte[] valueData, ByteCollection buffer) {
        writeBuffer64(ArrayExtensions.getLength(valueData), buffer);
        writeBuffer(valueData, buffer);
    }

    /**  Writes a block of opaque buffer with a 8-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param buffer The buffer to write the data to.
    */
    static public void writeBufferOpaque8(byte[] valueData, ByteCollection buffer) {
        // The cast in toBytes8 keeps only the low 8 bits of the length, so only payloads of up to
        // 255 bytes give a prefix that matches their size.
        writeBuffer8(ArrayExtensions.getLength(valueData), buffer);
        writeBuffer(valueData, buffer);
    }

    /**  Writes a array of data to a data array.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value to.
      *  @param offset The offset into the data array.
    */
    static public void writeData(byte[] value, byte[] data, int offset) {
        // The end offset is dropped here. Use the holder overload to chain writes.
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeData(value, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes a array of data to a data array.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value to.
      *  @param offset The offset into the data array.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeData(byte[] value, byte[] data, int offset, IntegerHolder offsetPlus) {
        // Copies the whole of value starting at offset, and data must have room for all of it.
        // offsetPlus is set only after the copy, so a failed copy leaves the holder as it was.
        BitAssistant.copy(value, 0, data, offset, ArrayExtensions.getLength(value));
        // With offset 4 and a 3-byte value, offsetPlus becomes 7.
        offsetPlus.setValue(offset + ArrayExtensions.getLength(value));
    }

    /**  Writes an unsigned 16-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeData16(int value, byte[] data, int offset, IntegerHolder offsetPlus) {
        writeData(toBytes16(value), data, offset, offsetPlus);
    }

    /**  Writes an unsigned 16-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
    */
    static public void writeData16(int value, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeData16(value, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes an unsigned 24-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
    */
    static public void writeData24(int value, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeData24(value, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes an unsigned 24-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeData24(int value, byte[] data, int offset, IntegerHolder offsetPlus) {
        writeData(toBytes24(value), data, offset, offsetPlus);
    }

    /**  Writes an unsigned 32-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeData32(long value, byte[] data, int offset, IntegerHolder offsetPlus) {
        writeData(toBytes32(value), data, offset, offsetPlus);
    }

    /**  Writes an unsigned 32-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
    */
    static public void writeData32(long value, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeData32(value, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes an unsigned 40-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeData40(long value, byte[] data, int offset, IntegerHolder offsetPlus) {
        writeData(toBytes40(value), data, offset, offsetPlus);
    }

    /**  Writes an unsigned 40-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
    */
    static public void writeData40(long value, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeData40(value, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes an unsigned 48-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
    */
    static public void writeData48(long value, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeData48(value, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes an unsigned 48-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeData48(long value, byte[] data, int offset, IntegerHolder offsetPlus) {
        writeData(toBytes48(value), data, offset, offsetPlus);
    }

    /**  Writes an unsigned 56-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
    */
    static public void writeData56(long value, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeData56(value, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes an unsigned 56-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeData56(long value, byte[] data, int offset, IntegerHolder offsetPlus) {
        writeData(toBytes56(value), data, offset, offsetPlus);
    }

    /**  Writes an unsigned 64-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
    */
    static public void writeData64(long value, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeData64(value, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes an unsigned 64-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeData64(long value, byte[] data, int offset, IntegerHolder offsetPlus) {
        writeData(toBytes64(value), data, offset, offsetPlus);
    }

    /**  Writes an unsigned 8-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeData8(int value, byte[] data, int offset, IntegerHolder offsetPlus) {
        writeData(toBytes8(value), data, offset, offsetPlus);
    }

    /**  Writes an unsigned 8-bit integer value to network bytes.
      *  @param value The value to write to the buffer.
      *  @param data The data array to write the value into.
      *  @param offset The offset into the data array.
    */
    static public void writeData8(int value, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeData8(value, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes a block of opaque data to a data array with a 16-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
    */
    static public void writeDataOpaque16(byte[] valueData, byte[] data, int offset) {
        // The end offset is dropped here, so consecutive writes need the holder overload to find
        // the next position.
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeDataOpaque16(valueData, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes a block of opaque data to a data array with a 16-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeDataOpaque16(byte[] valueData, byte[] data, int offset, IntegerHolder offsetPlus) {
        // The length is taken from the payload itself, so prefix and data always agree. Lengths
        // over 65535 keep only what toBytes16 encodes.
        int len = ArrayExtensions.getLength(valueData);
        // The prefix is written first, and offsetPlus then marks where the payload goes.
        writeData16(len, data, offset, offsetPlus);
        // The payload follows the prefix straight away, and offsetPlus ends past both. A 3-byte
        // payload at offset 0 ends at 5.
        writeData(valueData, data, offsetPlus.getValue(), offsetPlus);
    }

    /**  Writes a block of opaque data to a data array with a 24-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
    */
    static public void writeDataOpaque24(byte[] valueData, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeDataOpaque24(valueData, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes a block of opaque data to a data array with a 24-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeDataOpaque24(byte[] valueData, byte[] data, int offset, IntegerHolder offsetPlus) {
        int len = ArrayExtensions.getLength(valueData);
        // Writes the 3-byte prefix, after which the payload starts at offset + 3.
        writeData24(len, data, offset, offsetPlus);
        writeData(valueData, data, offsetPlus.getValue(), offsetPlus);
    }

    /**  Writes a block of opaque data to a data array with a 32-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
    */
    static public void writeDataOpaque32(byte[] valueData, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeDataOpaque32(valueData, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes a block of opaque data to a data array with a 32-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeDataOpaque32(byte[] valueData, byte[] data, int offset, IntegerHolder offsetPlus) {
        int len = ArrayExtensions.getLength(valueData);
        // The int length is widened to long for the 4-byte prefix, and the payload starts at
        // offset + 4.
        writeData32(len, data, offset, offsetPlus);
        writeData(valueData, data, offsetPlus.getValue(), offsetPlus);
    }

    /**  Writes a block of opaque data to a data array with a 40-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
    */
    static public void writeDataOpaque40(byte[] valueData, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeDataOpaque40(valueData, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes a block of opaque data to a data array with a 40-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeDataOpaque40(byte[] valueData, byte[] data, int offset, IntegerHolder offsetPlus) {
        int len = ArrayExtensions.getLength(valueData);
        writeData40(len, data, offset, offsetPlus);
        writeData(valueData, data, offsetPlus.getValue(), offsetPlus);
    }

    /**  Writes a block of opaque data to a data array with a 48-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
    */
    static public void writeDataOpaque48(byte[] valueData, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeDataOpaque48(valueData, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes a block of opaque data to a data array with a 48-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeDataOpaque48(byte[] valueData, byte[] data, int offset, IntegerHolder offsetPlus) {
        int len = ArrayExtensions.getLength(valueData);
        writeData48(len, data, offset, offsetPlus);
        writeData(valueData, data, offsetPlus.getValue(), offsetPlus);
    }

    /**  Writes a block of opaque data to a data array with a 56-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
    */
    static public void writeDataOpaque56(byte[] valueData, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeDataOpaque56(valueData, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes a block of opaque data to a data array with a 56-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeDataOpaque56(byte[] valueData, byte[] data, int offset, IntegerHolder offsetPlus) {
        int len = ArrayExtensions.getLength(valueData);
        writeData56(len, data, offset, offsetPlus);
        writeData(valueData, data, offsetPlus.getValue(), offsetPlus);
    }

    /**  Writes a block of opaque data to a data array with a 64-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
    */
    static public void writeDataOpaque64(byte[] valueData, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeDataOpaque64(valueData, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes a block of opaque data to a data array with a 64-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeDataOpaque64(byte[] valueData, byte[] data, int offset, IntegerHolder offsetPlus) {
        final int len = ArrayExtensions.getLength(valueData);
        // The int length is widened for an 8-byte prefix, so the top bytes are always zero for any
        // array length.
        writeData64(len, data, offset, offsetPlus);
        writeData(valueData, data, offsetPlus.getValue(), offsetPlus);
    }

    /**  Writes a block of opaque data to a data array with a 8-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
      *  @param offsetPlus The offset plus the written data size.
    */
    static public void writeDataOpaque8(byte[] valueData, byte[] data, int offset, IntegerHolder offsetPlus) {
        final int len = ArrayExtensions.getLength(valueData);
        // toBytes8 casts the length to byte, which keeps only the low 8 bits. A 300-byte payload
        // gets a prefix of 44 but is still copied in full.
        writeData8(len, data, offset, offsetPlus);
        writeData(valueData, data, offsetPlus.getValue(), offsetPlus);
    }

    /**  Writes a block of opaque data to a data array with a 8-bit size specifier.
      *  @param valueData The data to write to the buffer.
      *  @param data The data to write the data to.
      *  @param offset The offset into the buffer to write the data to.
    */
    static public void writeDataOpaque8(byte[] valueData, byte[] data, int offset) {
        int offsetPlus = 0;
        IntegerHolder _hoffsetPlus = new IntegerHolder(offsetPlus);
        writeDataOpaque8(valueData, data, offset, _hoffsetPlus);
        offsetPlus = _hoffsetPlus.getValue();
    }

    /**  Writes array of bytes to a stream.
      *  @param value The value to write to the stream.
      *  @param stream The stream to write the value to.
    */
    static public void writeStream(byte[] value, ByteOutputStream stream) {
        // Bytes go out in the order given, and this method has no length prefix.
        stream.writeBuffer(value);
    }

    /**  Writes an unsigned 16-bit integer value to network bytes.
      *  @param value The value to write to the stream.
      *  @param stream The stream to write the value to.
    */
    static public void writeStream16(int value, ByteOutputStream stream) {
        writeStream(toBytes16(value), stream);
    }

    /**  Writes an unsigned 24-bit integer value to network bytes.
      *  @param value The value to write to the stream.
      *  @param stream The stream to write the value to.
    */
    static public void writeStream24(int value, ByteOutputStream stream) {
        writeStream(toBytes24(value), stream);
    }

    /**  Writes an unsigned 32-bit long value to network bytes.
      *  @param value The value to write to the stream.
      *  @param stream The stream to write the value to.
    */
    static public void writeStream32(long value, ByteOutputStream stream) {
        writeStream(toBytes32(value), stream);
    }

    /**  Writes an unsigned 40-bit long value to network bytes.
      *  @param value The value to write to the stream.
      *  @param stream The stream to write the value to.
    */
    static public void writeStream40(long value, ByteOutputStream stream) {
        writeStream(toBytes40(value), stream);
    }

    /**  Writes an unsigned 48-bit long value to network bytes.
      *  @param value The value to write to the stream.
      *  @param stream The stream to write the value to.
    */
    static public void writeStream48(long value, ByteOutputStream stream) {
        writeStream(toBytes48(value), stream);
    }

    /**  Writes an unsigned 56-bit long value to network bytes.
      *  @param value The value to write to the stream.
      *  @param stream The stream to write the value to.
    */
    static public void writeStream56(long value, ByteOutputStream stream) {
        writeStream(toBytes56(value), stream);
    }

    /**  Writes an unsigned 64-bit long value to network bytes.
      *  @param value The value to write to the stream.
      *  @param stream The stream to write the value to.
    */
    static public void writeStream64(long value, ByteOutputStream stream) {
        writeStream(toBytes64(value), stream);
    }

    /**  Writes an unsigned 8-bit value to network bytes.
      *  @param value The value to write to the stream.
      *  @param stream The stream to write the value to.
    */
    static public void writeStream8(int value, ByteOutputStream stream) {
        writeStream(toBytes8(value), stream);
    }

    /**  Writes a block of opaque stream with a 16-bit size specifier.
      *  @param valueData The data to write to the stream.
      *  @param stream The stream to write the data to.
    */
    static public void writeStreamOpaque16(byte[] valueData, ByteOutputStream stream) {
        // The prefix has to come first, to match readStreamOpaque16.
        writeStream16(ArrayExtensions.getLength(valueData), stream);
        writeStream(valueData, stream);
    }

    /**  Writes a block of opaque stream with a 24-bit size specifier.
      *  @param valueData The data to write to the stream.
      *  @param stream The stream to write the data to.
    */
    static public void writeStreamOpaque24(byte[] valueData, ByteOutputStream stream) {
        // The prefix has to come first, to match readStreamOpaque24.
        writeStream24(ArrayExtensions.getLength(valueData), stream);
        writeStream(valueData, stream);
    }

    /**  Writes a block of opaque stream with a 32-bit size specifier.
      *  @param valueData The data to write to the stream.
      *  @param stream The stream to write the data to.
    */
    static public void writeStreamOpaque32(byte[] valueData, ByteOutputStream stream) {
        // The prefix has to come first, to match readStreamOpaque32.
        writeStream32(ArrayExtensions.getLength(valueData), stream);
        writeStream(valueData, stream);
    }

    /**  Writes a block of opaque stream with a 40-bit size specifier.
      *  @param valueData The data to write to the stream.
      *  @param stream The stream to write the data to.
    */
    static public void writeStreamOpaque40(byte[] valueData, ByteOutputStream stream) {
        writeStream40(ArrayExtensions.getLength(valueData), stream);
        writeStream(valueData, stream);
    }

    /**  Writes a block of opaque stream with a 48-bit size specifier.
      *  @param valueData The data to write to the stream.
      *  @param stream The stream to write the data to.
    */
    static public void writeStreamOpaque48(byte[] valueData, ByteOutputStream stream) {
        writeStream48(ArrayExtensions.getLength(valueData), stream);
        writeStream(valueData, stream);
    }

    /**  Writes a block of opaque stream with a 56-bit size specifier.
      *  @param valueData The data to write to the stream.
      *  @param stream The stream to write the data to.
    */
    static public void writeStreamOpaque56(byte[] valueData, ByteOutputStream stream) {
        writeStream56(ArrayExtensions.getLength(valueData), stream);
        writeStream(valueData, stream);
    }

    /**  Writes a block of opaque stream with a 64-bit size specifier.
      *  @param valueData The data to write to the stream.
      *  @param stream The stream to write the data to.
    */
    static public void writeStreamOpaque64(byte[] valueData, ByteOutputStream stream) {
        writeStream64(ArrayExtensions.getLength(valueData), stream);
        writeStream(valueData, stream);
    }

    /**  Writes a block of opaque stream with a 8-bit size specifier.
      *  @param valueData The data to write to the stream.
      *  @param stream The stream to write the data to.
    */
    static public void writeStreamOpaque8(byte[] valueData, ByteOutputStream stream) {
        // The cast in toBytes8 keeps only the low 8 bits of the length, so only payloads of up to
        // 255 bytes give a prefix that matches their size.
        writeStream8(ArrayExtensions.getLength(valueData), stream);
        writeStream(valueData, stream);
    }

}
