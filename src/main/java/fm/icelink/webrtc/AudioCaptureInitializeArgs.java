package fm.icelink.webrtc;

import fm.NullableInteger;

/**
 * Arguments for initializing an audio capture provider: the device and capture format wanted, and
 * the video settings of the same start request.
 */
public class AudioCaptureInitializeArgs {
    private LocalMediaStream _localStream;
    /**
     * Starts with no value, so a caller that never sets it asks for the default device.
     */
    private NullableInteger _deviceNumber = new NullableInteger();
    /**
     * Clock rate and channels are 0 until set.
     */
    private int _clockRate;
    private int _channels;
    private boolean _video;
    /**
     * Starts with no value, so the default video device is asked for unless set.
     */
    private NullableInteger _videoDeviceNumber = new NullableInteger();
    /**
     * The video fields stay 0 until set, whether or not video is true; nothing here checks them
     * against it.
     */
    private int _videoWidth;
    private int _videoHeight;
    private int _videoFrameRate;
    private int _videoClockRate;

    /** The local media stream being started. */
    public LocalMediaStream getLocalStream() {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value) {
        _localStream = value;
    }

    /** The device number wanted, or no value for the default device. */
    public NullableInteger getDeviceNumber() {
        return _deviceNumber;
    }

    public void setDeviceNumber(NullableInteger value) {
        _deviceNumber = value;
    }

    /** The capture clock rate in Hz. */
    public int getClockRate() {
        return _clockRate;
    }

    public void setClockRate(int value) {
        _clockRate = value;
    }

    /** The number of capture channels. */
    public int getChannels() {
        return _channels;
    }

    public void setChannels(int value) {
        _channels = value;
    }

    /** Whether video is started too. */
    public boolean getVideo() {
        return _video;
    }

    public void setVideo(boolean value) {
        _video = value;
    }

    /** The video device number wanted, or no value for the default device. */
    public NullableInteger getVideoDeviceNumber() {
        return _videoDeviceNumber;
    }

    public void setVideoDeviceNumber(NullableInteger value) {
        _videoDeviceNumber = value;
    }

    public int getVideoWidth() {
        return _videoWidth;
    }

    public void setVideoWidth(int value) {
        _videoWidth = value;
    }

    public int getVideoHeight() {
        return _videoHeight;
    }

    public void setVideoHeight(int value) {
        _videoHeight = value;
    }

    public int getVideoFrameRate() {
        return _videoFrameRate;
    }

    public void setVideoFrameRate(int value) {
        _videoFrameRate = value;
    }

    public int getVideoClockRate() {
        return _videoClockRate;
    }

    public void setVideoClockRate(int value) {
        _videoClockRate = value;
    }
}
