package fm.icelink.webrtc;

/**
 * Arguments for the event raised when a video capture provider unmutes its preview.
 */
public class VideoCapturePreviewUnmutedArgs {
    /**
     * Null until the setter is called; stored by reference.
     */
    private VideoCaptureProvider _captureProvider;

    /** The capture provider that raised the event. */
    public VideoCaptureProvider getCaptureProvider() {
        return _captureProvider;
    }

    public void setCaptureProvider(VideoCaptureProvider value) {
        _captureProvider = value;
    }
}
