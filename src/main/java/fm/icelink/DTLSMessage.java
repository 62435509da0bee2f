package fm.icelink;

import java.util.ArrayList;

/**
 * One DTLS record as it travels in a datagram (RFC 6347 4.1): a 13-byte header (content type,
 * version, epoch, sequence number, length) and the fragment.
 */
class DTLSMessage {
    private static final int headerLength = 13;

    private int contentType;
    private byte[] raw;

    private DTLSMessage(int contentType, byte[] raw) {
        this.contentType = contentType;
        this.raw = raw;
    }

    /**
     * A datagram may hold several records back to back. A record cut short by the end of the
     * datagram is dropped, along with anything after it.
     */
    public static DTLSMessage[] parseMultiple(byte[] data) {
        ArrayList<DTLSMessage> messages = new ArrayList<DTLSMessage>();
        int offset = 0;
        // Stops once fewer than 13 bytes remain, so a trailing stub that cannot hold a header is
        // ignored.
        while (offset + headerLength <= data.length) {
            // Bytes 11 and 12 are the big-endian fragment length. For example, 0x01 0x2C is 300,
            // so the record spans 313 bytes.
            int length = ((data[offset + 11] & 0xff) << 8) | (data[offset + 12] & 0xff);
            if (offset + headerLength + length > data.length) {
                break;
            }
            byte[] raw = new byte[headerLength + length];
            System.arraycopy(data, offset, raw, 0, raw.length);
            // The first byte is the content type, masked to 0-255.
            messages.add(new DTLSMessage(data[offset] & 0xff, raw));
            offset += raw.length;
        }
        // Empty for data shorter than one header.
        return messages.toArray(new DTLSMessage[0]);
    }

    /**
     * See DTLSContentType.
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * The whole record, header included.
     */
    public byte[] getRaw() {
        return raw;
    }
}
