package fm.icelink.webrtc;

import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/**
 * Base for the audio, video, data-channel and reliable-data streams: a link stream that may offer
 * DTLS-SRTP key negotiation.
 */
public abstract class BaseWebRTCStream extends Stream {
    /**
     * @param offerDtls Whether to offer DTLS to negotiate the keys.
     */
    protected BaseWebRTCStream(StreamType type, StreamProtocol protocol, StreamFormat[] formats, boolean offerDtls) throws Exception {
        super(type, protocol, formats);
        // Set right after the base constructor, so the flag is in place before any subclass
        // constructor body runs.
        super.setOfferDtls(offerDtls);
    }
}
