package fm.icelink.webrtc;

/**
 * Arguments for the event raised when a video capture provider captures a frame.
 */
public class VideoFrameCapturedArgs {
    private VideoCaptureProvider _captureProvider;
    /**
     * Held by reference; no copy is made here.
     */
    private VideoBuffer _buffer;
    /**
     * Kept as set, so null and an empty array stay distinct to readers.
     */
    private String[] _peerIds;

    /** The capture provider that raised the event. */
    public VideoCaptureProvider getCaptureProvider() {
        return _captureProvider;
    }

    public void setCaptureProvider(VideoCaptureProvider value) {
        _captureProvider = value;
    }

    /** The captured frame. */
    public VideoBuffer getBuffer() {
        return _buffer;
    }

    public void setBuffer(VideoBuffer value) {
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
