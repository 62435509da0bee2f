package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * A registered video codec: its encoding name, clock rate, static payload type (-1 for dynamic),
 * whether it is preferred, and how to create an instance.
 */
class VideoRegistration {
    private String _encodingName;
    private int _clockRate;
    private int _staticPayloadType;
    private boolean _preferred;
    private EmptyFunction<VideoCodec> _createCodecCallback;

    public String getEncodingName() {
        return _encodingName;
    }

    public void setEncodingName(String value) {
        _encodingName = value;
    }

    public int getClockRate() {
        return _clockRate;
    }

    public void setClockRate(int value) {
        _clockRate = value;
    }

    /**
     * Video formats carry no encoding parameters, so this is always null.
     */
    public String getEncodingParameters() {
        return null;
    }

    public int getStaticPayloadType() {
        return _staticPayloadType;
    }

    public void setStaticPayloadType(int value) {
        _staticPayloadType = value;
    }

    public boolean getPreferred() {
        return _preferred;
    }

    public void setPreferred(boolean value) {
        _preferred = value;
    }

    public void setCreateCodecCallback(EmptyFunction<VideoCodec> value) {
        _createCodecCallback = value;
    }

    /**
     * Gets the key that identifies the registration, as for the codecs it creates.
     */
    public String getKey() {
        // Built from encoding name and clock rate only; payload type and preference do not change
        // it.
        return VideoCodec.createKey(getEncodingName(), getClockRate());
    }

    /**
     * Creates a codec through the callback and initializes it for this encoding and use. The
     * payload type starts as the static one; a decoder is given the negotiated one after.
     */
    public VideoCodec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState) throws Exception {
        // An unset callback makes this throw a NullPointerException; each call asks the callback
        // for a codec.
        VideoCodec codec = _createCodecCallback.invoke();
        // A null codec is turned into an exception here rather than failing later.
        if (codec == null) {
            throw new Exception("Video codec callback returned null.");
        }
        codec.initialize(usage, conference, link, peerId, peerState, getEncodingName(), getClockRate());
        // Set after initialize, so whatever payload type initialize leaves is replaced by the
        // static one.
        codec.setPayloadType(getStaticPayloadType());
        return codec;
    }
}
