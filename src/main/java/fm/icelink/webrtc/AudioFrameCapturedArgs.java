package fm.icelink.webrtc;

/**
 * Arguments for the event raised when an audio capture provider captures a frame.
 */
public class AudioFrameCapturedArgs {
    private AudioCaptureProvider _captureProvider;
    /**
     * Handlers share this buffer, so a handler that changes its data changes it for every later
     * handler.
     */
    private AudioBuffer _buffer;
    /**
     * Null until set, which means every peer.
     */
    private String[] _peerIds;

    /** The capture provider that raised the event. */
    public AudioCaptureProvider getCaptureProvider() {
        return _captureProvider;
    }

    public void setCaptureProvider(AudioCaptureProvider value) {
        _captureProvider = value;
    }

    /** The captured frame. */
    public AudioBuffer getBuffer() {
        return _buffer;
    }

    public void setBuffer(AudioBuffer value) {
        _buffer = value;
    }

    /** The peers the frame is for, or null for every peer. */
    public String[] getPeerIds() {
        return _peerIds;
    }

    public void setPeerIds(String[] value) {
        _peerIds = value;
    }
}
