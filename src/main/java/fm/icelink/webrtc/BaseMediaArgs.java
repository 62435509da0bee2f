package fm.icelink.webrtc;

import fm.NullableInteger;

/**
 * The media settings of a local start request, shared by the request and its success and failure
 * arguments.
 */
public class BaseMediaArgs {
    private boolean _audio = true;
    private boolean _video = true;
    /**
     * Starts with no value, so the default device is used until a number is set.
     */
    private NullableInteger _audioDeviceNumber = new NullableInteger();
    private NullableInteger _videoDeviceNumber = new NullableInteger();
    /**
     * Width, height and frame rate start at 0.
     */
    private int _videoWidth;
    private int _videoHeight;
    private int _videoFrameRate;
    /**
     * Remote video and the local preview both start as Contain.
     */
    private LayoutScale _defaultVideoScale = LayoutScale.Contain;
    private LayoutScale _defaultVideoPreviewScale = LayoutScale.Contain;
    private VideoSource _defaultVideoSource = VideoSource.Camera;

    /** Whether to start audio. Default true. */
    public boolean getAudio() {
        return _audio;
    }

    public void setAudio(boolean value) {
        _audio = value;
    }

    /** Whether to start video. Default true. */
    public boolean getVideo() {
        return _video;
    }

    public void setVideo(boolean value) {
        _video = value;
    }

    /** The audio device number, or no value for the default device. */
    public NullableInteger getAudioDeviceNumber() {
        return _audioDeviceNumber;
    }

    public void setAudioDeviceNumber(NullableInteger value) {
        // Stored as given; nothing here checks the number or a null.
        _audioDeviceNumber = value;
    }

    /** The video device number, or no value for the default device. */
    public NullableInteger getVideoDeviceNumber() {
        return _videoDeviceNumber;
    }

    public void setVideoDeviceNumber(NullableInteger value) {
        _videoDeviceNumber = value;
    }

    /** The video width wanted, or 0 for any. */
    public int getVideoWidth() {
        return _videoWidth;
    }

    public void setVideoWidth(int value) {
        // Stored without a range check; the same holds for height and frame rate.
        _videoWidth = value;
    }

    /** The video height wanted, or 0 for any. */
    public int getVideoHeight() {
        return _videoHeight;
    }

    public void setVideoHeight(int value) {
        _videoHeight = value;
    }

    /** The video frame rate wanted, or 0 for any. */
    public int getVideoFrameRate() {
        return _videoFrameRate;
    }

    public void setVideoFrameRate(int value) {
        _videoFrameRate = value;
    }

    /** How remote video fills its frame. Default Contain. */
    public LayoutScale getDefaultVideoScale() {
        return _defaultVideoScale;
    }

    public void setDefaultVideoScale(LayoutScale value) {
        _defaultVideoScale = value;
    }

    /** How the local preview fills its frame. Default Contain. */
    public LayoutScale getDefaultVideoPreviewScale() {
        return _defaultVideoPreviewScale;
    }

    public void setDefaultVideoPreviewScale(LayoutScale value) {
        _defaultVideoPreviewScale = value;
    }

    /** Where local video comes from. Default Camera. */
    public VideoSource getDefaultVideoSource() {
        return _defaultVideoSource;
    }

    public void setDefaultVideoSource(VideoSource value) {
        // Stored as given, with no check against the other settings.
        _defaultVideoSource = value;
    }
}
