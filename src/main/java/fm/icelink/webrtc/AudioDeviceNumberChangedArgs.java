package fm.icelink.webrtc;

/**
 * Arguments for the event raised when an audio capture provider's device number is set.
 */
public class AudioDeviceNumberChangedArgs {
    private AudioCaptureProvider _captureProvider;
    /**
     * Plain ints with no unset value, so both are 0 until set.
     */
    private int _deviceNumber;
    /**
     * Nothing here compares it with the new number; equal values are allowed.
     */
    private int _lastDeviceNumber;

    /** The capture provider that raised the event. */
    public AudioCaptureProvider getCaptureProvider() {
        return _captureProvider;
    }

    public void setCaptureProvider(AudioCaptureProvider value) {
        _captureProvider = value;
    }

    /** The new device number. */
    public int getDeviceNumber() {
        return _deviceNumber;
    }

    public void setDeviceNumber(int value) {
        _deviceNumber = value;
    }

    /** The device number before the change; it may equal the new one. */
    public int getLastDeviceNumber() {
        return _lastDeviceNumber;
    }

    public void setLastDeviceNumber(int value) {
        _lastDeviceNumber = value;
    }
}
