package fm.icelink.webrtc;

import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTPPacket;

/**
 * Represents a data-channel codec: encodes a text message to bytes and packs them into RTP
 * packets, and the reverse.
 */
public abstract class DataChannelCodec extends Codec {
    protected DataChannelCodec() {
    }

    /**
     * Creates the key for an encoding name and clock rate, the name upper-cased; for example
     * "google-data" at 90000 gives "GOOGLE-DATA:90000".
     */
    public static String createKey(String encodingName, int clockRate) {
        // Upper-casing makes keys match whatever case the name was given in.
        return StringExtensions.format("{0}:{1}", StringExtensions.toUpper(encodingName), IntegerExtensions.toString(clockRate));
    }

    /**
     * Gets the key used to identify this codec.
     */
    public String getKey() {
        return createKey(super.getEncodingName(), super.getClockRate());
    }

    public boolean initialize(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName, int clockRate) throws Exception {
        return super.initializeBase(usage, conference, link, peerId, peerState, encodingName, clockRate);
    }

    /**
     * Encodes a text message.
     */
    public abstract byte[] encode(String data) throws Exception;

    /**
     * Decodes an encoded message back to its text.
     */
    public abstract String decode(byte[] encodedFrame) throws Exception;

    /**
     * Takes an encoded message and returns the RTP packets that carry it.
     */
    public abstract RTPPacket[] packetize(byte[] encodedFrame) throws Exception;

    /**
     * Takes an RTP packet and returns the encoded message it carries, or null if none is complete.
     */
    public abstract byte[] depacketize(RTPPacket packet);

    /**
     * Encodes unless the codec is being destroyed (then null). Failures are thrown to the sender.
     */
    byte[] encodeInternal(String data) throws Exception {
        // Checked before and after raising the flag. The second check catches a destroy that began
        // in between, which is then waiting on this flag.
        if (__destroying) {
            return null;
        }
        __encoding = true;
        try {
            if (__destroying) {
                return null;
            }
            return encode(data);
        } finally {
            // Cleared in finally, so destroy is not left waiting after encode throws.
            __encoding = false;
        }
    }

    /**
     * Decodes a message received in the given packet; the buffer takes the packet's
     * synchronization source. Null while destroying or if decoding fails.
     */
    DataChannelBuffer decodeInternal(byte[] encodedFrame, RTPPacket packet) {
        if (__destroying) {
            return null;
        }
        __decoding = true;
        try {
            if (__destroying) {
                return null;
            }
            // A null packet fails here too, and is logged and gives null like a decode failure.
            return new DataChannelBuffer(decode(encodedFrame), packet.getSynchronizationSource());
        } catch (Exception ex) {
            Log.error(StringExtensions.format("Could not decode data-channel frame ({0}).", getKey()), ex);
            return null;
        } finally {
            __decoding = false;
        }
    }

    @Override
    public String toString() {
        // For example "google-data, 90000Hz"; the name keeps its case here, unlike the key.
        return StringExtensions.format("{0}, {1}Hz", super.getEncodingName(), IntegerExtensions.toString(super.getClockRate()));
    }
}
