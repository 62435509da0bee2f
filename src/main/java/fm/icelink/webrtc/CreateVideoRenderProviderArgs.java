package fm.icelink.webrtc;

/**
 * Arguments passed to the function that creates the render provider for a new peer's video.
 */
public class CreateVideoRenderProviderArgs {
    /**
     * Neither setter checks for null; the creating function gets whatever was set.
     */
    private String _peerId;
    private Object _peerState;

    /** The peer id of the new link. */
    public String getPeerId() {
        return _peerId;
    }

    public void setPeerId(String value) {
        _peerId = value;
    }

    /** The peer state of the new link. */
    public Object getPeerState() {
        return _peerState;
    }

    public void setPeerState(Object value) {
        _peerState = value;
    }
}
