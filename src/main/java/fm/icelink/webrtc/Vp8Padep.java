package fm.icelink.webrtc;

import fm.ArrayExtensions;

/**
 * VP8 payload helpers.
 */
class Vp8Padep {
    /**
     * Whether an encoded VP8 frame is a key frame: bit 0 of the frame tag is 0 for a key frame
     * (RFC 6386 section 9.1).
     */
    public static boolean isKeyFrame(byte[] encodedFrame) {
        // An empty frame has no tag byte and counts as not a key frame.
        return ArrayExtensions.getLength(encodedFrame) > 0 && (encodedFrame[0] & 0x01) == 0;
    }
}
