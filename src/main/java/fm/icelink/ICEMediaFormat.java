package fm.icelink;

/**
 * An RTP payload format of a media stream, as an SDP rtpmap attribute describes it
 * (RFC 4566, 6): payload type, encoding name, clock rate and optional encoding parameters (for
 * audio, the channel count).
 */
class ICEMediaFormat {

    private int _rtpPayloadType;
    /**
     * There are only getters, so a format is fixed once built.
     */
    public int getRtpPayloadType() { return _rtpPayloadType; }

    private String _encodingName;
    public String getEncodingName() { return _encodingName; }

    private int _clockRate;
    /**
     * Clock rate in hertz as in rtpmap, for example 8000 for an 8 kHz audio codec.
     */
    public int getClockRate() { return _clockRate; }

    private String _encodingParameters;
    public String getEncodingParameters() { return _encodingParameters; }

    /**
     * encodingParameters may be null when the format has none.
     */
    public ICEMediaFormat(int rtpPayloadType, String encodingName, int clockRate, String encodingParameters) {
        _rtpPayloadType = rtpPayloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

}
