/*
 * Builds and parses an SDES body as a run of chunks. Each chunk pads itself to a 32-bit boundary,
 * so the body stays a multiple of 4 bytes. The header count is the number of chunks.
 */
package fm.icelink;

import fm.ByteCollection;
import fm.IntegerHolder;

/**
 * A source description (RFC 3550 6.5, packet type 202): one chunk per source.
 */
class RTCPSdesPacket extends RTCPPacket {
    private RTCPSourceDescriptionChunk[] _sourceDescriptionChunks = new RTCPSourceDescriptionChunk[0];

    int getPacketType() {
        return 202;
    }

    int getCountField() {
        return _sourceDescriptionChunks.length;
    }

    byte[] getBody() {
        ByteCollection bytes = new ByteCollection();
        for (RTCPSourceDescriptionChunk chunk : _sourceDescriptionChunks) {
            bytes.addRange(chunk.getBytes());
        }
        return bytes.toArray();
    }

    void readBody(int count, byte[] body) {
        RTCPSourceDescriptionChunk[] chunks = new RTCPSourceDescriptionChunk[count];
        // One holder is shared by every parse call, and each call moves it past its own chunk and
        // padding, so the next chunk starts where the last one ended.
        IntegerHolder offset = new IntegerHolder(0);
        for (int i = 0; i < count; i++) {
            chunks[i] = RTCPSourceDescriptionChunk.parseBytes(body, offset);
        }
        setSourceDescriptionChunks(chunks);
    }

    public RTCPSourceDescriptionChunk[] getSourceDescriptionChunks() {
        return _sourceDescriptionChunks;
    }

    public void setSourceDescriptionChunks(RTCPSourceDescriptionChunk[] value) {
        _sourceDescriptionChunks = value;
    }
}
