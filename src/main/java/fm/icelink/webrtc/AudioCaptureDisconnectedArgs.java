package fm.icelink.webrtc;

/**
 * Arguments for the event raised when an audio capture provider is disconnected (destroyed).
 */
public class AudioCaptureDisconnectedArgs {
    /**
     * Null until setCaptureProvider is called.
     */
    private AudioCaptureProvider _captureProvider;

    /** The capture provider that raised the event. */
    public AudioCaptureProvider getCaptureProvider() {
        return _captureProvider;
    }

    public void setCaptureProvider(AudioCaptureProvider value) {
        _captureProvider = value;
    }
}
