package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.DateExtensions;
import fm.Encoding;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.StringExtensions;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * The "google-data" RTP data format: each message is one RTP packet whose payload is 4 reserved
 * bytes (sent as zero, skipped on receipt) followed by the UTF-8 text. A packet may not exceed
 * 1200 bytes, header included, so it is never fragmented at the IP layer.
 */
class GoogleDataCodec extends DataChannelCodec {
    /**
     * The reserved bytes that come before the text in every payload.
     */
    private static int _reservedLength = 4;
    private static int _maxPacketLength = 1200;

    /**
     * Timestamps count clock-rate units from the codec's creation, starting at a random value.
     */
    private long _timestampOffset = LockedRandomizer.next(0x10000000);
    private long _startTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());

    @Override
    public byte[] encode(String data) {
        // The lengths below count these UTF-8 bytes, not characters.
        return Encoding.getUTF8().getBytes(data);
    }

    @Override
    public String decode(byte[] encodedFrame) {
        return Encoding.getUTF8().getString(encodedFrame, 0, ArrayExtensions.getLength(encodedFrame));
    }

    /**
     * One packet per message: the reserved bytes and the encoded text. A message too long for one
     * packet is refused.
     */
    @Override
    public RTPPacket[] packetize(byte[] encodedFrame) throws Exception {
        int length = ArrayExtensions.getLength(encodedFrame);
        // The limit covers header, reserved bytes and text; with a 12-byte header, at most 1184
        // text bytes fit.
        if (RTPPacket.getHeaderLength() + _reservedLength + length > _maxPacketLength) {
            throw new Exception(StringExtensions.format("Data-channel message of {0} bytes is too long; at most {1} bytes fit in one packet.", IntegerExtensions.toString(length), IntegerExtensions.toString(_maxPacketLength - RTPPacket.getHeaderLength() - _reservedLength)));
        }
        // The first 4 bytes stay zero.
        byte[] payload = new byte[_reservedLength + length];
        BitAssistant.copy(encodedFrame, 0, payload, _reservedLength, length);
        RTPPacket packet = new RTPPacket(payload);
        // Elapsed time since creation, in 100 ns ticks. One second is 10,000,000 ticks, which at a
        // 90000 Hz clock adds 90000 to the timestamp.
        long elapsedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow()) - _startTicks;
        // Ticks are 100 ns, so units = ticks * clockRate / 10^7, kept to 32 bits.
        packet.setTimestamp((_timestampOffset + elapsedTicks * super.getClockRate() / 10000000L) & 0xFFFFFFFFL);
        return new RTPPacket[] { packet };
    }

    /**
     * Returns the text bytes after the reserved bytes, or null for a payload shorter than them.
     */
    @Override
    public byte[] depacketize(RTPPacket packet) {
        byte[] payload = packet.getPayload();
        if (payload == null || ArrayExtensions.getLength(payload) < _reservedLength) {
            return null;
        }
        return BitAssistant.subArray(payload, _reservedLength);
    }

    /**
     * RTCP feedback is ignored, and destroy has nothing to release.
     */
    @Override
    public void processRTCP(RTCPPacket[] packets) {
    }

    @Override
    public void destroy() {
    }
}
