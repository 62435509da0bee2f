package fm.icelink.webrtc;

import fm.NullableInteger;

/**
 * Arguments for initializing a video capture provider: the device and capture format wanted, and
 * the audio settings of the same start request.
 */
public class VideoCaptureInitializeArgs {
    private LocalMediaStream _localStream;
    /**
     * Starts with no value rather than null, so a caller that sets nothing asks for the default
     * device.
     */
    private NullableInteger _deviceNumber = new NullableInteger();
    /**
     * Width, height and frame rate are 0 until set, which their getters read as any.
     */
    private int _width;
    private int _height;
    private int _frameRate;
    /**
     * Also 0 until set; 0 carries no meaning of "any" here.
     */
    private int _clockRate;
    private boolean _audio;
    /**
     * Like the video device number, starts with no value, meaning the default audio device.
     */
    private NullableInteger _audioDeviceNumber = new NullableInteger();
    private int _audioClockRate;
    private int _audioChannels;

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

    /**
     * Null is stored as given, after which the getter returns null instead of an empty value.
     */
    public void setDeviceNumber(NullableInteger value) {
        _deviceNumber = value;
    }

    /** The width wanted, or 0 for any. */
    public int getWidth() {
        return _width;
    }

    public void setWidth(int value) {
        _width = value;
    }

    /** The height wanted, or 0 for any. */
    public int getHeight() {
        return _height;
    }

    public void setHeight(int value) {
        _height = value;
    }

    /** The frame rate wanted, or 0 for any. */
    public int getFrameRate() {
        return _frameRate;
    }

    public void setFrameRate(int value) {
        _frameRate = value;
    }

    /** The capture clock rate in Hz. */
    public int getClockRate() {
        return _clockRate;
    }

    public void setClockRate(int value) {
        _clockRate = value;
    }

    /** Whether audio is started too. */
    public boolean getAudio() {
        return _audio;
    }

    public void setAudio(boolean value) {
        _audio = value;
    }

    /** The audio device number wanted, or no value for the default device. */
    public NullableInteger getAudioDeviceNumber() {
        return _audioDeviceNumber;
    }

    /**
     * Null is stored as given here too, replacing the empty default.
     */
    public void setAudioDeviceNumber(NullableInteger value) {
        _audioDeviceNumber = value;
    }

    public int getAudioClockRate() {
        return _audioClockRate;
    }

    public void setAudioClockRate(int value) {
        _audioClockRate = value;
    }

    public int getAudioChannels() {
        return _audioChannels;
    }

    public void setAudioChannels(int value) {
        _audioChannels = value;
    }
}
