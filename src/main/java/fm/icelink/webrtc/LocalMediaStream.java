/*
 * Wraps an optional audio capture provider and an optional video capture provider as a local media
 * stream that can be started, paused, resumed, muted and switched between devices. initialize must
 * run first, since start and stop throw until it has. start opens audio first and video only after
 * audio succeeds, then reports through the success or failure callback in the start arguments.
 * Pause, resume and preview-mute calls go to the providers and raise this stream's events only
 * when the provider reports success. Device-number changes are not raised here directly: two
 * forwarders subscribe to the providers' own change events and re-raise them to this stream's
 * subscribers.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.Log;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;

public class LocalMediaStream extends MediaStream
{
    /**
     * Set to true only by initialize; start and stop check it, and stop leaves it true.
     */
    private boolean _initialized = false;
    
    /**
     * Subscribers combined here are invoked by raiseOnAudioDeviceNumberChanged, which runs only
     * when the audio provider raises its own change event through the forwarder.
     */
    private SingleAction<AudioDeviceNumberChangedArgs> _onAudioDeviceNumberChanged;
    /**
     * Occurs when the AudioDeviceNumber property value changes.
     * @param value
     */
    public /* event */ SingleAction<AudioDeviceNumberChangedArgs> addOnAudioDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value)  {
        _onAudioDeviceNumberChanged = Delegate.combine(_onAudioDeviceNumberChanged, value);
        return value;
    }
    /**
     * Occurs when the AudioDeviceNumber property value changes.
     * @param value
     */
    public /* event */ void removeOnAudioDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value) {_onAudioDeviceNumberChanged = Delegate.remove(_onAudioDeviceNumberChanged, value);}
    
    /**
     * Invoked only by pauseAudio, and only after the provider's stop call returns true.
     */
    private SingleAction<LocalMediaStream> _onAudioPaused;
    /**
     * Occurs when audio is paused.
     * @param value
     */
    public /* event */ SingleAction<LocalMediaStream> addOnAudioPaused(SingleAction<LocalMediaStream> value)  {
        _onAudioPaused = Delegate.combine(_onAudioPaused, value);
        return value;
    }
    /**
     * Occurs when audio is paused.
     * @param value
     */
    public /* event */ void removeOnAudioPaused(SingleAction<LocalMediaStream> value) {_onAudioPaused = Delegate.remove(_onAudioPaused, value);}

    /**
     * Invoked only by resumeAudio, and only after the provider's start call returns true.
     */
    private SingleAction<LocalMediaStream> _onAudioResumed;
    /**
     * Occurs when audio is resumed.
     * @param value
     */
    public /* event */ SingleAction<LocalMediaStream> addOnAudioResumed(SingleAction<LocalMediaStream> value)  {
        _onAudioResumed = Delegate.combine(_onAudioResumed, value);
        return value;
    }
    /**
     * Occurs when audio is resumed.
     * @param value
     */
    public /* event */ void removeOnAudioResumed(SingleAction<LocalMediaStream> value) {_onAudioResumed = Delegate.remove(_onAudioResumed, value);}

    /**
     * Subscribers here are reached through the video forwarder when the video provider reports a
     * device switch, for example after setVideoDeviceNumber or useRearVideoDevice.
     */
    private SingleAction<VideoDeviceNumberChangedArgs> _onVideoDeviceNumberChanged;
    /**
     * Occurs when the VideoDeviceNumber property value changes.
     * @param value
     */
    public /* event */ SingleAction<VideoDeviceNumberChangedArgs> addOnVideoDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)  {
        _onVideoDeviceNumberChanged = Delegate.combine(_onVideoDeviceNumberChanged, value);
        return value;
    }
    /**
     * Occurs when the VideoDeviceNumber property value changes.
     * @param value
     */
    public /* event */ void removeOnVideoDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value) {_onVideoDeviceNumberChanged = Delegate.remove(_onVideoDeviceNumberChanged, value);}
    
    private SingleAction<LocalMediaStream> _onVideoPaused;
    /**
     * Occurs when video is paused.
     * @param value
     */
    public /* event */ SingleAction<LocalMediaStream> addOnVideoPaused(SingleAction<LocalMediaStream> value)  {
        _onVideoPaused = Delegate.combine(_onVideoPaused, value);
        return value;
    }
    /**
     * Occurs when video is paused.
     * @param value
     */
    public /* event */ void removeOnVideoPaused(SingleAction<LocalMediaStream> value) {_onVideoPaused = Delegate.remove(_onVideoPaused, value);}

    /**
     * Invoked by muteVideoPreview only when the provider's mutePreview returns true, so a refused
     * mute raises nothing.
     */
    private SingleAction<LocalMediaStream> _onVideoPreviewMuted;
    /**
     * Occurs when the video preview is muted.
     * @param value
     */
    public /* event */ SingleAction<LocalMediaStream> addOnVideoPreviewMuted(SingleAction<LocalMediaStream> value)  {
        _onVideoPreviewMuted = Delegate.combine(_onVideoPreviewMuted, value);
        return value;
    }
    /**
     * Occurs when the video preview is muted.
     * @param value
     */
    public /* event */ void removeOnVideoPreviewMuted(SingleAction<LocalMediaStream> value) {_onVideoPreviewMuted = Delegate.remove(_onVideoPreviewMuted, value);}

    private SingleAction<LocalMediaStream> _onVideoPreviewUnmuted;
    /**
     * Occurs when the video preview is unmuted.
     * @param value
     */
    public /* event */ SingleAction<LocalMediaStream> addOnVideoPreviewUnmuted(SingleAction<LocalMediaStream> value)  {
        _onVideoPreviewUnmuted = Delegate.combine(_onVideoPreviewUnmuted, value);
        return value;
    }
    /**
     * Occurs when the video preview is unmuted.
     * @param value
     */
    public /* event */ void removeOnVideoPreviewUnmuted(SingleAction<LocalMediaStream> value) {_onVideoPreviewUnmuted = Delegate.remove(_onVideoPreviewUnmuted, value);}

    private SingleAction<LocalMediaStream> _onVideoResumed;
    /**
     * Occurs when video is resumed.
     * @param value
     */
    public /* event */ SingleAction<LocalMediaStream> addOnVideoResumed(SingleAction<LocalMediaStream> value)  {
        _onVideoResumed = Delegate.combine(_onVideoResumed, value);
        return value;
    }
    /**
     * Occurs when video is resumed.
     * @param value
     */
    public /* event */ void removeOnVideoResumed(SingleAction<LocalMediaStream> value) {_onVideoResumed = Delegate.remove(_onVideoResumed, value);}

    
    /**
     * Forwarders are built once per instance so that the same objects can be removed from a
     * provider later; detaching depends on passing the exact instance that was added.
     */
    private SingleAction<AudioDeviceNumberChangedArgs> _raiseOnAudioDeviceNumberChangedEvent;
    private SingleAction<VideoDeviceNumberChangedArgs> _raiseOnVideoDeviceNumberChangedEvent;

    /**
     * Capture providers are not attached here; each provider is hooked when it is assigned through
     * its setter.
     */
    public LocalMediaStream()
    {
        // Forwarders hooked onto the capture providers; handler errors are swallowed.
        LocalMediaStream stream = this;
        _raiseOnAudioDeviceNumberChangedEvent = new SingleAction<AudioDeviceNumberChangedArgs>() { public void invoke(AudioDeviceNumberChangedArgs e) { try { stream.raiseOnAudioDeviceNumberChanged(e); } catch (Exception ex) { } } };
        _raiseOnVideoDeviceNumberChangedEvent = new SingleAction<VideoDeviceNumberChangedArgs>() { public void invoke(VideoDeviceNumberChangedArgs e) { try { stream.raiseOnVideoDeviceNumberChanged(e); } catch (Exception ex) { } } };
    }

    private AudioCaptureProvider __audioCaptureProvider;
    public AudioCaptureProvider getAudioCaptureProvider() { return __audioCaptureProvider; }
    /**
     * Unhooks the forwarder from the previous provider before replacing it, so the old provider
     * stops reaching this stream's subscribers. Assigning null only detaches, and assigning the
     * same provider again detaches and then reattaches it.
     */
    public void setAudioCaptureProvider(AudioCaptureProvider value) {
        detachAudioEvents(__audioCaptureProvider);
        __audioCaptureProvider = value;
        attachAudioEvents(__audioCaptureProvider);
    }

    /**
     * With no provider this returns an empty array, which makes useNextAudioDevice see a device
     * count of zero.
     */
    public String[] getAudioDeviceNames()
    {
        AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
        if (audioCaptureProvider == null) return new String[0];

        return audioCaptureProvider.getDeviceNames();
    }

    /**
     * Returns 0 when no provider is set, which cannot be told apart from device number 0.
     */
    public int getAudioDeviceNumber()
    {
        AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
        if (audioCaptureProvider == null) return 0;

        return audioCaptureProvider.getDeviceNumber();
    }

    /**
     * Switches only when the number differs from the current one, and does nothing without a
     * provider. The range is not checked here; any change event comes back from the provider
     * through the forwarder.
     */
    public void setAudioDeviceNumber(int audioDeviceNumber)
    {
        AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
        if (audioCaptureProvider != null && audioCaptureProvider.getDeviceNumber() != audioDeviceNumber)
        {
            audioCaptureProvider.switchToDeviceNumber(audioDeviceNumber);
        }
    }

    /**
     * Paused means the provider exists but is not running. A provider that is set but not yet
     * started therefore reads as paused, while a missing provider reads as not paused.
     */
    public boolean getAudioIsPaused()
    {
        AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
        if (audioCaptureProvider == null) return false;

        return !audioCaptureProvider.getIsRunning();
    }

    /**
     * Stored and cleared by stop, but never invoked within this class.
     */
    private SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> _createAudioRenderProvider;
    public SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> getCreateAudioRenderProvider() { return _createAudioRenderProvider; }
    public void setCreateAudioRenderProvider(SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> value) { _createAudioRenderProvider = value; }

    private SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> _createVideoRenderProvider;
    public SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> getCreateVideoRenderProvider() { return _createVideoRenderProvider; }
    public void setCreateVideoRenderProvider(SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> value) { _createVideoRenderProvider = value; }

    /**
     * Plain stored value; nothing in this class reads it.
     */
    private LayoutScale _defaultVideoPreviewScale;
    public LayoutScale getDefaultVideoPreviewScale() { return _defaultVideoPreviewScale; }
    public void setDefaultVideoPreviewScale(LayoutScale value) { _defaultVideoPreviewScale = value; }

    private LayoutScale _defaultVideoScale;
    public LayoutScale getDefaultVideoScale() { return _defaultVideoScale; }
    public void setDefaultVideoScale(LayoutScale value) { _defaultVideoScale = value; }

    private VideoSource _defaultVideoSource;
    public VideoSource getDefaultVideoSource() { return _defaultVideoSource; }
    public void setDefaultVideoSource(VideoSource value) { _defaultVideoSource = value; }

    /**
     * Falls back to 0 without a video provider, so useFrontVideoDevice then asks for device 0, and
     * setVideoDeviceNumber ignores that because there is no provider.
     */
    public int getFrontVideoDeviceNumber()
    {
        VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
        if (videoCaptureProvider == null) return 0;

        return videoCaptureProvider.getFrontDeviceNumber();
    }

    public int getRearVideoDeviceNumber()
    {
        VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
        if (videoCaptureProvider == null) return 0;

        return videoCaptureProvider.getRearDeviceNumber();
    }

    private VideoCaptureProvider __videoCaptureProvider;
    public VideoCaptureProvider getVideoCaptureProvider() { return __videoCaptureProvider; }
    /**
     * Same detach-then-attach order as the audio setter, so only the current video provider
     * forwards device changes.
     */
    public void setVideoCaptureProvider(VideoCaptureProvider value) {
        detachVideoEvents(__videoCaptureProvider);
        __videoCaptureProvider = value; 
        attachVideoEvents(__videoCaptureProvider);
    }

    public String[] getVideoDeviceNames()
    {
        VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
        if (videoCaptureProvider == null) return new String[0];

        return videoCaptureProvider.getDeviceNames();
    }

    public int getVideoDeviceNumber()
    {
        VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
        if (videoCaptureProvider == null) return 0;

        return videoCaptureProvider.getDeviceNumber();
    }

    public void setVideoDeviceNumber(int videoDeviceNumber)
    {
        VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
        if (videoCaptureProvider != null && videoCaptureProvider.getDeviceNumber() != videoDeviceNumber)
        {
            videoCaptureProvider.switchToDeviceNumber(videoDeviceNumber);
        }
    }

    /**
     * A provider that is set but not running counts as paused; a missing provider counts as not
     * paused.
     */
    public boolean getVideoIsPaused()
    {
        VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
        if (videoCaptureProvider == null) return false;

        return !videoCaptureProvider.getIsRunning();
    }

    /**
     * Reads the provider's own mute flag; with no provider the preview is reported as not muted.
     */
    public boolean getVideoPreviewIsMuted()
    {
        VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
        if (videoCaptureProvider == null) return false;

        return videoCaptureProvider.getIsPreviewMuted();
    }

    public void initialize() { initialize(null); }
    /**
     * Marks the stream ready and then invokes the optional callback synchronously with this stream
     * before returning.
     */
    public void initialize(SingleAction<LocalMediaStream> callback)
    {
        _initialized = true;
        if (callback != null) { callback.invoke(this); }
    }

    /**
     * Returns true only when a provider exists and its mutePreview call succeeds; the muted event
     * fires before the true result is returned.
     */
    public boolean muteVideoPreview()
    {
        VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
        if (videoCaptureProvider != null && videoCaptureProvider.mutePreview())
        {
            if (_onVideoPreviewMuted != null) { _onVideoPreviewMuted.invoke(this); }
            return true;
        }
        return false;
    }

    /**
     * Acts only when a provider exists and is currently running. A false result or an exception
     * from stopInternal yields false and no event; an exception is logged rather than rethrown.
     */
    public boolean pauseAudio()
    {
        AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
        if (audioCaptureProvider != null && !getAudioIsPaused())
        {
            boolean paused = false;
            try
            {
                 paused = audioCaptureProvider.stopInternal();
            }
            catch (Exception ex)
            {
                Log.error("Could not pause audio.", ex);
            }

            // The paused event is raised only on a successful stop, so subscribers never see a
            // pause that did not happen.
            if (paused)
            {
                if (_onAudioPaused != null) { _onAudioPaused.invoke(this); }
            }

            return paused;
        }
        return false;
    }

    /**
     * Mirrors pauseAudio for the video provider: no provider, or one already stopped, returns
     * false without calling it.
     */
    public boolean pauseVideo()
    {
        VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
        if (videoCaptureProvider != null && !getVideoIsPaused())
        {
            boolean paused = false;
            try
            {
                paused = videoCaptureProvider.stopInternal();
            }
            catch (Exception ex)
            {
                Log.error("Could not pause video.", ex);
            }

            if (paused)
            {
                if (_onVideoPaused != null) { _onVideoPaused.invoke(this); }
            }
            return paused;
        }
        return false;
    }

    /**
     * Removes the forwarder before adding it, so calling attach again on the same provider leaves
     * a single subscription instead of two.
     */
    private void attachAudioEvents(AudioCaptureProvider captureProvider)
    {
        if (captureProvider != null)
        {
            captureProvider.removeOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
            captureProvider.addOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
        }
    }

    private void attachVideoEvents(VideoCaptureProvider captureProvider)
    {
        if (captureProvider != null)
        {
            captureProvider.removeOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
            captureProvider.addOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
        }
    }

    /**
     * A null provider is skipped, which lets the setters call this on the initial unassigned
     * field.
     */
    private void detachAudioEvents(AudioCaptureProvider captureProvider)
    {
        if (captureProvider != null)
        {
            captureProvider.removeOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
        }
    }

    private void detachVideoEvents(VideoCaptureProvider captureProvider)
    {
        if (captureProvider != null)
        {
            captureProvider.removeOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
        }
    }

    /**
     * Called through the audio forwarder; any exception from a subscriber ends in the forwarder's
     * catch.
     */
    private void raiseOnAudioDeviceNumberChanged(AudioDeviceNumberChangedArgs e)
    {
        if (_onAudioDeviceNumberChanged != null) { _onAudioDeviceNumberChanged.invoke(e); }
    }

    private void raiseOnVideoDeviceNumberChanged(VideoDeviceNumberChangedArgs e)
    {
        if (_onVideoDeviceNumberChanged != null) { _onVideoDeviceNumberChanged.invoke(e); }
    }

    /**
     * Copies the requested audio and video settings from the start arguments into a new failure
     * record, with this stream and the cause. If no failure handler was supplied, the failure is
     * not reported anywhere.
     */
    private void raiseStartFailure(LocalStartArgs args, Exception exception)
    {
        SingleAction<LocalStartFailureArgs> onFailure = args.getOnFailure();
        if (onFailure != null)
        {
            LocalStartFailureArgs p = new LocalStartFailureArgs();
            p.setAudio(args.getAudio());
            p.setAudioDeviceNumber(args.getAudioDeviceNumber());
            p.setVideo(args.getVideo());
            p.setVideoDeviceNumber(args.getVideoDeviceNumber());
            p.setVideoWidth(args.getVideoWidth());
            p.setVideoHeight(args.getVideoHeight());
            p.setVideoFrameRate(args.getVideoFrameRate());
            p.setLocalStream(this);
            p.setException(exception);
            onFailure.invoke(p);
        }
    }

    /**
     * Builds the success record from the same request fields as the failure path, without an
     * exception, and does nothing when no success handler was supplied.
     */
    private void raiseStartSuccess(LocalStartArgs args)
    {
        SingleAction<LocalStartSuccessArgs> onSuccess = args.getOnSuccess();
        if (onSuccess != null)
        {
            LocalStartSuccessArgs p = new LocalStartSuccessArgs();
            p.setAudio(args.getAudio());
            p.setAudioDeviceNumber(args.getAudioDeviceNumber());
            p.setVideo(args.getVideo());
            p.setVideoDeviceNumber(args.getVideoDeviceNumber());
            p.setVideoWidth(args.getVideoWidth());
            p.setVideoHeight(args.getVideoHeight());
            p.setVideoFrameRate(args.getVideoFrameRate());
            p.setLocalStream(this);
            onSuccess.invoke(p);
        }
    }

    /**
     * Acts only when a provider exists and reads as paused, meaning it is not running.
     * startInternal failing or throwing gives false, with the exception logged, and no resumed
     * event.
     */
    public boolean resumeAudio()
    {
        AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
        if (audioCaptureProvider != null && getAudioIsPaused())
        {
            boolean resumed = false;
            try
            {
                 resumed = audioCaptureProvider.startInternal();
            }
            catch (Exception ex)
            {
                Log.error("Could not resume audio.", ex);
            }

            if (resumed)
            {
                if (_onAudioResumed != null) { _onAudioResumed.invoke(this); }
            }
            return resumed;
        }
        return false;
    }

    /**
     * Same rules as resumeAudio, applied to the video provider.
     */
    public boolean resumeVideo()
    {
        VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
        if (videoCaptureProvider != null && getVideoIsPaused())
        {
            boolean resumed = false;
            try
            {
                resumed = videoCaptureProvider.startInternal();
            }
            catch (Exception ex)
            {
                Log.error("Could not resume video.", ex);
            }

            if (resumed)
            {
                if (_onVideoResumed != null) { _onVideoResumed.invoke(this); }
            }
            return resumed;
        }
        return false;
    }

    /**
     * Only the missing initialize call is thrown to the caller; device failures are reported
     * through the failure callback instead. Audio is tried first and chains into video. When both
     * flags are false, success is raised at once and no tracks are added.
     */
    public void start(LocalStartArgs args) throws Exception
    {
        if (!_initialized)
        {
            throw new Exception("Local media stream must be initialized using Initialize before calling Start.");
        }

        // Example: audio true and video true runs startAudio, and video starts only from
        // startAudioSuccess. Audio false and video true goes straight to startVideo.
        if (args.getAudio())
        {
            startAudio(args);
        }
        else if (args.getVideo())
        {
            startVideo(args);
        }
        else
        {
            raiseStartSuccess(args);
        }
    }

    /**
     * Sets up the audio provider from the request, adds its track to the stream, then starts it.
     * An exception at any step, including a null provider when none was assigned, is routed to
     * startAudioFailure.
     */
    private void startAudio(LocalStartArgs args) throws Exception
    {
        try
        {
            // The video settings are passed to the audio provider as well, so it receives the
            // whole request. The clock rate and channel count come from AudioCodec's capture
            // settings, not from the start arguments.
            AudioCaptureInitializeArgs captureArgs = new AudioCaptureInitializeArgs();
            captureArgs.setLocalStream(this);
            captureArgs.setVideo(args.getVideo());
            captureArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
            captureArgs.setVideoWidth(args.getVideoWidth());
            captureArgs.setVideoHeight(args.getVideoHeight());
            captureArgs.setVideoFrameRate(args.getVideoFrameRate());
            captureArgs.setDeviceNumber(args.getAudioDeviceNumber());
            captureArgs.setClockRate(AudioCodec.getCaptureClockRate());
            captureArgs.setChannels(AudioCodec.getCaptureChannels());

            // Initialization and track registration come before startInternal, so the track is
            // already on the stream when capture begins; a failed start is cleaned up by stop in
            // the failure path.
            getAudioCaptureProvider().initializeInternal(captureArgs);
            super.addAudioTrack(MediaStreamTrack.fromAudioCapture(getAudioCaptureProvider(), true));

            if (getAudioCaptureProvider().startInternal())
            {
                startAudioSuccess(args);
            }
            else
            {
                // A false start result with no exception still fails the whole start, with a
                // generic reason wrapped in the same message as a thrown error.
                startAudioFailure(args, new Exception("Audio device is unavailable."));
            }
        }
        catch (Exception ex)
        {
            startAudioFailure(args, ex);
        }
    }

    /**
     * Tears the stream down first, ignoring any error from stop, and only then reports the
     * failure. For example, a cause message of "Audio device is unavailable." becomes "Could not
     * access audio device. Audio device is unavailable." with the original exception as the cause.
     */
    private void startAudioFailure(LocalStartArgs args, Exception ex) throws Exception
    {
        try
        {
            stop();
        }
        catch (Exception stopEx)
        {
        }

        raiseStartFailure(args, new Exception(StringExtensions.format("Could not access audio device. {0}", ex.getMessage()), ex));
    }

    /**
     * Video is attempted only after audio has started, so an audio failure means video is never
     * opened.
     */
    private void startAudioSuccess(LocalStartArgs args) throws Exception
    {
        if (args.getVideo())
        {
            startVideo(args);
        }
        else
        {
            raiseStartSuccess(args);
        }
    }

    /**
     * Mirrors startAudio for video. The width, height, frame rate and device number come from the
     * request, the clock rate comes from VideoCodec, and the audio flags are copied in for
     * context.
     */
    private void startVideo(LocalStartArgs args) throws Exception
    {
        try
        {
            VideoCaptureInitializeArgs captureArgs = new VideoCaptureInitializeArgs();
            captureArgs.setLocalStream(this);
            captureArgs.setAudio(args.getAudio());
            captureArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
            captureArgs.setDeviceNumber(args.getVideoDeviceNumber());
            captureArgs.setWidth(args.getVideoWidth());
            captureArgs.setHeight(args.getVideoHeight());
            captureArgs.setFrameRate(args.getVideoFrameRate());
            captureArgs.setClockRate(VideoCodec.getCaptureClockRate());

            getVideoCaptureProvider().initializeInternal(captureArgs);
            super.addVideoTrack(MediaStreamTrack.fromVideoCapture(getVideoCaptureProvider(), true));

            if (getVideoCaptureProvider().startInternal())
            {
                startVideoSuccess(args);
            }
            else
            {
                startVideoFailure(args, new Exception("Video device is unavailable."));
            }
        }
        catch (Exception ex)
        {
            startVideoFailure(args, ex);
        }
    }

    /**
     * As with audio, stop runs before the failure is reported. If audio had already started, it is
     * torn down together with the video.
     */
    private void startVideoFailure(LocalStartArgs args, Exception ex) throws Exception
    {
        try
        {
            stop();
        }
        catch (Exception stopEx)
        {
        }

        raiseStartFailure(args, new Exception(StringExtensions.format("Could not access video device. {0}", ex.getMessage()), ex));
    }

    private void startVideoSuccess(LocalStartArgs args)
    {
        raiseStartSuccess(args);
    }

    /**
     * The order matters: the providers are cleared through their setters while the forwarder
     * fields still hold their objects, so the detach calls remove the real subscriptions. The
     * forwarders are nulled only afterwards.
     */
    public void stop() throws Exception
    {
        if (!_initialized)
        {
            throw new Exception("Local media stream must be initialized using Initialize before calling Stop.");
        }

        // Ends the base stream before the providers are released.
        super.end();
        setAudioCaptureProvider(null);
        setVideoCaptureProvider(null);
        setCreateAudioRenderProvider(null);
        setCreateVideoRenderProvider(null);
        _raiseOnAudioDeviceNumberChangedEvent = null;
        _raiseOnVideoDeviceNumberChangedEvent = null;
    }

    /**
     * Chooses the action from the current state and returns that action's result. Without a
     * provider, paused reads false, so pauseAudio runs and returns false.
     */
    public boolean toggleAudioPause()
    {
        if (getAudioIsPaused())
        {
            return resumeAudio();
        }
        return pauseAudio();
    }

    public boolean toggleVideoPause()
    {
        if (getVideoIsPaused())
        {
            return resumeVideo();
        }
        return pauseVideo();
    }

    /**
     * Returns the result of whichever of unmute or mute is chosen from the provider's current mute
     * flag.
     */
    public boolean toggleVideoPreviewMute()
    {
        if (getVideoPreviewIsMuted())
        {
            return unmuteVideoPreview();
        }
        return muteVideoPreview();
    }

    /**
     * Returns true only when a provider exists and accepts the unmute, and raises the unmuted
     * event in that case alone.
     */
    public boolean unmuteVideoPreview()
    {
        VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
        if (videoCaptureProvider != null && videoCaptureProvider.unmutePreview())
        {
            if (_onVideoPreviewUnmuted != null) { _onVideoPreviewUnmuted.invoke(this); }
            return true;
        }
        return false;
    }

    public void useFrontVideoDevice()
    {
        setVideoDeviceNumber(getFrontVideoDeviceNumber());
    }

    /**
     * Moves to the next device number and wraps to 0 past the end. With 3 devices and current
     * number 2, the next value is 3, which is at least 3, so it becomes 0. With no provider the
     * count is 0 and the current number is 0, so 1 wraps to 0, and the setter ignores it.
     */
    public void useNextAudioDevice()
    {
        int audioDeviceCount = ArrayExtensions.getLength(getAudioDeviceNames());
        int nextAudioDeviceNumber = getAudioDeviceNumber() + 1;
        if (nextAudioDeviceNumber >= audioDeviceCount)
        {
            nextAudioDeviceNumber = 0;
        }
        setAudioDeviceNumber(nextAudioDeviceNumber);
    }

    /**
     * Same wrap-around as useNextAudioDevice over the video device names. For example, with 2
     * cameras and current number 0, it switches to 1.
     */
    public void useNextVideoDevice()
    {
        int videoDeviceCount = ArrayExtensions.getLength(getVideoDeviceNames());
        int nextVideoDeviceNumber = getVideoDeviceNumber() + 1;
        if (nextVideoDeviceNumber >= videoDeviceCount)
        {
            nextVideoDeviceNumber = 0;
        }
        setVideoDeviceNumber(nextVideoDeviceNumber);
    }

    /**
     * Uses the provider's rear device number. Without a provider this asks for 0, which the setter
     * then ignores.
     */
    public void useRearVideoDevice()
    {
        setVideoDeviceNumber(getRearVideoDeviceNumber());
    }
}
