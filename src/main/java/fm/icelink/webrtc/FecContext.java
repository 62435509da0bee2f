package fm.icelink.webrtc;

import java.util.ArrayList;
import java.util.Map;

/**
 * Builds and applies ULP FEC packets (RFC 5109) with one protection level. A FEC packet XORs the
 * protected media packets: the first two header bytes (P, X, CC, M, PT), the timestamp, the
 * length after the 12-byte fixed header, and those bytes themselves, zero-padded to the longest.
 * Its 10-byte FEC header and level-0 header (protection length, then a 16-bit mask, or 48 bits
 * when the L bit is set) say which packets: mask bit i (most significant first) stands for
 * sequence number SN base + i.
 */
class FecContext {
    private static final int _fixedHeaderLength = 12;
    private static final int _fecHeaderLength = 10;
    /** Media packets a 48-bit mask can cover. */
    static final int MaxMediaPackets = 48;

    public FecContext() {
    }

    /**
     * Builds numFec FEC payloads (FEC header, level-0 header and payload) over consecutive media
     * packets (whole RTP packets, at most 48). Media packet i is protected by FEC packet
     * i % numFec.
     */
    public ArrayList<byte[]> generate(ArrayList<byte[]> mediaPackets, int numFec) {
        ArrayList<byte[]> fecPackets = new ArrayList<byte[]>();
        // Also stops at the media count, so asking for more FEC packets than media packets gives
        // one per media packet.
        for (int j = 0; j < numFec && j < mediaPackets.size(); j++) {
            // The first media packet of this FEC packet's set is the base; the others follow at
            // steps of numFec.
            int base = sequenceNumber(mediaPackets.get(j));
            int protectionLength = 0;
            int span = 0;
            for (int i = j; i < mediaPackets.size(); i += numFec) {
                // Protection length is the longest payload after the fixed header; shorter
                // payloads count as zero-padded.
                protectionLength = Math.max(protectionLength, mediaPackets.get(i).length - _fixedHeaderLength);
                span = i - j + 1;
            }
            // Span is counted by index, so it matches the bit positions only for consecutive
            // sequence numbers; over 16 needs the 48-bit mask. For example, numFec 2 over 40
            // packets: j=0 covers 0, 2, ..., 38, span 39.
            boolean longMask = span > 16;
            int maskLength = longMask ? 6 : 2;
            // Payload starts after the 10-byte FEC header, the 2-byte protection length and the
            // mask: at 14, or at 18 with the long mask.
            int payloadStart = _fecHeaderLength + 2 + maskLength;
            byte[] fec = new byte[payloadStart + protectionLength];
            for (int i = j; i < mediaPackets.size(); i += numFec) {
                byte[] media = mediaPackets.get(i);
                int length = media.length - _fixedHeaderLength;
                // XORing in the length lets recovery learn the missing packet's length.
                xorHeader(fec, media, length);
                for (int k = 0; k < length; k++) {
                    fec[payloadStart + k] ^= media[_fixedHeaderLength + k];
                }
                // Sequence difference modulo 65536, so a group that wraps past 65535 still maps to
                // small bits.
                int bit = (sequenceNumber(media) - base) & 0xFFFF;
                fec[_fecHeaderLength + 2 + bit / 8] |= (byte)(0x80 >> (bit % 8));
            }
            // The top two bits replace the XORed version bits: E clear, and L set for the 48-bit
            // mask. P, X and CC stay.
            fec[0] = (byte)((fec[0] & 0x3F) | (longMask ? 0x40 : 0));
            // Bytes 2-3 and 10-11 were not XORed, so the SN base and protection length are simply
            // written.
            fec[2] = (byte)(base >> 8);
            fec[3] = (byte)base;
            fec[_fecHeaderLength] = (byte)(protectionLength >> 8);
            fec[_fecHeaderLength + 1] = (byte)protectionLength;
            fecPackets.add(fec);
        }
        return fecPackets;
    }

    /** Reads the sequence number of a whole RTP packet. */
    static int sequenceNumber(byte[] packet) {
        // Bytes 2 and 3 of the fixed header, big-endian, giving 0 to 65535.
        return ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
    }

    /** XORs a media packet's recovery fields into a FEC header. */
    private static void xorHeader(byte[] fec, byte[] media, int length) {
        fec[0] ^= media[0];
        fec[1] ^= media[1];
        for (int k = 0; k < 4; k++) {
            fec[4 + k] ^= media[4 + k];
        }
        // The payload length after the fixed 12-byte header, not the packet size.
        fec[8] ^= (byte)(length >> 8);
        fec[9] ^= (byte)length;
    }

    /** Gets the sequence numbers a FEC payload protects. */
    public int[] getProtectedSequenceNumbers(byte[] fec) {
        int base = ((fec[2] & 0xFF) << 8) | (fec[3] & 0xFF);
        int maskLength = (fec[0] & 0x40) != 0 ? 6 : 2;
        ArrayList<Integer> numbers = new ArrayList<Integer>();
        // Numbers come out in bit order, from the base upward modulo 65536.
        for (int bit = 0; bit < maskLength * 8; bit++) {
            if ((fec[_fecHeaderLength + 2 + bit / 8] & (0x80 >> (bit % 8))) != 0) {
                numbers.add((base + bit) & 0xFFFF);
            }
        }
        int[] result = new int[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = numbers.get(i);
        }
        return result;
    }

    /**
     * Recovers the one protected media packet missing from the received ones (whole RTP packets
     * by sequence number). The synchronization source comes from the packet that carried the
     * FEC. Returns null unless exactly one is missing.
     */
    public byte[] recover(byte[] fec, long synchronizationSource, Map<Integer, byte[]> mediaPackets) {
        int missing = -1;
        for (int sequenceNumber : getProtectedSequenceNumbers(fec)) {
            if (!mediaPackets.containsKey(sequenceNumber)) {
                // With two gaps, one XOR cannot separate the packets, so nothing is recovered.
                if (missing != -1) {
                    return null;
                }
                missing = sequenceNumber;
            }
        }
        if (missing == -1) {
            return null;
        }
        int payloadStart = _fecHeaderLength + 2 + ((fec[0] & 0x40) != 0 ? 6 : 2);
        // Cloned so the XORs leave the caller's FEC payload unchanged.
        byte[] recovery = fec.clone();
        for (int sequenceNumber : getProtectedSequenceNumbers(fec)) {
            byte[] media = mediaPackets.get(sequenceNumber);
            if (media != null) {
                int length = media.length - _fixedHeaderLength;
                xorHeader(recovery, media, length);
                // Stops at the end of the FEC payload, so a media packet longer than the
                // protection length cannot index past it.
                for (int k = 0; k < length && payloadStart + k < recovery.length; k++) {
                    recovery[payloadStart + k] ^= media[_fixedHeaderLength + k];
                }
            }
        }
        // With every received packet XORed out, bytes 8-9 hold the missing packet's length after
        // its fixed header.
        int length = ((recovery[8] & 0xFF) << 8) | (recovery[9] & 0xFF);
        // A length beyond what the FEC payload carries cannot be rebuilt.
        if (payloadStart + length > recovery.length) {
            return null;
        }
        byte[] packet = new byte[_fixedHeaderLength + length];
        // Version 2 is set fresh; the low six bits (P, X, CC) are the recovered ones.
        packet[0] = (byte)(0x80 | (recovery[0] & 0x3F));
        // Byte 1 carries the recovered marker and payload type.
        packet[1] = recovery[1];
        packet[2] = (byte)(missing >> 8);
        packet[3] = (byte)missing;
        // Bytes 4-7 are the recovered timestamp.
        System.arraycopy(recovery, 4, packet, 4, 4);
        for (int k = 0; k < 4; k++) {
            // The SSRC is written big-endian from the argument, since FEC does not protect it.
            packet[8 + k] = (byte)(synchronizationSource >> (24 - 8 * k));
        }
        System.arraycopy(recovery, payloadStart, packet, _fixedHeaderLength, length);
        return packet;
    }
}
