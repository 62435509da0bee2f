package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A generic NACK (RFC 4585 6.2.1: transport-layer feedback, format 1). Each FCI entry holds a
 * lost packet's sequence number (PID) and a bitmask of the 16 packets after it that are lost too
 * (BLP); entry i is packetIds[i] with lostPacketBitmasks[i].
 */
class RTCPGenericNackPacket extends RTCPFeedbackPacket {
    /**
     * These arrays run in parallel. getFeedbackControlInformation indexes the bitmasks by each
     * packet id's position, so lostPacketBitmasks must be at least as long as packetIds.
     */
    private int[] _packetIds = new int[0];
    private int[] _lostPacketBitmasks = new int[0];

    int getPacketType() {
        return 205;
    }

    /**
     * Feedback format 1. RTCPPacket.create builds this class only for type 205 with format 1.
     */
    int getCountField() {
        return 1;
    }

    byte[] getFeedbackControlInformation() {
        ByteCollection bytes = new ByteCollection();
        for (int i = 0; i < _packetIds.length; i++) {
            bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_packetIds[i]));
            bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_lostPacketBitmasks[i]));
        }
        return bytes.toArray();
    }

    void readFeedbackControlInformation(byte[] fci) {
        // Each entry is 4 bytes: a 2-byte PID, then a 2-byte BLP. A tail shorter than a whole
        // entry is dropped; for example, 10 bytes give 2 entries.
        int count = fci.length / 4;
        _packetIds = new int[count];
        _lostPacketBitmasks = new int[count];
        for (int i = 0; i < count; i++) {
            _packetIds[i] = BitAssistant.toIntegerFromShortNetwork(fci, 4 * i);
            _lostPacketBitmasks[i] = BitAssistant.toIntegerFromShortNetwork(fci, 4 * i + 2);
        }
    }

    public int[] getPacketIds() {
        return _packetIds;
    }

    public void setPacketIds(int[] value) {
        _packetIds = value;
    }

    public int[] getLostPacketBitmasks() {
        return _lostPacketBitmasks;
    }

    public void setLostPacketBitmasks(int[] value) {
        _lostPacketBitmasks = value;
    }
}
