package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A sender report (RFC 3550 6.4.1, packet type 200): sender info, then report blocks. The sending
 * stream treats 0 in the NTP timestamp, RTP timestamp, packet count and octet count as unset.
 */
class RTCPSrPacket extends RTCPReportPacket {
    private long _ntpTimestamp;
    private long _rtpTimestamp;
    private long _packetCount;
    private long _octetCount;

    int getPacketType() {
        return 200;
    }

    /**
     * Sender info is 24 bytes: source 4, NTP 8, RTP timestamp 4, packet count 4 and octet count 4.
     * readBody starts the blocks at 24 to match.
     */
    byte[] getBody() {
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(getSynchronizationSource()));
        bytes.addRange(BitAssistant.getLongBytesNetwork(_ntpTimestamp));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_rtpTimestamp));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_packetCount));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_octetCount));
        bytes.addRange(getReportBlockBytes());
        return bytes.toArray();
    }

    void readBody(int count, byte[] body) {
        setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(body, 0));
        setNTPTimestamp(BitAssistant.toLongNetwork(body, 4));
        setRTPTimestamp(BitAssistant.toLongFromIntegerNetwork(body, 12));
        setPacketCount(BitAssistant.toLongFromIntegerNetwork(body, 16));
        setOctetCount(BitAssistant.toLongFromIntegerNetwork(body, 20));
        readReportBlocks(count, body, 24);
    }

    /**
     * The 64-bit NTP time the report was sent: seconds since 1900 in the high 32 bits, the
     * fraction in the low 32.
     */
    public long getNTPTimestamp() {
        return _ntpTimestamp;
    }

    /**
     * Example: 1.5 seconds after the epoch is 0x0000000180000000.
     */
    public void setNTPTimestamp(long value) {
        _ntpTimestamp = value;
    }

    public long getRTPTimestamp() {
        return _rtpTimestamp;
    }

    public void setRTPTimestamp(long value) {
        _rtpTimestamp = value;
    }

    public long getPacketCount() {
        return _packetCount;
    }

    public void setPacketCount(long value) {
        _packetCount = value;
    }

    public long getOctetCount() {
        return _octetCount;
    }

    public void setOctetCount(long value) {
        _octetCount = value;
    }
}
