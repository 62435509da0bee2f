package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * Carries one encoded audio frame per RTP packet, whole, as frame-based audio payloads do
 * (RFC 3551 section 4.2).
 */
public class BasicAudioPadep extends AudioPadep {
    public BasicAudioPadep() {
    }

    /**
     * Puts the frame in one packet stamped with the next timestamp. The third argument is the
     * packet time in milliseconds (PcmCodec passes its packet time), which sets how far the
     * timestamp advances. The sequence number is left unset for the sender to fill in.
     */
    @Override
    public RTPPacket[] packetize(byte[] audio, int clockRate, int packetTime) {
        // The whole frame becomes the payload; nothing splits it, so one frame must fit in one
        // packet.
        RTPPacket packet = new RTPPacket(audio);
        packet.setTimestamp(getNextTimestamp(clockRate, packetTime));
        return new RTPPacket[] { packet };
    }

    /** The payload is the frame. */
    @Override
    public byte[] depacketize(RTPPacket packet) {
        // Returned as is, since each packet here carries exactly one frame.
        return packet.getPayload();
    }
}
