package fm.icelink.webrtc;

/**
 * Reads and writes the samples of 16-bit signed PCM audio, big-endian (network order, as RTP's
 * L16 carries them).
 */
public class SoundUtility {
    /** Reads the sample that starts at the index. */
    public static short readPcmShort(byte[] data, int index) {
        // Masking stops the low byte's sign from filling the high bits; 0x01 0xFF reads as 0x01FF,
        // 511.
        return (short)(((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF));
    }

    /** Writes the sample at the index. */
    public static void writePcmShort(short value, byte[] data, int index) {
        // High byte first; the cast keeps only the low 8 bits.
        data[index] = (byte)(value >> 8);
        data[index + 1] = (byte)value;
    }
}
