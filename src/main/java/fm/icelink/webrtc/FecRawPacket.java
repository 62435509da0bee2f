package fm.icelink.webrtc;

/**
 * A media RTP packet, whole, that the FEC receiver took out of a RED packet or recovered from
 * FEC: the first length bytes of the data.
 */
class FecRawPacket {
    private byte[] _data;
    private int _length;

    /**
     * Keeps the given array itself; bytes past length are not part of the packet.
     */
    public FecRawPacket(byte[] data, int length) {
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
