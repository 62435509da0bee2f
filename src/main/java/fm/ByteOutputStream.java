package fm;

import java.io.ByteArrayOutputStream;

/**
 * Writes to a growing array of bytes.
 */
public class ByteOutputStream extends ByteArrayOutputStream {

    public void writeBuffer(byte[] buffer) {
        // Writes the whole array; a null buffer throws NullPointerException.
        write(buffer, 0, buffer.length);
    }
}
