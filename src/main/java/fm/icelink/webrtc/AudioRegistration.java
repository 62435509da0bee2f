package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.IntegerExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * A registered audio codec: its encoding name, clock rate, channels, static payload type (-1 for
 * dynamic), whether it is preferred, and how to create an instance.
 */
class AudioRegistration {
    private String _encodingName;
    private int _clockRate;
    private int _channels;
    /**
     * -1 marks a dynamic payload type; AudioStream then gives each decoder the negotiated one.
     */
    private int _staticPayloadType;
    private boolean _preferred;
    private EmptyFunction<AudioCodec> _createCodecCallback;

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

    public int getChannels() {
        return _channels;
    }

    public void setChannels(int value) {
        _channels = value;
    }

    /**
     * The SDP encoding parameters of an audio format are its channel count, left out for one
     * channel (RFC 4566 section 6, rtpmap), so this is "2" for stereo and null for mono.
     */
    public String getEncodingParameters() {
        return getChannels() > 1 ? IntegerExtensions.toString(getChannels()) : null;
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

    public void setCreateCodecCallback(EmptyFunction<AudioCodec> value) {
        _createCodecCallback = value;
    }

    /**
     * Gets the key that identifies the registration, as for the codecs it creates.
     */
    public String getKey() {
        return AudioCodec.createKey(getEncodingName(), getClockRate(), getChannels());
    }

    /**
     * Creates a codec through the callback and initializes it for this encoding and use. The
     * payload type starts as the static one; a decoder is given the negotiated one after.
     */
    public AudioCodec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState) throws Exception {
        // Throws NullPointerException if no callback was set.
        AudioCodec codec = _createCodecCallback.invoke();
        if (codec == null) {
            // A null codec fails here instead of in initialize.
            throw new Exception("Audio codec callback returned null.");
        }
        codec.initialize(usage, conference, link, peerId, peerState, getEncodingName(), getClockRate(), getChannels());
        // For a dynamic registration this sets -1 until the caller sets the negotiated type.
        codec.setPayloadType(getStaticPayloadType());
        return codec;
    }
}
