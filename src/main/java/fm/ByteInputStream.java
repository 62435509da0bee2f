package fm;

import java.io.ByteArrayInputStream;

/**
 * Reads from an array of bytes.
 */
public class ByteInputStream extends ByteArrayInputStream {

    /**
     * The array is read in place, not copied, so later writes to it show in reads.
     */
    public ByteInputStream(byte[] bytes) {
        super(bytes);
    }
}
