/*
 * Holds the reporter's source and the report blocks shared by sender and receiver reports. The
 * header count is the number of blocks. Subclasses write and read their own fields first, then
 * call getReportBlockBytes and readReportBlocks at the offset where the blocks begin.
 */
package fm.icelink;

import fm.ByteCollection;

/**
 * Common part of sender and receiver reports: the sender's source and up to 31 report blocks.
 */
public abstract class RTCPReportPacket extends RTCPPacket {
    private long _synchronizationSource;
    private RTCPReportBlock[] _reportBlocks = new RTCPReportBlock[0];

    int getCountField() {
        return _reportBlocks.length;
    }

    byte[] getReportBlockBytes() {
        ByteCollection bytes = new ByteCollection();
        for (RTCPReportBlock block : _reportBlocks) {
            bytes.addRange(block.getBytes());
        }
        return bytes.toArray();
    }

    /**
     * Reads count blocks of 24 bytes each, starting at offset: with offset 4 and count 2, the
     * blocks start at 4 and 28.
     */
    void readReportBlocks(int count, byte[] body, int offset) {
        RTCPReportBlock[] blocks = new RTCPReportBlock[count];
        for (int i = 0; i < count; i++) {
            blocks[i] = RTCPReportBlock.parseBytes(body, offset + 24 * i);
        }
        setReportBlocks(blocks);
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    public RTCPReportBlock[] getReportBlocks() {
        return _reportBlocks;
    }

    public void setReportBlocks(RTCPReportBlock[] value) {
        _reportBlocks = value;
    }
}
