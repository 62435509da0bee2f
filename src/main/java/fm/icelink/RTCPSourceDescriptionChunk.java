package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

import java.util.ArrayList;

/**
 * One SDES chunk: a source and its items, ended by a zero type byte and padded with zeros to a
 * 32-bit boundary.
 */
class RTCPSourceDescriptionChunk {
    private long _synchronizationSource;
    private RTCPSourceDescriptionItem[] _sourceDescriptionItems = new RTCPSourceDescriptionItem[0];

    public byte[] getBytes() {
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_synchronizationSource));
        for (RTCPSourceDescriptionItem item : _sourceDescriptionItems) {
            bytes.addRange(item.getBytes());
        }
        // At least one zero byte ends the item list.
        bytes.add((byte)0);
        // Padding is measured over the chunk with its terminator, so each chunk is a multiple of
        // 4. A source, a 4-byte-text item and the terminator make 11 bytes, so 1 padding byte
        // follows.
        bytes.addRange(RTCPPacket.getPadding(bytes.getCount()));
        return bytes.toArray();
    }

    /**
     * Reads a chunk at offset and moves offset past it and its padding.
     */
    static RTCPSourceDescriptionChunk parseBytes(byte[] bytes, IntegerHolder offset) {
        RTCPSourceDescriptionChunk chunk = new RTCPSourceDescriptionChunk();
        int start = offset.getValue();
        chunk.setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(bytes, start));
        int position = start + 4;
        ArrayList<RTCPSourceDescriptionItem> items = new ArrayList<RTCPSourceDescriptionItem>();
        // Items run until a zero type byte. Running past the array throws, and
        // RTCPPacket.parseBytes turns that into no packets.
        while (bytes[position] != 0) {
            int length = bytes[position + 1] & 0xFF;
            items.add(RTCPSourceDescriptionItem.parseBytes(bytes, position, length));
            position += 2 + length;
        }
        position++;
        chunk.setSourceDescriptionItems(items.toArray(new RTCPSourceDescriptionItem[0]));
        // Padding is measured from the chunk start. Example: start 0 and position 9 after the
        // terminator move offset to 12.
        offset.setValue(position + RTCPPacket.getPadding(position - start).length);
        return chunk;
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    public RTCPSourceDescriptionItem[] getSourceDescriptionItems() {
        return _sourceDescriptionItems;
    }

    public void setSourceDescriptionItems(RTCPSourceDescriptionItem[] value) {
        _sourceDescriptionItems = value;
    }
}
