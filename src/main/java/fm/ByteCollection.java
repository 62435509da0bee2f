/*
 * Stores bytes in a backing array with a separate count of bytes in use. The array starts at 16
 * bytes or the initial data length and grows on demand. Reads and removals check ranges against
 * count, not the array size, and getRange and toArray return copies.
 */
package fm;

import java.util.Arrays;

/**
 * A growable list of bytes.
 */
public class ByteCollection {
    private byte[] bytes;
    private int count;

    public ByteCollection() {
        bytes = new byte[16];
    }

    public ByteCollection(byte[] data) {
        // Copies data into a backing array of at least 16 bytes, so later changes do not touch the
        // caller's array.
        bytes = Arrays.copyOf(data, Math.max(16, data.length));
        count = data.length;
    }

    public int getCount() {
        return count;
    }

    public byte get(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("Index " + index + " is outside the collection of " + count + " bytes.");
        }
        return bytes[index];
    }

    public void add(byte value) {
        addRange(new byte[] { value });
    }

    public void addRange(byte[] data) {
        if (count + data.length > bytes.length) {
            // Grows to double the size or to the exact size needed, whichever is larger. For
            // example, 16 bytes holding 10 plus 30 new ones becomes 40, not 32.
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, count + data.length));
        }
        System.arraycopy(data, 0, bytes, count, data.length);
        count += data.length;
    }

    /**
     * A copy of count bytes from index on.
     */
    public byte[] getRange(int index, int count) {
        if (index < 0 || count < 0 || index + count > this.count) {
            throw new IndexOutOfBoundsException("Range " + index + "+" + count + " is outside the collection of " + this.count + " bytes.");
        }
        return Arrays.copyOfRange(bytes, index, index + count);
    }

    public void removeRange(int index, int count) {
        if (index < 0 || count < 0 || index + count > this.count) {
            throw new IndexOutOfBoundsException("Range " + index + "+" + count + " is outside the collection of " + this.count + " bytes.");
        }
        // Shifts the bytes after the range down over it. The stale bytes left at the end stay in
        // the array but fall outside count.
        System.arraycopy(bytes, index + count, bytes, index, this.count - index - count);
        this.count -= count;
    }

    public byte[] toArray() {
        return Arrays.copyOf(bytes, count);
    }
}
