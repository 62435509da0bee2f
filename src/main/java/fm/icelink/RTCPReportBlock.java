package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * One 24-byte reception report block of a sender or receiver report (RFC 3550 6.4.1). Every
 * field but the source starts at -1, meaning unset; the sending stream fills unset fields in.
 */
public class RTCPReportBlock {
    private long _synchronizationSource;
    /**
     * getBytes writes these fields as they stand, so an unset -1 goes out with all its bits set;
     * fraction lost, for example, goes out as 255.
     */
    private short _fractionLost = -1;
    private int _cumulativeNumberOfPacketsLost = -1;
    private long _extendedHighestSequenceNumberReceived = -1;
    private long _interarrivalJitter = -1;
    private int _lastSenderReportTimestamp = -1;
    private long _delaySinceLastSenderReport = -1;

    public byte[] getBytes() {
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_synchronizationSource));
        // Fraction lost (8 bits) then the cumulative count (24 bits, signed).
        bytes.addRange(BitAssistant.getIntegerBytesNetwork((_fractionLost << 24) | (_cumulativeNumberOfPacketsLost & 0xFFFFFF)));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_extendedHighestSequenceNumberReceived));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_interarrivalJitter));
        bytes.addRange(BitAssistant.getIntegerBytesNetwork(_lastSenderReportTimestamp));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_delaySinceLastSenderReport));
        return bytes.toArray();
    }

    /**
     * Reads 24 bytes from offset: source, fraction and cumulative, highest sequence, jitter, LSR
     * and DLSR, at 0, 4, 8, 12, 16 and 20. All 24 bytes must be present.
     */
    static RTCPReportBlock parseBytes(byte[] bytes, int offset) {
        RTCPReportBlock block = new RTCPReportBlock();
        block.setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(bytes, offset));
        // Fraction lost is the top byte of the word at offset 4, masked to 0 to 255.
        block.setFractionLost((short)(bytes[offset + 4] & 0xFF));
        // Sign-extend the 24-bit count.
        block.setCumulativeNumberOfPacketsLost(BitAssistant.toIntegerNetwork(bytes, offset + 4) << 8 >> 8);
        block.setExtendedHighestSequenceNumberReceived(BitAssistant.toLongFromIntegerNetwork(bytes, offset + 8));
        block.setInterarrivalJitter(BitAssistant.toLongFromIntegerNetwork(bytes, offset + 12));
        // LSR is kept as a signed int, so values with the top bit set read as negative. Compare
        // them as bits.
        block.setLastSenderReportTimestamp(BitAssistant.toIntegerNetwork(bytes, offset + 16));
        block.setDelaySinceLastSenderReport(BitAssistant.toLongFromIntegerNetwork(bytes, offset + 20));
        return block;
    }

    /**
     * The fraction lost as a share of 1: fraction lost / 256. Example: 64 gives 0.25.
     */
    public double getPercentLost() {
        // While fraction lost is unset (-1), this gives -0.00390625.
        return _fractionLost / 256.0;
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    /**
     * Packets lost since the last report, scaled to 0 to 255.
     */
    public short getFractionLost() {
        return _fractionLost;
    }

    public void setFractionLost(short value) {
        _fractionLost = value;
    }

    public int getCumulativeNumberOfPacketsLost() {
        return _cumulativeNumberOfPacketsLost;
    }

    public void setCumulativeNumberOfPacketsLost(int value) {
        _cumulativeNumberOfPacketsLost = value;
    }

    public long getExtendedHighestSequenceNumberReceived() {
        return _extendedHighestSequenceNumberReceived;
    }

    public void setExtendedHighestSequenceNumberReceived(long value) {
        _extendedHighestSequenceNumberReceived = value;
    }

    public long getInterarrivalJitter() {
        return _interarrivalJitter;
    }

    public void setInterarrivalJitter(long value) {
        _interarrivalJitter = value;
    }

    /**
     * LSR: the middle 32 bits of the NTP timestamp of the last sender report received.
     */
    public int getLastSenderReportTimestamp() {
        return _lastSenderReportTimestamp;
    }

    public void setLastSenderReportTimestamp(int value) {
        _lastSenderReportTimestamp = value;
    }

    /**
     * DLSR: time since that sender report arrived, in units of 1/65536 seconds.
     */
    public long getDelaySinceLastSenderReport() {
        return _delaySinceLastSenderReport;
    }

    /**
     * Example: a delay of 1.5 seconds is stored as 98304 (1.5 × 65536).
     */
    public void setDelaySinceLastSenderReport(long value) {
        _delaySinceLastSenderReport = value;
    }
}
