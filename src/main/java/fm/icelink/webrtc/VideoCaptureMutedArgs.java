package fm.icelink.webrtc;

/**
 * Arguments for the event raised when a video capture provider is muted.
 */
public class VideoCaptureMutedArgs {
    /**
     * Null until the setter is called.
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
