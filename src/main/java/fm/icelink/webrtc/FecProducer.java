package fm.icelink.webrtc;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Sends media with ULP FEC (RFC 5109) inside RED (RFC 2198): wraps each media packet in a RED
 * packet, groups the media packets of up to the set number of frames (at most 48 packets), and
 * when a group is complete makes its FEC packets, which are sent wrapped in RED too.
 */
class FecProducer {
    private FecContext _context;
    private FecProtectionParameters _parameters = new FecProtectionParameters();
    private ArrayList<byte[]> _mediaPackets = new ArrayList<byte[]>();
    /**
     * Frames in the current group, counted by marker bits.
     */
    private int _frames;
    /** The fixed header of the group's last media packet, for the FEC packets' headers. */
    private byte[] _lastHeader;
    private LinkedList<byte[]> _fecPackets = new LinkedList<byte[]>();

    public FecProducer(FecContext context) {
        _context = context;
    }

    /**
     * Sets the protection for the next group. The first-partition count is for protecting the
     * start of a VP8 frame more strongly, which this producer does not do, so it is not used.
     */
    public void setFecParameters(FecProtectionParameters parameters, int numberFirstPartition) {
        // The limits are read on every add, so a change applies to the group already being filled.
        _parameters = parameters;
    }

    /**
     * Wraps a media packet (header, then payloadLength bytes) in RED: the same header with the
     * RED payload type (marker kept), one RED block header holding the media payload type, then
     * the payload.
     */
    public FecRedPacket buildRedPacket(byte[] data, int payloadLength, int rtpHeaderLength, int redPayloadType) {
        byte[] red = new byte[rtpHeaderLength + 1 + payloadLength];
        System.arraycopy(data, 0, red, 0, rtpHeaderLength);
        // Keeps the marker (0x80) and swaps in the RED payload type.
        red[1] = (byte)((data[1] & 0x80) | (redPayloadType & 0x7F));
        // The single RED block header: F bit clear, meaning the last block, and the original
        // payload type, as RFC 2198 lays it out.
        red[rtpHeaderLength] = (byte)(data[1] & 0x7F);
        System.arraycopy(data, rtpHeaderLength, red, rtpHeaderLength + 1, payloadLength);
        return new FecRedPacket(red, red.length);
    }

    /**
     * Adds a media packet to the group. A frame ends at a packet with the marker bit; when the
     * group holds the set number of frames, or 48 packets, its FEC packets are made. Returns false
     * for a packet too short to be RTP.
     */
    public boolean addRtpPacketAndGenerateFec(byte[] data, int payloadLength, int rtpHeaderLength) {
        // The RTP fixed header is 12 bytes; a shorter header length or buffer is rejected, leaving
        // the group unchanged.
        if (rtpHeaderLength < 12 || data.length < rtpHeaderLength + payloadLength) {
            return false;
        }
        // Copied, so the caller may reuse its buffer after this returns.
        byte[] packet = new byte[rtpHeaderLength + payloadLength];
        System.arraycopy(data, 0, packet, 0, packet.length);
        _mediaPackets.add(packet);
        // Kept for getFecPacket, which copies this header into each FEC packet.
        _lastHeader = packet;
        if ((data[1] & 0x80) != 0) {
            _frames++;
        }
        // The group ends at the frame limit or at 48 packets, the most a 48-bit mask covers.
        if (_frames >= _parameters.getMaxFecFrames() || _mediaPackets.size() >= FecContext.MaxMediaPackets) {
            // The FEC rate is out of 256, rounded to nearest, with at least one packet. For
            // example, 10 packets at rate 51: (510 + 128) >> 8 = 2.
            int numFec = Math.max(1, (_mediaPackets.size() * _parameters.getFecRate() + 128) >> 8);
            _fecPackets.addAll(_context.generate(_mediaPackets, numFec));
            _mediaPackets = new ArrayList<byte[]>();
            _frames = 0;
        }
        return true;
    }

    /** Whether FEC packets are waiting to be sent. */
    public boolean getFecAvailable() {
        return !_fecPackets.isEmpty();
    }

    /**
     * Takes the next FEC packet, wrapped in RED: the group's last media header with the given
     * sequence number, the RED payload type and no marker, a RED block header holding the ULP FEC
     * payload type, then the FEC payload.
     */
    public FecRedPacket getFecPacket(int redPayloadType, int fecPayloadType, int sequenceNumber, int rtpHeaderLength) {
        // Call only when getFecAvailable is true; on an empty queue poll returns null and
        // fec.length throws.
        byte[] fec = _fecPackets.poll();
        byte[] red = new byte[rtpHeaderLength + 1 + fec.length];
        System.arraycopy(_lastHeader, 0, red, 0, rtpHeaderLength);
        // The marker is cleared and byte 1 holds only the RED payload type.
        red[1] = (byte)(redPayloadType & 0x7F);
        // The caller supplies the sequence number so FEC packets take their place in the media
        // numbering.
        red[2] = (byte)(sequenceNumber >> 8);
        red[3] = (byte)sequenceNumber;
        red[rtpHeaderLength] = (byte)(fecPayloadType & 0x7F);
        System.arraycopy(fec, 0, red, rtpHeaderLength + 1, fec.length);
        return new FecRedPacket(red, red.length);
    }
}
