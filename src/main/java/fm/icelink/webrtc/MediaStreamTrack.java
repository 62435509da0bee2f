/*
 * Wraps one audio or video capture source and passes its frames to a list of render providers. A
 * track is built by fromAudioCapture or fromVideoCapture, which call initialize to create internal
 * handler objects and then attach the capture. The capture's frame, mute, unmute and disconnect
 * events reach the private on* methods through those handlers; the methods update the muted flags
 * and raise the public events registered through the add/remove methods. On a local track each
 * frame is filtered by peer id, encoded with a codec cached per registration key and peer, and
 * handed to each remote render; on a remote track frames go straight to every render. The render
 * lists, encoder maps and ended flag each have their own lock object, and end releases captures,
 * renders and encoders once.
 */
package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A local or remote media stream track carrying audio or video.
 */
public class MediaStreamTrack {

    /**
     * Set only by end while it holds _endedLock; the lock guards just this test-and-set, so only
     * the first caller runs end's cleanup.
     */
    private boolean _ended;
    private Object _endedLock = new Object();
    private MediaStreamTrackState _state;
    private MediaStreamTrackKind _kind;
    private boolean _local;
    private String _label;
    private boolean _enabled;
    /**
     * Public events, filled through the add/remove methods below and raised from the private on*
     * methods with the track itself as the first argument.
     */
    private DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs> _onAudioCaptured;
    private SingleAction<MediaStreamTrack> _onCaptureMuted;
    private SingleAction<MediaStreamTrack> _onCaptureUnmuted;
    private SingleAction<MediaStreamTrack> _onEnded;
    private SingleAction<MediaStreamTrack> _onRenderMuted;
    private SingleAction<MediaStreamTrack> _onRenderUnmuted;
    private DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs> _onVideoCaptured;
    /**
     * Taken from each captured video frame, even while the track is disabled; both stay 0 until
     * the first frame arrives.
     */
    private int __videoWidth;
    private int __videoHeight;
    /**
     * At most one capture of each kind at a time; setAudioCapture and setVideoCapture swap them
     * and move the handler subscriptions.
     */
    private AudioCaptureProvider __audioCapture;
    private VideoCaptureProvider __videoCapture;
    /**
     * Internal handlers created by initialize and subscribed to captures and renders; they are
     * null before initialize runs and are set back to null at the end of end.
     */
    private SingleAction<AudioFrameCapturedArgs> _onAudioFrameCapturedEvent;
    private SingleAction<VideoFrameCapturedArgs> _onVideoFrameCapturedEvent;
    private SingleAction<AudioCaptureMutedArgs> _onAudioCaptureMutedEvent;
    private SingleAction<VideoCaptureMutedArgs> _onVideoCaptureMutedEvent;
    private SingleAction<AudioCaptureUnmutedArgs> _onAudioCaptureUnmutedEvent;
    private SingleAction<VideoCaptureUnmutedArgs> _onVideoCaptureUnmutedEvent;
    private SingleAction<AudioRenderMutedArgs> _onAudioRenderMutedEvent;
    private SingleAction<VideoRenderMutedArgs> _onVideoRenderMutedEvent;
    private SingleAction<AudioRenderUnmutedArgs> _onAudioRenderUnmutedEvent;
    private SingleAction<VideoRenderUnmutedArgs> _onVideoRenderUnmutedEvent;
    private SingleAction<AudioCaptureDisconnectedArgs> _onAudioDisconnectedEvent;
    private SingleAction<VideoCaptureDisconnectedArgs> _onVideoDisconnectedEvent;
    /**
     * The lists may hold the same provider twice, because the add methods do not check. end
     * replaces each list with a new empty one rather than clearing it, so arrays already copied
     * out by getAudioRenders or getVideoRenders keep their contents.
     */
    private ArrayList<AudioRenderProvider> __audioRenders = new ArrayList<AudioRenderProvider>();
    private ArrayList<VideoRenderProvider> __videoRenders = new ArrayList<VideoRenderProvider>();
    private Object __audioRendersLock = new Object();
    private Object __videoRendersLock = new Object();
    /**
     * Encoders are keyed by registration key, or by that key plus ":" plus the sender peer id.
     * They are created lazily in getAudioCodec or getVideoCodec and destroyed only in end.
     */
    private HashMap<String, AudioCodec> __audioEncoders = new HashMap<String, AudioCodec>();
    private HashMap<String, VideoCodec> __videoEncoders = new HashMap<String, VideoCodec>();
    private Object __audioEncodersLock = new Object();
    private Object __videoEncodersLock = new Object();
    /**
     * Audio and video share each flag, so whichever mute or unmute event arrived last, from either
     * kind, decides its value.
     */
    private boolean __renderMuted;
    private boolean __captureMuted;

    /**
     * Gets a flag indicating whether the media stream track has ended.
     */
    public boolean getEnded() {
        return _ended;
    }

    private void setEnded(boolean value) {
        _ended = value;
    }

    /**
     * Gets the track state.
     */
    public MediaStreamTrackState getState() {
        return _state;
    }

    private void setState(MediaStreamTrackState value) {
        _state = value;
    }

    /**
     * Gets the track kind.
     */
    public MediaStreamTrackKind getKind() {
        return _kind;
    }

    private void setKind(MediaStreamTrackKind value) {
        _kind = value;
    }

    /**
     * Gets a flag indicating whether or not this media stream track is a local track.
     */
    public boolean getLocal() {
        return _local;
    }

    private void setLocal(boolean value) {
        _local = value;
    }

    /**
     * Gets the media stream track label.
     */
    public String getLabel() {
        return _label;
    }

    private void setLabel(String value) {
        _label = value;
    }

    /**
     * Gets a flag indicating whether or not this media stream track is currently active.
     */
    public boolean getEnabled() {
        return _enabled;
    }

    private void setEnabled(boolean value) {
        _enabled = value;
    }

    /**
     * Merges value into the handler chain with Delegate.combine and returns that same object, so
     * the caller can keep it and later pass it to removeOnAudioCaptured.
     */
    public DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs> addOnAudioCaptured(DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs> value) {
        this._onAudioCaptured = Delegate.combine(this._onAudioCaptured, value);
        return value;
    }

    public void removeOnAudioCaptured(DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs> value) {
        this._onAudioCaptured = Delegate.remove(this._onAudioCaptured, value);
    }

    public SingleAction<MediaStreamTrack> addOnCaptureMuted(SingleAction<MediaStreamTrack> value) {
        this._onCaptureMuted = Delegate.combine(this._onCaptureMuted, value);
        return value;
    }

    public void removeOnCaptureMuted(SingleAction<MediaStreamTrack> value) {
        this._onCaptureMuted = Delegate.remove(this._onCaptureMuted, value);
    }

    public SingleAction<MediaStreamTrack> addOnCaptureUnmuted(SingleAction<MediaStreamTrack> value) {
        this._onCaptureUnmuted = Delegate.combine(this._onCaptureUnmuted, value);
        return value;
    }

    public void removeOnCaptureUnmuted(SingleAction<MediaStreamTrack> value) {
        this._onCaptureUnmuted = Delegate.remove(this._onCaptureUnmuted, value);
    }

    /**
     * Handlers added here are invoked from end, after captures, renders and encoders have been
     * released.
     */
    public SingleAction<MediaStreamTrack> addOnEnded(SingleAction<MediaStreamTrack> value) {
        this._onEnded = Delegate.combine(this._onEnded, value);
        return value;
    }

    public void removeOnEnded(SingleAction<MediaStreamTrack> value) {
        this._onEnded = Delegate.remove(this._onEnded, value);
    }

    public SingleAction<MediaStreamTrack> addOnRenderMuted(SingleAction<MediaStreamTrack> value) {
        this._onRenderMuted = Delegate.combine(this._onRenderMuted, value);
        return value;
    }

    public void removeOnRenderMuted(SingleAction<MediaStreamTrack> value) {
        this._onRenderMuted = Delegate.remove(this._onRenderMuted, value);
    }

    public SingleAction<MediaStreamTrack> addOnRenderUnmuted(SingleAction<MediaStreamTrack> value) {
        this._onRenderUnmuted = Delegate.combine(this._onRenderUnmuted, value);
        return value;
    }

    public void removeOnRenderUnmuted(SingleAction<MediaStreamTrack> value) {
        this._onRenderUnmuted = Delegate.remove(this._onRenderUnmuted, value);
    }

    public DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs> addOnVideoCaptured(DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs> value) {
        this._onVideoCaptured = Delegate.combine(this._onVideoCaptured, value);
        return value;
    }

    public void removeOnVideoCaptured(DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs> value) {
        this._onVideoCaptured = Delegate.remove(this._onVideoCaptured, value);
    }

    /**
     * Gets the video frame width.
     */
    public int getVideoWidth() {
        return __videoWidth;
    }

    /**
     * Gets the video frame height.
     */
    public int getVideoHeight() {
        return __videoHeight;
    }

    /**
     * Leaves every field at its default: not local, not enabled, no internal handlers and no
     * capture. fromAudioCapture and fromVideoCapture are the paths that set these up.
     */
    public MediaStreamTrack() {
    }

    /**
     * Ends the media stream track.
     */
    void end() {
        // Later or concurrent calls see the flag and return at once, so captures, renders and
        // encoders are released only one time.
        synchronized (_endedLock) {
            if (getEnded()) return;
            this.setEnded(true);
        }

        try {
            // clean up the local capture
            this.setAudioCapture(null);
            this.setVideoCapture(null);

            // clean up audio renders
            synchronized (__audioRendersLock) {
                // Renders are destroyed while the lock is held, so addAudioRender or
                // getAudioRenders on another thread waits until the list has been swapped for an
                // empty one.
                for (AudioRenderProvider audioRender : __audioRenders) {
                    audioRender.destroyInternal();
                }
                __audioRenders = new ArrayList<AudioRenderProvider>();
            }
            
            // clean up video renders
            synchronized (__videoRendersLock) {
                for (VideoRenderProvider videoRender : __videoRenders) {
                    videoRender.destroyInternal();
                }
                __videoRenders = new ArrayList<VideoRenderProvider>();
            }

            // clean up audio encoders
            synchronized (__audioEncodersLock) {
                // Each encoder is destroyed in its own try block, so one failure is logged and the
                // remaining encoders are still destroyed before the map is replaced.
                for (AudioCodec audioEncoder : HashMapExtensions.getValues(__audioEncoders)) {
                    Log.infoFormat("Destroying audio encoder: {0}", new String[] { audioEncoder.getKey() });
                    try {
                        audioEncoder.destroyInternal();
                    }
                    catch (Exception ex) {
                        Log.error(StringExtensions.format("Could not destroy audio encoder: {0}", audioEncoder.getKey()), ex);
                    }
                }
                __audioEncoders = new HashMap<String, AudioCodec>();
            }

            // clean up video encoders
            synchronized (__videoEncodersLock) {
                for (VideoCodec videoEncoder : HashMapExtensions.getValues(__videoEncoders)) {
                    Log.infoFormat("Destroying video encoder: {0}", new String[] { videoEncoder.getKey() });
                    try {
                        videoEncoder.destroyInternal();
                    }
                    catch (Exception ex) {
                        Log.error(StringExtensions.format("Could not destroy video encoder: {0}", videoEncoder.getKey()), ex);
                    }
                }
                __videoEncoders = new HashMap<String, VideoCodec>();
            }
            
            // raise ended event
            if (this._onEnded != null) {
                this._onEnded.invoke(this);
            }

            // release the event handlers
            this._onAudioFrameCapturedEvent = null;
            this._onVideoFrameCapturedEvent = null;
            this._onAudioCaptureMutedEvent = null;
            this._onVideoCaptureMutedEvent = null;
            this._onAudioCaptureUnmutedEvent = null;
            this._onVideoCaptureUnmutedEvent = null;
            this._onAudioRenderMutedEvent = null;
            this._onVideoRenderMutedEvent = null;
            this._onAudioRenderUnmutedEvent = null;
            this._onVideoRenderUnmutedEvent = null;
            this._onAudioDisconnectedEvent = null;
            this._onVideoDisconnectedEvent = null;
        }
        catch (Exception ex) {
            // An exception from the cleanup steps or from an ended handler is logged here and not
            // rethrown, so callers such as the disconnect handlers never see it. The steps after
            // the failing one are skipped.
            Log.error("Could not end media track.", ex);
        }
    }

    /**
     * Unsubscribing before subscribing keeps a render added twice from holding two copies of each
     * handler, as long as removeOnMuted drops an earlier subscription. The render is still
     * appended again to the list.
     */
    void addAudioRender(AudioRenderProvider audioRender) {
        synchronized (__audioRendersLock) {
            audioRender.removeOnMuted(_onAudioRenderMutedEvent);
            audioRender.removeOnUnmuted(_onAudioRenderUnmutedEvent);
            audioRender.addOnMuted(_onAudioRenderMutedEvent);
            audioRender.addOnUnmuted(_onAudioRenderUnmutedEvent);
            __audioRenders.add(audioRender);
        }
    }

    /**
     * Detaches this track's handlers and removes the first matching entry. It returns false when
     * the render was not in the list; in that case only the unsubscribe calls have any effect.
     */
    boolean removeAudioRender(AudioRenderProvider audioRender) {
        synchronized (__audioRendersLock) {
            audioRender.removeOnMuted(_onAudioRenderMutedEvent);
            audioRender.removeOnUnmuted(_onAudioRenderUnmutedEvent);

            return __audioRenders.remove(audioRender);
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it while renders are being added
     * or removed. It is never null and is empty when there are no renders.
     */
    AudioRenderProvider[] getAudioRenders() {
        synchronized (__audioRendersLock) {
            return __audioRenders.toArray(new AudioRenderProvider[0]);
        }
    }

    void addVideoRender(VideoRenderProvider videoRender) {
        synchronized (__videoRendersLock) {
            videoRender.removeOnMuted(_onVideoRenderMutedEvent);
            videoRender.removeOnUnmuted(_onVideoRenderUnmutedEvent);
            videoRender.addOnMuted(_onVideoRenderMutedEvent);
            videoRender.addOnUnmuted(_onVideoRenderUnmutedEvent);
            __videoRenders.add(videoRender);
        }
    }

    boolean removeVideoRender(VideoRenderProvider videoRender) {
        synchronized (__videoRendersLock) {
            videoRender.removeOnMuted(_onVideoRenderMutedEvent);
            videoRender.removeOnUnmuted(_onVideoRenderUnmutedEvent);

            return __videoRenders.remove(videoRender);
        }
    }

    VideoRenderProvider[] getVideoRenders() {
        synchronized (__videoRendersLock) {
            return __videoRenders.toArray(new VideoRenderProvider[0]);
        }
    }

    AudioCaptureProvider getAudioCapture() {
        return __audioCapture;
    }

    private void setAudioCapture(AudioCaptureProvider value) {
        // Acts only when value differs from the current capture by equals; when the current
        // capture is null, the test compares by reference. Setting the same capture again does
        // nothing, so it is neither stopped nor resubscribed.
        if (__audioCapture == null ? __audioCapture != value : !__audioCapture.equals(value)) {
            // The old capture is detached before it is stopped so it raises no further frames into
            // this track. A failure to stop or destroy it is logged, and the new capture is
            // attached anyway.
            if (__audioCapture != null) {
                __audioCapture.removeOnFrame(_onAudioFrameCapturedEvent);
                __audioCapture.removeOnMuted(_onAudioCaptureMutedEvent);
                __audioCapture.removeOnUnmuted(_onAudioCaptureUnmutedEvent);
                __audioCapture.removeOnDisconnected(_onAudioDisconnectedEvent);
                try {
                    __audioCapture.stopInternal();
                    __audioCapture.destroyInternal();
                }
                catch (Exception ex) {
                    Log.error("Could not stop/destroy previous audio capture.", ex);
                }
            }

            __audioCapture = value;

            // Uses the same remove-then-add pattern as addAudioRender so the new capture carries
            // one subscription per handler. Kind and label come from the capture and the track
            // becomes enabled; with null, enabled turns false while kind and label keep their
            // earlier values.
            if (__audioCapture != null) {
                __audioCapture.removeOnFrame(_onAudioFrameCapturedEvent);
                __audioCapture.removeOnMuted(_onAudioCaptureMutedEvent);
                __audioCapture.removeOnUnmuted(_onAudioCaptureUnmutedEvent);
                __audioCapture.removeOnDisconnected(_onAudioDisconnectedEvent);

                __audioCapture.addOnFrame(_onAudioFrameCapturedEvent);
                __audioCapture.addOnMuted(_onAudioCaptureMutedEvent);
                __audioCapture.addOnUnmuted(_onAudioCaptureUnmutedEvent);
                __audioCapture.addOnDisconnected(_onAudioDisconnectedEvent);

                this.setKind(MediaStreamTrackKind.Audio);
                this.setLabel(__audioCapture.getLabel());
                this.setEnabled(true);
            }
            else {
                this.setEnabled(false);
            }
        }
    }

    VideoCaptureProvider getVideoCapture() {
        return __videoCapture;
    }

    /**
     * Works the same way as setAudioCapture but for video, setting kind to Video when a capture is
     * attached; end calls it with null.
     */
    void setVideoCapture(VideoCaptureProvider value) {
        if (__videoCapture == null ? __videoCapture != value : !__videoCapture.equals(value)) {
            if (__videoCapture != null) {
                __videoCapture.removeOnFrame(_onVideoFrameCapturedEvent);
                __videoCapture.removeOnMuted(_onVideoCaptureMutedEvent);
                __videoCapture.removeOnUnmuted(_onVideoCaptureUnmutedEvent);
                __videoCapture.removeOnDisconnected(_onVideoDisconnectedEvent);
                try {
                    __videoCapture.stopInternal();
                    __videoCapture.destroyInternal();
                }
                catch (Exception ex) {
                    Log.error("Could not stop/destroy previous video capture.", ex);
                }
            }

            __videoCapture = value;
        
            if (__videoCapture != null) {
                __videoCapture.removeOnFrame(_onVideoFrameCapturedEvent);
                __videoCapture.removeOnMuted(_onVideoCaptureMutedEvent);
                __videoCapture.removeOnUnmuted(_onVideoCaptureUnmutedEvent);
                __videoCapture.removeOnDisconnected(_onVideoDisconnectedEvent);

                __videoCapture.addOnFrame(_onVideoFrameCapturedEvent);
                __videoCapture.addOnMuted(_onVideoCaptureMutedEvent);
                __videoCapture.addOnUnmuted(_onVideoCaptureUnmutedEvent);
                __videoCapture.addOnDisconnected(_onVideoDisconnectedEvent);

                this.setKind(MediaStreamTrackKind.Video);
                this.setLabel(__videoCapture.getLabel());
                this.setEnabled(true);
            }
            else {
                this.setEnabled(false);
            }
        }
    }

    /**
     * Gets the audio render volume of the first audio render, or 1 if there is none.
     */
    public float getRenderVolume() {
        // Reads only the first render in the snapshot, because the loop returns on its first pass;
        // with no renders it falls through to the default of 1.
        AudioRenderProvider[] audioRenders = getAudioRenders();
        if (audioRenders != null) {
            for (AudioRenderProvider audioRender : audioRenders) {
                return audioRender.getVolume();
            }
        }
        return 1;
    }

    /**
     * Sets the audio render volume on all audio renders.
     */
    public void setRenderVolume(float value) {
        // Applies the value to every render in the current snapshot; renders added later keep
        // their own volume.
        AudioRenderProvider[] audioRenders = getAudioRenders();
        if (audioRenders != null) {
            for (AudioRenderProvider audioRender : audioRenders) {
                audioRender.setVolume(value);
            }
        }
    }

    /**
     * Gets the audio capture volume, or 1 if there is no audio capture.
     */
    public float getCaptureVolume() {
        // Returns 1 when no audio capture is attached, for example on a video track.
        AudioCaptureProvider audioCapture = getAudioCapture();
        if (audioCapture != null) {
            return audioCapture.getVolume();
        }
        return 1;
    }

    /**
     * Sets the audio capture volume.
     */
    public void setCaptureVolume(float value) {
        // Without an audio capture the value is discarded.
        AudioCaptureProvider audioCapture = getAudioCapture();
        if (audioCapture != null) {
            audioCapture.setVolume(value);
        }
    }

    /**
     * Gets a value indicating whether or not packet loss concealment
     * will be disabled for this track.
     */
    public boolean getDisablePLC() {
        // Only a capture that casts to RemoteAudioCaptureProvider holds this flag. Any other audio
        // capture, or none, reads as false, and setDisablePLC ignores the value.
        AudioCaptureProvider audioCapture = getAudioCapture();
        if (audioCapture != null) {
            RemoteAudioCaptureProvider remoteAudioCapture = Global.tryCast(audioCapture, RemoteAudioCaptureProvider.class);
            if (remoteAudioCapture != null) {
                return remoteAudioCapture.getDisablePLC();
            }
        }
        return false;
    }

    /**
     * Sets a value indicating whether or not packet loss concealment
     * will be disabled for this track.
     */
    public void setDisablePLC(boolean value) {
        AudioCaptureProvider audioCapture = getAudioCapture();
        if (audioCapture != null) {
            RemoteAudioCaptureProvider remoteAudioCapture = Global.tryCast(audioCapture, RemoteAudioCaptureProvider.class);
            if (remoteAudioCapture != null) {
                remoteAudioCapture.setDisablePLC(value);
            }
        }
    }

    /**
     * Gets a value indicating whether or not PLI will be disabled for this track.
     */
    public boolean getDisablePLI() {
        // Same scheme for PLI on video: only a capture that casts to RemoteVideoCaptureProvider
        // holds it, and any other capture reads false.
        VideoCaptureProvider videoCapture = getVideoCapture();
        if (videoCapture != null) {
            RemoteVideoCaptureProvider remoteVideoCapture = Global.tryCast(videoCapture, RemoteVideoCaptureProvider.class);
            if (remoteVideoCapture != null) {
                return remoteVideoCapture.getDisablePLI();
            }
        }
        return false;
    }

    /**
     * Sets a value indicating whether or not PLI will be disabled for this track.
     */
    public void setDisablePLI(boolean value) {
        VideoCaptureProvider videoCapture = getVideoCapture();
        if (videoCapture != null) {
            RemoteVideoCaptureProvider remoteVideoCapture = Global.tryCast(videoCapture, RemoteVideoCaptureProvider.class);
            if (remoteVideoCapture != null) {
                remoteVideoCapture.setDisablePLI(value);
            }
        }
    }

    /**
     * Membership test that handles null: a null peerId matches only a null entry, and any other id
     * compares by equals. For peerIds {"p1","p2"}, "p2" gives true and "p3" gives false; an empty
     * array always gives false.
     */
    private boolean peerIdExists(String peerId, String[] peerIds) {
        for (String existingPeerId : peerIds) {
            if (peerId == null ? peerId == existingPeerId : peerId.equals(existingPeerId)) return true;
        }
        return false;
    }

    /**
     * Gets whether capture is muted.
     */
    public boolean getIsCaptureMuted() {
        return __captureMuted;
    }

    /**
     * Gets whether rendering is muted.
     */
    public boolean getIsRenderMuted() {
        return __renderMuted;
    }

    /**
     * Renders an audio buffer.
     * @param audioBuffer The audio buffer.
     */
    public void renderAudio(AudioBuffer audioBuffer) {
        // Every render gets the same buffer. A failure in one render is logged and the loop goes
        // on to the next. The loop walks a snapshot, so changes to the render list during
        // rendering do not affect it.
        for (AudioRenderProvider audioRender : this.getAudioRenders()) {
            try {
                audioRender.render(audioBuffer);
            }
            catch (Exception ex) {
                Log.error("Could not render audio.", ex);
            }
        }
    }

    /**
     * Renders a video buffer.
     * @param videoBuffer The video buffer.
     */
    public void renderVideo(VideoBuffer videoBuffer) {
        for (VideoRenderProvider videoRender : this.getVideoRenders()) {
            try {
                videoRender.render(videoBuffer);
            }
            catch (Exception ex) {
                Log.error("Could not render video.", ex);
            }
        }
    }

    /**
     * Attaching the capture sets kind Audio, copies the capture's label and enables the track. The
     * local flag decides whether frames are encoded per remote render or rendered directly.
     */
    static MediaStreamTrack fromAudioCapture(AudioCaptureProvider audioCapture, boolean local) throws Exception {
        MediaStreamTrack track = new MediaStreamTrack();
        track.initialize(local);

        track.setAudioCapture(audioCapture);

        return track;
    }

    /**
     * Same steps as fromAudioCapture, ending with kind Video.
     */
    static MediaStreamTrack fromVideoCapture(VideoCaptureProvider videoCapture, boolean local) throws Exception {
        MediaStreamTrack track = new MediaStreamTrack();
        track.initialize(local);

        track.setVideoCapture(videoCapture);

        return track;
    }

    /**
     * Must run before a capture is attached, because setAudioCapture and setVideoCapture subscribe
     * these handler objects. Each wrapper catches exceptions, so a failing handler never
     * propagates back into the capture or render that raised the event; the two frame handlers
     * log them.
     */
    private void initialize(boolean local) throws Exception {
        // The flag chosen here decides which branch onAudioFrameCaptured and onVideoFrameCaptured
        // take for every frame.
        this.setLocal(local);

        // Inside an anonymous class this refers to the handler object, so the track is first held
        // in a final local; each handler below does the same.
        final MediaStreamTrack audioFrameTrack = this;
        _onAudioFrameCapturedEvent = new SingleAction<AudioFrameCapturedArgs>() {
            @Override
            public void invoke(AudioFrameCapturedArgs audioFrame) {
                try {
                    audioFrameTrack.onAudioFrameCaptured(audioFrame);
                }
                catch (Exception ex) {
                    Log.error("Could not process captured audio frame.", ex);
                }
            }
        };

        final MediaStreamTrack videoFrameTrack = this;
        _onVideoFrameCapturedEvent = new SingleAction<VideoFrameCapturedArgs>() {
            @Override
            public void invoke(VideoFrameCapturedArgs videoFrame) {
                try {
                    videoFrameTrack.onVideoFrameCaptured(videoFrame);
                }
                catch (Exception ex) {
                    Log.error("Could not process captured video frame.", ex);
                }
            }
        };

        final MediaStreamTrack audioCaptureMutedTrack = this;
        _onAudioCaptureMutedEvent = new SingleAction<AudioCaptureMutedArgs>() {
            @Override
            public void invoke(AudioCaptureMutedArgs e) {
                try {
                    audioCaptureMutedTrack.onAudioCaptureMuted(e);
                }
                catch (Exception ex) {
                }
            }
        };

        final MediaStreamTrack videoCaptureMutedTrack = this;
        _onVideoCaptureMutedEvent = new SingleAction<VideoCaptureMutedArgs>() {
            @Override
            public void invoke(VideoCaptureMutedArgs e) {
                try {
                    videoCaptureMutedTrack.onVideoCaptureMuted(e);
                }
                catch (Exception ex) {
                }
            }
        };

        final MediaStreamTrack audioCaptureUnmutedTrack = this;
        _onAudioCaptureUnmutedEvent = new SingleAction<AudioCaptureUnmutedArgs>() {
            @Override
            public void invoke(AudioCaptureUnmutedArgs e) {
                try {
                    audioCaptureUnmutedTrack.onAudioCaptureUnmuted(e);
                }
                catch (Exception ex) {
                }
            }
        };

        final MediaStreamTrack videoCaptureUnmutedTrack = this;
        _onVideoCaptureUnmutedEvent = new SingleAction<VideoCaptureUnmutedArgs>() {
            @Override
            public void invoke(VideoCaptureUnmutedArgs e) {
                try {
                    videoCaptureUnmutedTrack.onVideoCaptureUnmuted(e);
                }
                catch (Exception ex) {
                }
            }
        };

        final MediaStreamTrack audioRenderMutedTrack = this;
        _onAudioRenderMutedEvent = new SingleAction<AudioRenderMutedArgs>() {
            @Override
            public void invoke(AudioRenderMutedArgs e) {
                try {
                    audioRenderMutedTrack.onAudioRenderMuted(e);
                }
                catch (Exception ex) {
                }
            }
        };

        final MediaStreamTrack videoRenderMutedTrack = this;
        _onVideoRenderMutedEvent = new SingleAction<VideoRenderMutedArgs>() {
            @Override
            public void invoke(VideoRenderMutedArgs e) {
                try {
                    videoRenderMutedTrack.onVideoRenderMuted(e);
                }
                catch (Exception ex) {
                }
            }
        };

        final MediaStreamTrack audioRenderUnmutedTrack = this;
        _onAudioRenderUnmutedEvent = new SingleAction<AudioRenderUnmutedArgs>() {
            @Override
            public void invoke(AudioRenderUnmutedArgs e) {
                try {
                    audioRenderUnmutedTrack.onAudioRenderUnmuted(e);
                }
                catch (Exception ex) {
                }
            }
        };

        final MediaStreamTrack videoRenderUnmutedTrack = this;
        _onVideoRenderUnmutedEvent = new SingleAction<VideoRenderUnmutedArgs>() {
            @Override
            public void invoke(VideoRenderUnmutedArgs e) {
                try {
                    videoRenderUnmutedTrack.onVideoRenderUnmuted(e);
                }
                catch (Exception ex) {
                }
            }
        };

        final MediaStreamTrack audioDisconnectedTrack = this;
        // The disconnect wrappers lead to end, which catches and logs its own errors itself.
        _onAudioDisconnectedEvent = new SingleAction<AudioCaptureDisconnectedArgs>() {
            @Override
            public void invoke(AudioCaptureDisconnectedArgs e) {
                try {
                    audioDisconnectedTrack.onAudioDisconnected(e);
                }
                catch (Exception ex) {
                }
            }
        };

        final MediaStreamTrack videoDisconnectedTrack = this;
        _onVideoDisconnectedEvent = new SingleAction<VideoCaptureDisconnectedArgs>() {
            @Override
            public void invoke(VideoCaptureDisconnectedArgs e) {
                try {
                    videoDisconnectedTrack.onVideoDisconnected(e);
                }
                catch (Exception ex) {
                }
            }
        };
    }

    /**
     * Mutes audio and video capture, but not rendering.
     */
    public boolean muteCapture() {
        // With no capture attached, nothing is called and true is returned; audio is muted before
        // video. __captureMuted is not set here, only when a capture raises its muted event back
        // into this track.
        boolean ret = true;

        AudioCaptureProvider audioCapture = getAudioCapture();
        if (audioCapture != null) {
            ret = audioCapture.mute();
        }
        VideoCaptureProvider videoCapture = getVideoCapture();
        if (videoCapture != null) {
            ret = videoCapture.mute();
        }

        return ret;
    }

    /**
    * Mutes audio and video rendering, but not capture.
    */
    public boolean muteRender() {
        // Starts at true, so a track with no renders reports success. __renderMuted changes only
        // when a render raises its muted event into onAudioRenderMuted or onVideoRenderMuted.
        boolean ret = true;

        AudioRenderProvider[] audioRenders = getAudioRenders();
        if (audioRenders != null) {
            for (AudioRenderProvider audioRender : audioRenders) {
                ret = ret && audioRender.mute();
            }
        }
        VideoRenderProvider[] videoRenders = getVideoRenders();
        if (videoRenders != null) {
            for (VideoRenderProvider videoRender : videoRenders) {
                ret = ret && videoRender.mute();
            }
        }

        return ret;
    }

    /**
     * Unmutes audio and video capture. Does not unmute rendering.
     */
    public boolean unmuteCapture() {
        // Returns true when no capture is attached; audio is unmuted before video, and the flag is
        // cleared later by the capture's unmuted event.
        boolean ret = true;

        AudioCaptureProvider audioCapture = getAudioCapture();
        if (audioCapture != null) {
            ret = audioCapture.unmute();
        }
        VideoCaptureProvider videoCapture = getVideoCapture();
        if (videoCapture != null) {
            ret = videoCapture.unmute();
        }

        return ret;
    }

    /**
     * Unmutes audio and video rendering. Does not unmute capture.
     */
    public boolean unmuteRender() {
        // Returns true when there are no renders; the render-muted flag follows the renders'
        // unmuted events, not this call.
        boolean ret = true;

        AudioRenderProvider[] audioRenders = getAudioRenders();
        if (audioRenders != null) {
            for (AudioRenderProvider audioRender : audioRenders) {
                ret = ret && audioRender.unmute();
            }
        }
        VideoRenderProvider[] videoRenders = getVideoRenders();
        if (videoRenders != null) {
            for (VideoRenderProvider videoRender : videoRenders) {
                ret = ret && videoRender.unmute();
            }
        }

        return ret;
    }

    private void onAudioCaptureMuted(AudioCaptureMutedArgs e) {
        // Events are ignored while the track is disabled, that is with no capture attached or
        // after end. Otherwise the shared flag is set and the public event fires on each event,
        // including repeated mutes.
        if (!getEnabled()) return;
        __captureMuted = true;
        if (this._onCaptureMuted != null) {
            this._onCaptureMuted.invoke(this);
        }
    }

    private void onVideoCaptureMuted(VideoCaptureMutedArgs e) {
        if (!getEnabled()) return;
        __captureMuted = true;
        if (this._onCaptureMuted != null) {
            this._onCaptureMuted.invoke(this);
        }
    }

    private void onAudioCaptureUnmuted(AudioCaptureUnmutedArgs e) {
        if (!getEnabled()) return;
        __captureMuted = false;
        if (this._onCaptureUnmuted != null) {
            this._onCaptureUnmuted.invoke(this);
        }
    }

    private void onVideoCaptureUnmuted(VideoCaptureUnmutedArgs e) {
        if (!getEnabled()) return;
        __captureMuted = false;
        if (this._onCaptureUnmuted != null) {
            this._onCaptureUnmuted.invoke(this);
        }
    }

    /**
     * Follows the same rules as the capture handlers, but for __renderMuted, which audio and video
     * renders share.
     */
    private void onAudioRenderMuted(AudioRenderMutedArgs e) {
        if (!getEnabled()) return;
        __renderMuted = true;
        if (this._onRenderMuted != null) {
            this._onRenderMuted.invoke(this);
        }
    }

    private void onVideoRenderMuted(VideoRenderMutedArgs e) {
        if (!getEnabled()) return;
        __renderMuted = true;
        if (this._onRenderMuted != null) {
            this._onRenderMuted.invoke(this);
        }
    }

    private void onAudioRenderUnmuted(AudioRenderUnmutedArgs e) {
        if (!getEnabled()) return;
        __renderMuted = false;
        if (this._onRenderUnmuted != null) {
            this._onRenderUnmuted.invoke(this);
        }
    }

    private void onVideoRenderUnmuted(VideoRenderUnmutedArgs e) {
        if (!getEnabled()) return;
        __renderMuted = false;
        if (this._onRenderUnmuted != null) {
            this._onRenderUnmuted.invoke(this);
        }
    }

    private void onAudioDisconnected(AudioCaptureDisconnectedArgs e) {
        // A disconnecting capture ends the whole track. end, called from inside that capture's own
        // event, unsubscribes, stops and destroys the same capture.
        this.end();
    }

    private void onVideoDisconnected(VideoCaptureDisconnectedArgs e) {
        this.end();
    }

    private void onAudioFrameCaptured(AudioFrameCapturedArgs e) throws Exception {
        // A disabled track drops the frame before any public handler or render sees it.
        if (!getEnabled()) return;

        if (this._onAudioCaptured != null) {
            this._onAudioCaptured.invoke(this, e);
        }

        // One snapshot is taken per frame, so a render added while this frame is being processed
        // first receives the next frame.
        AudioRenderProvider[] audioRenders = getAudioRenders();
        if (this.getLocal()) {
            for (AudioRenderProvider audioRender : audioRenders) {
                // On a local track every render is treated as a remote render. A render of any
                // other type makes this cast throw, which stops processing of this frame; the
                // frame wrapper in initialize logs it.
                RemoteAudioRenderProvider remoteAudioRender = (RemoteAudioRenderProvider) audioRender;

                // check the peer id
                boolean shouldRender = true;
                String[] peerIds = e.getPeerIds();
                Link senderLink = null;
                String senderPeerId = null;
                Object senderPeerState = null;
                // Peer filtering applies only when the frame names peers and the render has a
                // link. Otherwise the render receives the frame with no sender peer id, and its
                // encoder key is the registration key alone. Example: frame peers {"p1"} and link
                // peer "p2" skip this render.
                if (peerIds != null && remoteAudioRender.getLink() != null) {
                    senderLink = remoteAudioRender.getLink();
                    senderPeerId = senderLink.getPeerId();
                    senderPeerState = senderLink.getPeerState();
                    shouldRender = peerIdExists(senderPeerId, peerIds);
                }

                if (shouldRender) {
                    // get a registration.
                    AudioRegistration registration = remoteAudioRender.getRegistration();

                    // get (and create) a codec for this registration.
                    AudioCodec audioEncoder = getAudioCodec(registration, remoteAudioRender.getConference(), senderLink, senderPeerId, senderPeerState);
                    // A null encoder means creation failed in getAudioCodec. The render then gets
                    // nothing for this frame, and creation is tried again on the next frame.
                    if (audioEncoder != null) {
                        // process rtcp.
                        RTCPPacket[] rtcpPackets = remoteAudioRender.dequeueRtcpPackets();
                        // RTCP packets queued on the render reach the encoder before this frame is
                        // encoded with it.
                        if (rtcpPackets != null) {
                            audioEncoder.processRTCP(rtcpPackets);
                        }

                        // encode.
                        if (!remoteAudioRender.getBypassEncode()) {
                            // The same buffer object is encoded in turn with each render's own
                            // encoder. When bypass is set, encoding is skipped but the render
                            // still receives the buffer.
                            e.getBuffer().encode(audioEncoder);
                        }

                        // render.
                        remoteAudioRender.renderInternal(e.getBuffer());
                    }
                }
            }
        }
        else {
            // render audio.
            for (AudioRenderProvider audioRender : audioRenders) {
                // Remote tracks skip peer filtering and encoding and give the buffer to every
                // render.
                audioRender.renderInternal(e.getBuffer());
            }
        }
    }

    private void onVideoFrameCaptured(VideoFrameCapturedArgs e) throws Exception {
        // Dimensions are recorded before the enabled check, so getVideoWidth and getVideoHeight
        // follow the capture even while the track is disabled.
        __videoWidth = e.getBuffer().getWidth();
        __videoHeight = e.getBuffer().getHeight();

        if (!getEnabled()) return;

        if (this._onVideoCaptured != null) {
            this._onVideoCaptured.invoke(this, e);
        }

        VideoRenderProvider[] videoRenders = getVideoRenders();
        if (this.getLocal()) {
            for (VideoRenderProvider videoRender : videoRenders) {
                // Same cast rule as the audio path: on a local track every render must be a
                // RemoteVideoRenderProvider.
                RemoteVideoRenderProvider remoteVideoRender = (RemoteVideoRenderProvider) videoRender;

                // check the peer id
                boolean shouldRender = true;
                String[] peerIds = e.getPeerIds();
                Link senderLink = null;
                String senderPeerId = null;
                Object senderPeerState = null;
                // Same peer filter as for audio: with frame peers {"p1","p2"} a render linked to
                // "p1" passes and one linked to "p3" is skipped.
                if (peerIds != null && remoteVideoRender.getLink() != null) {
                    senderLink = remoteVideoRender.getLink();
                    senderPeerId = senderLink.getPeerId();
                    senderPeerState = senderLink.getPeerState();
                    shouldRender = peerIdExists(senderPeerId, peerIds);
                }

                if (shouldRender) {
                    // get a registration.
                    VideoRegistration registration = remoteVideoRender.getRegistration();

                    // get (and create) a codec for this registration.
                    VideoCodec videoEncoder = getVideoCodec(registration, remoteVideoRender.getConference(), senderLink, senderPeerId, senderPeerState);
                    // Without an encoder the render is skipped for this frame, and creation is
                    // tried again on the next frame.
                    if (videoEncoder != null) {
                        // process rtcp.
                        RTCPPacket[] rtcpPackets = remoteVideoRender.dequeueRtcpPackets();
                        if (rtcpPackets != null) {
                            videoEncoder.processRTCP(rtcpPackets);
                        }

                        // encode.
                        if (!remoteVideoRender.getBypassEncode()) {
                            // As for audio, bypass skips encoding while the render still receives
                            // the buffer.
                            e.getBuffer().encode(videoEncoder);
                        }

                        // render.
                        remoteVideoRender.renderInternal(e.getBuffer());
                    }
                }
            }
        }
        else {
            // render video.
            for (VideoRenderProvider videoRender : videoRenders) {
                // Remote video frames go unchanged to every render.
                videoRender.renderInternal(e.getBuffer());
            }
        }
    }

    private AudioCodec getAudioCodec(AudioRegistration registration, Conference conference, Link senderLink, String senderPeerId, Object senderPeerState) throws Exception {
        synchronized (__audioEncodersLock) {
            // Without a sender peer id the key is the registration key alone, so all such renders
            // share one encoder. With key "K" and peer "p1" the key becomes "K:p1", giving each
            // peer its own encoder. Lookup and creation both run under the lock, so two frames
            // asking for the same key get the same instance.
            String key = registration.getKey();
            if (senderPeerId != null) {
                key = StringExtensions.concat(key, ":", senderPeerId);
            }

            AudioCodec audioEncoder = null;
            Holder<AudioCodec> audioEncoderHolder = new Holder<AudioCodec>(audioEncoder);
            boolean found = HashMapExtensions.<String, AudioCodec>tryGetValue(__audioEncoders, key, audioEncoderHolder);
            audioEncoder = audioEncoderHolder.getValue();
            if (found) {
                return audioEncoder;
            }

            Log.infoFormat("Creating audio encoder: {0}", new String[] { key });
            try {
                // If createCodec throws, the error is logged, nothing is cached and null is
                // returned, so the next frame tries to create it again.
                audioEncoder = registration.createCodec(CodecUsage.Encoder, conference, senderLink, senderPeerId, senderPeerState);
                HashMapExtensions.getItem(__audioEncoders).put(key, audioEncoder);
            }
            catch (Exception ex) {
                Log.error(StringExtensions.format("Could not create audio encoder: {0}", key), ex);
            }

            return audioEncoder;
        }
    }

    private VideoCodec getVideoCodec(VideoRegistration registration, Conference conference, Link senderLink, String senderPeerId, Object senderPeerState) throws Exception {
        synchronized (__videoEncodersLock) {
            // Builds the key the same way as getAudioCodec, from the registration key and optional
            // sender peer id, under the video encoder lock.
            String key = registration.getKey();
            if (senderPeerId != null) {
                key = StringExtensions.concat(key, ":", senderPeerId);
            }

            VideoCodec videoEncoder = null;
            Holder<VideoCodec> videoEncoderHolder = new Holder<VideoCodec>(videoEncoder);
            boolean found = HashMapExtensions.<String, VideoCodec>tryGetValue(__videoEncoders, key, videoEncoderHolder);
            videoEncoder = videoEncoderHolder.getValue();
            if (found) {
                return videoEncoder;
            }

            Log.infoFormat("Creating video encoder: {0}", new String[] { key });
            try {
                // A failed creation is logged, is not cached and yields null, so the caller skips
                // the render for this frame.
                videoEncoder = registration.createCodec(CodecUsage.Encoder, conference, senderLink, senderPeerId, senderPeerState);
                HashMapExtensions.getItem(__videoEncoders).put(key, videoEncoder);
            }
            catch (Exception ex) {
                Log.error(StringExtensions.format("Could not create video encoder: {0}", key), ex);
            }

            return videoEncoder;
        }
    }
}
