package fm.icelink.webrtc;

/**
 * The state of a media stream track: live while it carries media, ended once it never will again.
 */
public enum MediaStreamTrackState {
    /**
     * No state follows Ended; a track never goes back to Live.
     */
    Live,
    Ended
}
