package fm.icelink.webrtc;

/**
 * The result of a layout: the local frame and one frame per remote, in the order of the remotes.
 */
public class Layout {
    private LayoutFrame _localFrame;
    /**
     * Starts as an empty array, so a layout without remotes needs no setter call.
     */
    private LayoutFrame[] _remoteFrames = new LayoutFrame[0];

    /**
     * Null until set.
     */
    public LayoutFrame getLocalFrame() {
        return _localFrame;
    }

    public void setLocalFrame(LayoutFrame value) {
        _localFrame = value;
    }

    /**
     * Gets the remote frames. Empty, never null, for a layout without remotes.
     */
    public LayoutFrame[] getRemoteFrames() {
        return _remoteFrames;
    }

    public void setRemoteFrames(LayoutFrame[] value) {
        _remoteFrames = value;
    }
}
