package fm.icelink.webrtc;

/**
 * Arguments for the event raised when a video capture provider's device number is set.
 */
public class VideoDeviceNumberChangedArgs {
    private VideoCaptureProvider _captureProvider;
    /**
     * Plain ints, so both numbers are 0 until set and neither can be absent.
     */
    private int _deviceNumber;
    private int _lastDeviceNumber;

    /** The capture provider that raised the event. */
    public VideoCaptureProvider getCaptureProvider() {
        return _captureProvider;
    }

    public void setCaptureProvider(VideoCaptureProvider value) {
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

    /**
     * Comparing it with the new number tells a real change from a repeat.
     */
    public void setLastDeviceNumber(int value) {
        _lastDeviceNumber = value;
    }
}
