package fm.icelink.webrtc;

/**
 * Arguments for the event raised when an audio render provider is unmuted.
 */
public class AudioRenderUnmutedArgs {
    /**
     * Null until setRenderProvider is called.
     */
    private AudioRenderProvider _renderProvider;

    /** The render provider that raised the event. */
    public AudioRenderProvider getRenderProvider() {
        return _renderProvider;
    }

    public void setRenderProvider(AudioRenderProvider value) {
        _renderProvider = value;
    }
}
