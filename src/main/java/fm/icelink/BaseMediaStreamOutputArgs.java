package fm.icelink;

import fm.Dynamic;

/**
 * Base of the arguments that an ICE media stream hands to the callbacks of its own operations:
 * the media stream that reports.
 */
abstract class BaseMediaStreamOutputArgs extends Dynamic {
    /**
     * The class is package-private and abstract, so only subclasses inside fm.icelink carry a
     * media stream.
     */
    private ICEMediaStream _mediaStream;

    /**
     * Gets the media stream that invokes the callback.
     */
    public ICEMediaStream getMediaStream() {
        return _mediaStream;
    }

    void setMediaStream(ICEMediaStream value) {
        _mediaStream = value;
    }
}
