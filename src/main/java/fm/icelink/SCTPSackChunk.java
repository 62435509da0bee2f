/*
 * Builds and reads the value of a SACK chunk. getBytes writes the cumulative TSN ack and window as
 * 32-bit network-order fields, then the two 16-bit counts, then 4 bytes per gap ack block and 4
 * bytes per duplicate TSN. It passes that value to the inherited getBytes with flags 0. parseBytes
 * reads the same layout back from a value that starts after the chunk header, as SCTPPacket passes
 * it.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

/**
 * A SACK chunk (RFC 4960 3.3.4): cumulative TSN ack, advertised receiver window, gap ack blocks
 * (offsets from the cumulative TSN ack) and duplicate TSNs.
 */
class SCTPSackChunk extends SCTPControlChunk {

    private long _cumulativeTSNACK;
    private long _aRwnd;
    private SCTPGapAckBlock[] _gapAckBlocks;
    private long[] _duplicateTSNs;

    public SCTPSackChunk(long cumulativeTSNACK, long aRwnd, SCTPGapAckBlock[] gapAckBlocks, long[] duplicateTSNs) {
        _type = SCTPChunkType.getSack();
        _cumulativeTSNACK = cumulativeTSNACK;
        _aRwnd = aRwnd;
        // Null arrays become empty ones, so getBytes writes counts of 0 and never iterates a null.
        _gapAckBlocks = gapAckBlocks == null ? new SCTPGapAckBlock[0] : gapAckBlocks;
        _duplicateTSNs = duplicateTSNs == null ? new long[0] : duplicateTSNs;
    }

    public long getCumulativeTSNACK() {
        return _cumulativeTSNACK;
    }

    public SCTPGapAckBlock[] getGapAckBlocks() {
        return _gapAckBlocks;
    }

    @Override
    public byte[] getBytes() {
        ByteCollection value = new ByteCollection();
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_cumulativeTSNACK));
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_aRwnd));
        // The counts go before the entries because parseBytes needs the block count to find where
        // the duplicate TSNs start.
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_gapAckBlocks.length));
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_duplicateTSNs.length));
        for (SCTPGapAckBlock block : _gapAckBlocks) {
            value.addRange(block.getBytes());
        }
        for (long tsn : _duplicateTSNs) {
            value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(tsn));
        }
        return getBytes(0, value.toArray());
    }

    public static SCTPSackChunk parseBytes(byte[] value) throws Exception {
        if (value.length < 12) {
            throw new Exception("SCTP: SACK chunk too short.");
        }
        int blockCount = BitAssistant.toIntegerFromShortNetwork(value, 8);
        int duplicateCount = BitAssistant.toIntegerFromShortNetwork(value, 10);
        // Both counts are 16-bit, so their sum cannot overflow; 2 blocks and 1 duplicate need 12 +
        // 4*3 = 24 bytes, and a shorter value throws before any entry is read.
        if (value.length < 12 + 4 * (blockCount + duplicateCount)) {
            throw new Exception("SCTP: SACK chunk shorter than its gap ack blocks and duplicate TSNs.");
        }
        SCTPGapAckBlock[] blocks = new SCTPGapAckBlock[blockCount];
        IntegerHolder offsetPlus = new IntegerHolder(0);
        for (int i = 0; i < blockCount; i++) {
            blocks[i] = SCTPGapAckBlock.parseBytes(value, 12 + 4 * i, offsetPlus);
        }
        long[] duplicates = new long[duplicateCount];
        for (int i = 0; i < duplicateCount; i++) {
            // Duplicates follow all blocks: with 2 blocks, duplicate 0 is read at 12 + 4*2 = 20.
            duplicates[i] = BitAssistant.toLongFromIntegerNetwork(value, 12 + 4 * (blockCount + i));
        }
        return new SCTPSackChunk(BitAssistant.toLongFromIntegerNetwork(value, 0), BitAssistant.toLongFromIntegerNetwork(value, 4), blocks, duplicates);
    }
}
