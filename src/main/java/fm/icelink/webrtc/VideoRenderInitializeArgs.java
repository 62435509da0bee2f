package fm.icelink.webrtc;

/**
 * Arguments for initializing a video render provider: the streams it shows and the clock rate of
 * the buffers it gets.
 */
public class VideoRenderInitializeArgs {
    /**
     * Both streams are null and the clock rate 0 until set.
     */
    private LocalMediaStream _localStream;
    private MediaStream _remoteStream;
    private int _clockRate;

    /** The local media stream of the application. */
    public LocalMediaStream getLocalStream() {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value) {
        _localStream = value;
    }

    /** The remote stream the provider shows. */
    public MediaStream getRemoteStream() {
        return _remoteStream;
    }

    public void setRemoteStream(MediaStream value) {
        _remoteStream = value;
    }

    /** The clock rate of the buffers passed to render, in Hz. */
    public int getClockRate() {
        // Render buffers are expected at this rate; it is 0 when never set.
        return _clockRate;
    }

    public void setClockRate(int value) {
        _clockRate = value;
    }
}
