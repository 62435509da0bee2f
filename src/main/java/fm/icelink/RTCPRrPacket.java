/*
 * Writes and reads a receiver report body: the reporter's 32-bit source, then the report blocks,
 * with the header count saying how many blocks to read.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A receiver report (RFC 3550 6.4.2, packet type 201).
 */
class RTCPRrPacket extends RTCPReportPacket {
    int getPacketType() {
        return 201;
    }

    byte[] getBody() {
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(getSynchronizationSource()));
        bytes.addRange(getReportBlockBytes());
        return bytes.toArray();
    }

    void readBody(int count, byte[] body) {
        setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(body, 0));
        // The blocks start at byte 4 because a receiver report has no sender info.
        readReportBlocks(count, body, 4);
    }
}
