package fm.icelink;

import fm.BitAssistant;

/**
 * A slice loss indication (RFC 4585 6.3.2: payload-specific feedback, format 2): the first lost
 * macroblock (13 bits), the number of lost macroblocks (13 bits) and the picture id (6 bits).
 * Only the first FCI entry is kept.
 */
class RTCPSliPacket extends RTCPFeedbackPacket {
    private int _first;
    private int _number;
    private int _pictureId;

    int getPacketType() {
        return 206;
    }

    int getCountField() {
        return 2;
    }

    byte[] getFeedbackControlInformation() {
        // Packs first into bits 31 to 19, number into 18 to 6 and picture id into 5 to 0, each
        // masked to its width. Example: 1, 2 and 3 give 0x00080083.
        return BitAssistant.getIntegerBytesNetwork((_first & 0x1FFF) << 19 | (_number & 0x1FFF) << 6 | (_pictureId & 0x3F));
    }

    void readFeedbackControlInformation(byte[] fci) {
        int entry = BitAssistant.toIntegerNetwork(fci, 0);
        // The unsigned shift keeps the top 13 bits non-negative.
        _first = entry >>> 19;
        _number = (entry >>> 6) & 0x1FFF;
        _pictureId = entry & 0x3F;
    }

    public int getFirst() {
        return _first;
    }

    public void setFirst(int value) {
        _first = value;
    }

    public int getNumber() {
        return _number;
    }

    public void setNumber(int value) {
        _number = value;
    }

    public int getPictureId() {
        return _pictureId;
    }

    public void setPictureId(int value) {
        _pictureId = value;
    }
}
