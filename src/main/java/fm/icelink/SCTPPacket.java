package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

import java.util.ArrayList;
import java.util.zip.CRC32C;

/**
 * An SCTP packet (RFC 4960 3): the common header and its chunks. The checksum is CRC32c
 * (RFC 4960 appendix B, RFC 3309) over the packet with the checksum field zero, stored least
 * significant byte first. Parsing handles chunk types it does not know by the upper two bits of
 * the type (RFC 4960 3.2): 00 stop, 01 stop and report, 10 skip, 11 skip and report. On a stop
 * the chunks before it are kept and the rest of the packet is dropped.
 */
class SCTPPacket {

    private SCTPCommonHeader _header;
    private SCTPChunk[] _chunks;
    private SCTPChunk[] _unrecognizedChunks = new SCTPChunk[0];

    public SCTPPacket(SCTPCommonHeader header, SCTPChunk[] chunks) {
        _header = header;
        _chunks = chunks;
    }

    public SCTPCommonHeader getHeader() {
        return _header;
    }

    public SCTPChunk[] getChunks() {
        return _chunks;
    }

    /**
     * Chunks of unknown types whose type asks for an Unrecognized Chunk Type report.
     */
    public SCTPChunk[] getUnrecognizedChunksThatShouldBeReportedToSender() {
        return _unrecognizedChunks;
    }

    /**
     * The packet with its checksum filled in.
     */
    public byte[] getBytes() {
        ByteCollection bytes = new ByteCollection(_header.getBytes());
        for (SCTPChunk chunk : _chunks) {
            bytes.addRange(chunk.getBytes());
        }
        byte[] packet = bytes.toArray();
        // The CRC reads bytes 8 to 11 as zero, so whatever the header wrote there does not affect
        // it; the result then overwrites those four bytes.
        BitAssistant.copy(BitAssistant.getIntegerBytesFromLong(crc32c(packet, 0, packet.length)), 0, packet, 8, 4);
        return packet;
    }

    private static long crc32c(byte[] bytes, int offset, int length) {
        CRC32C crc = new CRC32C();
        // Four zero bytes stand in for the checksum field, so sending and verifying share one
        // routine; length must be at least 12.
        crc.update(bytes, offset, 8);
        crc.update(new byte[4]);
        crc.update(bytes, offset + 12, length - 12);
        return crc.getValue();
    }

    public static boolean verifyCRC32cChecksum(byte[] bytes, int offset, int length) {
        // The length test must come first, because crc32c throws on a packet shorter than the
        // common header.
        return length >= 12 && BitAssistant.toLongFromInteger(bytes, offset + 8) == crc32c(bytes, offset, length);
    }

    /**
     * Parses a packet; throws if a chunk is malformed. The checksum is not checked here.
     */
    public static SCTPPacket parseBytes(byte[] bytes, int offset, int length) throws Exception {
        if (length < 12) {
            throw new Exception("SCTP: packet shorter than its common header.");
        }
        ArrayList<SCTPChunk> chunks = new ArrayList<SCTPChunk>();
        ArrayList<SCTPChunk> unrecognized = new ArrayList<SCTPChunk>();
        int end = offset + length;
        int index = offset + 12;
        boolean stop = false;
        // Fewer than 4 remaining bytes cannot hold a chunk header, so they are ignored.
        while (!stop && index + 4 <= end) {
            int type = bytes[index] & 0xFF;
            int flags = bytes[index + 1] & 0xFF;
            int chunkLength = BitAssistant.toIntegerFromShortNetwork(bytes, index + 2);
            // A length under 4 would leave index where it is and loop forever; a length past the
            // end would read outside the packet.
            if (chunkLength < 4 || index + chunkLength > end) {
                throw new Exception("SCTP: malformed chunk length.");
            }
            SCTPChunk chunk = parseChunk(type, flags, BitAssistant.subArray(bytes, index + 4, chunkLength - 4));
            if (chunk != null) {
                chunks.add(chunk);
            } else {
                // Bit 0x40 set asks for a report, so the chunk is kept whole, header included.
                if ((type & 0x40) != 0) {
                    unrecognized.add(new SCTPChunk.Unrecognized(BitAssistant.subArray(bytes, index, chunkLength)));
                }
                // Bit 0x80 clear stops parsing; chunks already read stay in the packet.
                stop = (type & 0x80) == 0;
            }
            // The length field excludes padding, but chunks start on 4-byte boundaries: a length
            // of 17 advances by 20.
            index += (chunkLength + 3) & ~3;
        }
        SCTPPacket packet = new SCTPPacket(SCTPCommonHeader.parseBytes(bytes, offset), chunks.toArray(new SCTPChunk[0]));
        packet._unrecognizedChunks = unrecognized.toArray(new SCTPChunk[0]);
        return packet;
    }

    /**
     * Returns null for a type it does not know; parseBytes then applies the upper-bit rules.
     */
    private static SCTPChunk parseChunk(int type, int flags, byte[] value) throws Exception {
        if (type == SCTPChunkType.getData()) {
            return SCTPDataChunk.parseBytes(flags, value);
        } else if (type == SCTPChunkType.getInit()) {
            return SCTPInitChunk.parseBytes(value);
        } else if (type == SCTPChunkType.getInitAck()) {
            return SCTPInitAckChunk.parseBytes(value);
        } else if (type == SCTPChunkType.getSack()) {
            return SCTPSackChunk.parseBytes(value);
        } else if (type == SCTPChunkType.getHeartbeat()) {
            return SCTPHeartbeatChunk.parseBytes(value);
        } else if (type == SCTPChunkType.getHeartbeatAck()) {
            return SCTPHeartbeatAckChunk.parseBytes(value);
        } else if (type == SCTPChunkType.getAbort()) {
            return new SCTPAbortChunk(flags, SCTPErrorCause.parseCauses(value));
        } else if (type == SCTPChunkType.getError()) {
            return new SCTPErrorChunk(SCTPErrorCause.parseCauses(value));
        } else if (type == SCTPChunkType.getCookieEcho()) {
            return new SCTPCookieEchoChunk(value);
        } else if (type == SCTPChunkType.getCookieAck()) {
            return new SCTPCookieAckChunk();
        }
        return null;
    }
}
