package fm.icelink.webrtc;

/**
 * Arguments for initializing an audio render provider: the streams it plays for and the format of
 * the buffers it gets.
 */
public class AudioRenderInitializeArgs {
    private LocalMediaStream _localStream;
    /**
     * For a link's providers this is the link's remote stream.
     */
    private MediaStream _remoteStream;
    /**
     * Clock rate and channels are 0 until set; AudioStream takes both from the first matched
     * registration.
     */
    private int _clockRate;
    private int _channels;

    /** The local media stream of the application. */
    public LocalMediaStream getLocalStream() {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value) {
        _localStream = value;
    }

    /** The remote stream the provider plays. */
    public MediaStream getRemoteStream() {
        return _remoteStream;
    }

    public void setRemoteStream(MediaStream value) {
        _remoteStream = value;
    }

    /** The clock rate of the buffers passed to render, in Hz. */
    public int getClockRate() {
        return _clockRate;
    }

    public void setClockRate(int value) {
        _clockRate = value;
    }

    /** The number of channels of the buffers passed to render. */
    public int getChannels() {
        return _channels;
    }

    public void setChannels(int value) {
        _channels = value;
    }
}
