package fm.icelink.webrtc;

/**
 * Arguments for the event raised when a video render provider is unmuted.
 */
public class VideoRenderUnmutedArgs {
    /**
     * Null until the setter is called.
     */
    private VideoRenderProvider _renderProvider;

    /** The render provider that raised the event. */
    public VideoRenderProvider getRenderProvider() {
        return _renderProvider;
    }

    public void setRenderProvider(VideoRenderProvider value) {
        _renderProvider = value;
    }
}
