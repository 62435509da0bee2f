package fm.icelink;

/**
 * Application layer feedback (RFC 4585 6.4: payload-specific feedback, format 15) with
 * application-defined data, zero-padded to a multiple of 4 bytes.
 */
class RTCPAfbPacket extends RTCPFeedbackPacket {
    private byte[] _data = new byte[0];

    int getPacketType() {
        return 206;
    }

    int getCountField() {
        return 15;
    }

    byte[] getFeedbackControlInformation() {
        // Padding bytes stay zero after the copy. E.g. 5 bytes of data give an 8-byte FCI.
        byte[] fci = new byte[_data.length + RTCPPacket.getPadding(_data.length).length];
        System.arraycopy(_data, 0, fci, 0, _data.length);
        return fci;
    }

    void readFeedbackControlInformation(byte[] fci) {
        // The FCI holds no data length, so any padding in fci stays in the data.
        _data = fci;
    }

    public byte[] getData() {
        return _data;
    }

    public void setData(byte[] value) {
        _data = value;
    }
}
