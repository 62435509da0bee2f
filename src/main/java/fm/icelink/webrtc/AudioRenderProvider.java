package fm.icelink.webrtc;

import fm.Delegate;
import fm.MathAssistant;
import fm.SingleAction;

/**
 * Provides access to an audio render device (or, for a peer, to the link that carries audio to
 * it). Muting and volume apply to what render receives.
 */
public abstract class AudioRenderProvider extends RenderProvider {
    private boolean _initialized;
    private boolean _destroyed;
    private boolean _muted;
    /**
     * Starts at 1, the value at which renderInternal passes buffers through unscaled.
     */
    private float _volume = 1.0f;
    private int _clockRate;
    private int _channels;
    private Object _initializedLock = new Object();
    private Object _destroyedLock = new Object();
    private Object _mutedLock = new Object();

    private SingleAction<AudioRenderMutedArgs> _onMuted;
    /** Occurs when rendering of audio is muted. */
    public SingleAction<AudioRenderMutedArgs> addOnMuted(SingleAction<AudioRenderMutedArgs> value) {
        _onMuted = Delegate.combine(_onMuted, value);
        return value;
    }

    public void removeOnMuted(SingleAction<AudioRenderMutedArgs> value) {
        _onMuted = Delegate.remove(_onMuted, value);
    }

    private SingleAction<AudioRenderUnmutedArgs> _onUnmuted;
    /** Occurs when rendering of audio is unmuted. */
    public SingleAction<AudioRenderUnmutedArgs> addOnUnmuted(SingleAction<AudioRenderUnmutedArgs> value) {
        _onUnmuted = Delegate.combine(_onUnmuted, value);
        return value;
    }

    public void removeOnUnmuted(SingleAction<AudioRenderUnmutedArgs> value) {
        _onUnmuted = Delegate.remove(_onUnmuted, value);
    }

    protected AudioRenderProvider() {
    }

    /** Gets the clock rate of the buffers passed to render. */
    public int getClockRate() {
        return _clockRate;
    }

    /** Gets the channel count of the buffers passed to render. */
    public int getChannels() {
        return _channels;
    }

    public boolean getIsMuted() {
        synchronized (_mutedLock) {
            return _muted;
        }
    }

    public float getVolume() {
        return _volume;
    }

    /**
     * Negative volumes are clamped to 0 (silence); above 1 amplifies, clipped to the sample range.
     */
    public void setVolume(float value) {
        _volume = MathAssistant.max(value, 0.0f);
    }

    /**
     * Only the first call initializes; the flag is set before initialize runs, so a throwing
     * initialize still blocks later attempts.
     */
    boolean initializeInternal(AudioRenderInitializeArgs renderArgs) throws Exception {
        synchronized (_initializedLock) {
            if (_initialized) {
                return false;
            }
            _initialized = true;
            // Stored before initialize runs, so getClockRate and getChannels already answer inside
            // it.
            _clockRate = renderArgs.getClockRate();
            _channels = renderArgs.getChannels();
            initialize(renderArgs);
            return true;
        }
    }

    /** Initializes the render provider. */
    public abstract void initialize(AudioRenderInitializeArgs renderArgs) throws Exception;

    /** Renders an audio frame to the device. */
    public abstract void render(AudioBuffer buffer) throws Exception;

    /**
     * Hands the frame to render. While muted, render gets a silent copy; at a volume other than
     * 1, a scaled copy. The caller's buffer is never changed, since other renders of the same
     * captured frame may still read it.
     */
    void renderInternal(AudioBuffer buffer) throws Exception {
        // Read once, so the check and the scaling use the same value even if setVolume runs
        // meanwhile.
        float volume = getVolume();
        if (getIsMuted() || volume != 1.0f) {
            // A new array is all zeros, so a muted frame is silence without further work.
            byte[] data = new byte[buffer.getLength()];
            if (!getIsMuted()) {
                // Steps one 16-bit sample (2 bytes) at a time; an odd trailing byte stays 0.
                for (int i = 0; i + 1 < data.length; i += 2) {
                    float sample = SoundUtility.readPcmShort(buffer.getData(), buffer.getIndex() + i) * volume;
                    // Clamped before the cast so loud samples saturate instead of wrapping, e.g.
                    // 20000 at volume 2 is 40000, written as 32767.
                    SoundUtility.writePcmShort((short)MathAssistant.max(MathAssistant.min(sample, 32767f), -32768f), data, i);
                }
            }
            // The new buffer starts at index 0 and has no previous buffers.
            buffer = new AudioBuffer(data);
        }
        render(buffer);
    }

    /** Mutes rendering. Returns false, raising nothing, when already muted. */
    public boolean mute() {
        synchronized (_mutedLock) {
            if (_muted) {
                return false;
            }
            _muted = true;
        }
        // Copied to a local so a handler removed by another thread between the null check and the
        // invoke cannot leave a null. The handler runs after the lock is released.
        SingleAction<AudioRenderMutedArgs> onMuted = _onMuted;
        if (onMuted != null) {
            AudioRenderMutedArgs args = new AudioRenderMutedArgs();
            args.setRenderProvider(this);
            onMuted.invoke(args);
        }
        return true;
    }

    /** Unmutes rendering. Returns false, raising nothing, when not muted. */
    public boolean unmute() {
        synchronized (_mutedLock) {
            if (!_muted) {
                return false;
            }
            _muted = false;
        }
        // Copied to a local for the same reason as in mute; handlers run outside the lock.
        SingleAction<AudioRenderUnmutedArgs> onUnmuted = _onUnmuted;
        if (onUnmuted != null) {
            AudioRenderUnmutedArgs args = new AudioRenderUnmutedArgs();
            args.setRenderProvider(this);
            onUnmuted.invoke(args);
        }
        return true;
    }

    /** Only the first call destroys. */
    boolean destroyInternal() throws Exception {
        // destroy runs under the lock, so a second caller waits for the first to finish. The flag
        // is set first, so a throwing destroy still counts as done.
        synchronized (_destroyedLock) {
            if (_destroyed) {
                return false;
            }
            _destroyed = true;
            destroy();
            return true;
        }
    }

    /** Destroys the render provider. */
    public abstract void destroy() throws Exception;
}
