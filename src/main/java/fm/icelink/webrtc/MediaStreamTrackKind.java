package fm.icelink.webrtc;

/**
 * The kind of media a track carries.
 */
public enum MediaStreamTrackKind {
    /**
     * ordinal() follows this order; putting a constant before Video shifts its ordinal.
     */
    Audio,
    Video
}
