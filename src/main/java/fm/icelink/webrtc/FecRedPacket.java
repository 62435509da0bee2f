package fm.icelink.webrtc;

/**
 * A RED packet (RFC 2198) built by the FEC producer: the first length bytes of the data.
 */
class FecRedPacket {
    private byte[] _data;
    private int _length;

    /**
     * Keeps the given array itself; only the first length bytes are the RED packet.
     */
    public FecRedPacket(byte[] data, int length) {
        _data = data;
        _length = length;
    }

    public byte[] getData() {
        return _data;
    }

    public int getLength() {
        return _length;
    }
}
