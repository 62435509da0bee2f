/*
 * MediaStream keeps separate audio and video track lists behind one lock and attaches its own
 * handlers to each added track's ended and frame-captured events, then raises them again as
 * stream-level events. When a track ends, its handler removes the track and, only if that removal
 * succeeded, checks whether every track still listed has ended. If so, it marks the stream ended
 * and fires the ended listeners. Mute, volume and PLC/PLI calls fan out to every track, using
 * capture settings for a LocalMediaStream and render settings otherwise. Listeners are invoked
 * outside the lock, from a local copy of their delegate field.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.Guid;
import fm.SingleAction;

import java.util.ArrayList;

public class MediaStream extends Dynamic {

	/**
	 * Read and changed only while holding _tracksLock; other methods work on array snapshots from
	 * getAudioTracks.
	 */
	private ArrayList<MediaStreamTrack> __audioTracks;

	private ArrayList<MediaStreamTrack> __videoTracks;

	private String _label;

	/**
	 * Set only by checkForEnd, and only to true, so once a stream has ended it stays ended.
	 */
	private boolean _ended;
	public boolean getEnded() {
		return _ended;
	}
	private void setEnded(boolean value) {
		_ended = value;
	}

	private SingleAction<MediaStreamTrack> _onAudioEndedEvent;

	private SingleAction<MediaStreamTrack> _onVideoEndedEvent;

	private DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs> _onAudioFrameCapturedEvent;

	private DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs> _onVideoFrameCapturedEvent;

	/**
	 * Guards both track lists and the ended check, so adding, removing and end detection cannot
	 * interleave.
	 */
	private Object _tracksLock;

	public MediaStream() {
		__audioTracks = new ArrayList<MediaStreamTrack>();
		__videoTracks = new ArrayList<MediaStreamTrack>();
		_tracksLock = new Object();
		// The label is a fresh GUID string, and because setLabel is private it cannot change after
		// construction.
		setLabel(Guid.newGuid().toString());
		// Each handler is stored in a field so the same instance can later be detached from a
		// track. Exceptions thrown by the stream's handlers, including listeners they invoke, are
		// caught and discarded and never reach the track that raised the event.
		final MediaStream audioEndedStream = this;
		_onAudioEndedEvent = new SingleAction<MediaStreamTrack>() {
			@Override
			public void invoke(MediaStreamTrack audioTrack) {
				try {
					audioEndedStream.onAudioEnded(audioTrack);
				}
				catch (Exception ex) { }
			}
		};
		final MediaStream videoEndedStream = this;
		_onVideoEndedEvent = new SingleAction<MediaStreamTrack>() {
			@Override
			public void invoke(MediaStreamTrack videoTrack) {
				try {
					videoEndedStream.onVideoEnded(videoTrack);
				}
				catch (Exception ex) { }
			}
		};
		final MediaStream audioCapturedStream = this;
		_onAudioFrameCapturedEvent = new DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs>() {
			@Override
			public void invoke(MediaStreamTrack audioTrack, AudioFrameCapturedArgs e) {
				try {
					audioCapturedStream.onAudioFrameCaptured(audioTrack, e);
				}
				catch (Exception ex) { }
			}
		};
		final MediaStream videoCapturedStream = this;
		_onVideoFrameCapturedEvent = new DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs>() {
			@Override
			public void invoke(MediaStreamTrack videoTrack, VideoFrameCapturedArgs e) {
				try {
					videoCapturedStream.onVideoFrameCaptured(videoTrack, e);
				}
				catch (Exception ex) { }
			}
		};
	}

	public boolean addAudioTrack(MediaStreamTrack audioTrack) {
		// A track of the wrong kind returns false without touching the lists or raising any event.
		if (audioTrack.getKind() != MediaStreamTrackKind.Audio) {
			return false;
		}
		synchronized (_tracksLock) {
			// A track already in the list returns false and fires no add event.
			if (__audioTracks.contains(audioTrack)) {
				return false;
			}
			__audioTracks.add(audioTrack);
			// The handlers are removed before they are added, so a track that comes back after
			// removal does not get a second registration, provided the track's remove detaches an
			// earlier one.
			audioTrack.removeOnEnded(_onAudioEndedEvent);
			audioTrack.removeOnAudioCaptured(_onAudioFrameCapturedEvent);
			audioTrack.addOnEnded(_onAudioEndedEvent);
			audioTrack.addOnAudioCaptured(_onAudioFrameCapturedEvent);
		}
		// The delegate is copied to a local so a concurrent removeOnAddAudioTrack cannot null it
		// between the check and the call. It is invoked after the lock is released, so other
		// threads are not blocked while listeners run.
		SingleAction<MediaStreamTrack> onAddAudioTrack = _onAddAudioTrack;
		if (onAddAudioTrack != null) {
			onAddAudioTrack.invoke(audioTrack);
		}
		return true;
	}

	public boolean addVideoTrack(MediaStreamTrack videoTrack) {
		if (videoTrack.getKind() != MediaStreamTrackKind.Video) {
			return false;
		}
		synchronized (_tracksLock) {
			if (__videoTracks.contains(videoTrack)) {
				return false;
			}
			__videoTracks.add(videoTrack);
			videoTrack.removeOnEnded(_onVideoEndedEvent);
			videoTrack.removeOnVideoCaptured(_onVideoFrameCapturedEvent);
			videoTrack.addOnEnded(_onVideoEndedEvent);
			videoTrack.addOnVideoCaptured(_onVideoFrameCapturedEvent);
		}
		SingleAction<MediaStreamTrack> onAddVideoTrack = _onAddVideoTrack;
		if (onAddVideoTrack != null) {
			onAddVideoTrack.invoke(videoTrack);
		}
		return true;
	}

	public boolean removeAudioTrack(MediaStreamTrack audioTrack) {
		if (audioTrack.getKind() != MediaStreamTrackKind.Audio) {
			return false;
		}
		synchronized (_tracksLock) {
			// Removing a track that is not in the list returns false, which is what keeps
			// onAudioEnded from running the end check twice for one track.
			if (!__audioTracks.contains(audioTrack)) {
				return false;
			}
			// The handlers are detached before the track leaves the list, so the stream stops
			// receiving this track's frames and ended events.
			audioTrack.removeOnAudioCaptured(_onAudioFrameCapturedEvent);
			audioTrack.removeOnEnded(_onAudioEndedEvent);
			__audioTracks.remove(audioTrack);
		}
		SingleAction<MediaStreamTrack> onRemoveAudioTrack = _onRemoveAudioTrack;
		if (onRemoveAudioTrack != null) {
			onRemoveAudioTrack.invoke(audioTrack);
		}
		return true;
	}

	public boolean removeVideoTrack(MediaStreamTrack videoTrack) {
		if (videoTrack.getKind() != MediaStreamTrackKind.Video) {
			return false;
		}
		synchronized (_tracksLock) {
			if (!__videoTracks.contains(videoTrack)) {
				return false;
			}
			videoTrack.removeOnVideoCaptured(_onVideoFrameCapturedEvent);
			videoTrack.removeOnEnded(_onVideoEndedEvent);
			__videoTracks.remove(videoTrack);
		}
		SingleAction<MediaStreamTrack> onRemoveVideoTrack = _onRemoveVideoTrack;
		if (onRemoveVideoTrack != null) {
			onRemoveVideoTrack.invoke(videoTrack);
		}
		return true;
	}

	// Marks the stream as ended once every remaining track has ended.
	private boolean checkForEnd() {
		// The early return when the stream has already ended makes the ended event fire at most
		// once.
		synchronized (_tracksLock) {
			if (getEnded()) {
				return false;
			}
			// The tracks that ended have already been removed, so these loops check only the
			// tracks that remain. Example: a stream holds one audio and one video track. The audio
			// track ends and is removed, but the video track is still live, so this returns false.
			// When the video track ends and is removed, both lists are empty, the loops pass, and
			// the stream is marked ended.
			for (MediaStreamTrack track : __audioTracks) {
				if (!track.getEnded()) {
					return false;
				}
			}
			for (MediaStreamTrack videoTrack : __videoTracks) {
				if (!videoTrack.getEnded()) {
					return false;
				}
			}
			setEnded(true);
		}
		// Listeners are notified outside the lock, after _ended is already true.
		SingleAction<MediaStream> onEnded = _onEnded;
		if (onEnded != null) {
			onEnded.invoke(this);
		}
		return true;
	}

	/**
	 * Iterates over array snapshots, so tracks leaving the lists while they end do not disturb the
	 * loops. The handler fields are cleared only after every track has been told to end.
	 */
	void end() {
		for (MediaStreamTrack track : getAudioTracks()) {
			track.end();
		}
		for (MediaStreamTrack videoTrack : getVideoTracks()) {
			videoTrack.end();
		}
		_onAudioEndedEvent = null;
		_onVideoEndedEvent = null;
		_onAudioFrameCapturedEvent = null;
		_onVideoFrameCapturedEvent = null;
	}

	/**
	 * Returns true only if every audio track is capture-muted, which also makes it true when there
	 * are no audio tracks.
	 */
	private boolean getAudioCaptureIsMuted() {
		for (MediaStreamTrack track : getAudioTracks()) {
			if (!track.getIsCaptureMuted()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A LocalMediaStream reports its capture mute state, and any other stream reports its render
	 * mute state.
	 */
	public boolean getAudioIsMuted() {
		if (this instanceof LocalMediaStream) {
			return getAudioCaptureIsMuted();
		}
		return getAudioRenderIsMuted();
	}

	private boolean getAudioRenderIsMuted() {
		for (MediaStreamTrack track : getAudioTracks()) {
			if (!track.getIsRenderMuted()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first audio track, or null when there is none.
	 */
	public MediaStreamTrack getAudioTrack() {
		synchronized (_tracksLock) {
			if (ArrayListExtensions.getCount(__audioTracks) == 0) {
				return null;
			}
			return ArrayListExtensions.getItem(__audioTracks).get(0);
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it without holding the lock
	 * while tracks are added or removed.
	 */
	public MediaStreamTrack[] getAudioTracks() {
		synchronized (_tracksLock) {
			return __audioTracks.toArray(new MediaStreamTrack[0]);
		}
	}

	/**
	 * The loop returns on its first pass, so only the first audio track's volume is reported. With
	 * no audio tracks the result is 1f.
	 */
	public float getAudioVolume() {
		if (this instanceof LocalMediaStream) {
			for (MediaStreamTrack track : getAudioTracks()) {
				return track.getCaptureVolume();
			}
		}
		else {
			for (MediaStreamTrack track : getAudioTracks()) {
				return track.getRenderVolume();
			}
		}
		return 1f;
	}

	/**
	 * Returns true if any single audio track has PLC disabled, and false when there are no audio
	 * tracks.
	 */
	public boolean getDisablePLC() {
		for (MediaStreamTrack track : getAudioTracks()) {
			if (track.getDisablePLC()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if any single video track has PLI disabled.
	 */
	public boolean getDisablePLI() {
		for (MediaStreamTrack track : getVideoTracks()) {
			if (track.getDisablePLI()) {
				return true;
			}
		}
		return false;
	}

	public String getLabel() {
		return _label;
	}
	private void setLabel(String value) {
		_label = value;
	}

	private boolean getVideoCaptureIsMuted() {
		for (MediaStreamTrack track : getVideoTracks()) {
			if (!track.getIsCaptureMuted()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reports the first video track's height, or 0 when there are no video tracks; getVideoWidth
	 * follows the same rule.
	 */
	public int getVideoHeight() {
		for (MediaStreamTrack track : getVideoTracks()) {
			return track.getVideoHeight();
		}
		return 0;
	}

	public boolean getVideoIsMuted() {
		if (this instanceof LocalMediaStream) {
			return getVideoCaptureIsMuted();
		}
		return getVideoRenderIsMuted();
	}

	private boolean getVideoRenderIsMuted() {
		for (MediaStreamTrack track : getVideoTracks()) {
			if (!track.getIsRenderMuted()) {
				return false;
			}
		}
		return true;
	}

	public MediaStreamTrack getVideoTrack() {
		synchronized (_tracksLock) {
			if (ArrayListExtensions.getCount(__videoTracks) == 0) {
				return null;
			}
			return ArrayListExtensions.getItem(__videoTracks).get(0);
		}
	}

	public MediaStreamTrack[] getVideoTracks() {
		synchronized (_tracksLock) {
			return __videoTracks.toArray(new MediaStreamTrack[0]);
		}
	}

	public int getVideoWidth() {
		for (MediaStreamTrack track : getVideoTracks()) {
			return track.getVideoWidth();
		}
		return 0;
	}

	/**
	 * The muted event fires only when every track reports success. With no tracks the result stays
	 * true, so the event still fires.
	 */
	public boolean muteAudio() {
		boolean result;
		if (this instanceof LocalMediaStream) {
			result = muteAudioCapture();
		}
		else {
			result = muteAudioRender();
		}
		if (result) {
			SingleAction<MediaStream> onAudioMuted = _onAudioMuted;
			if (onAudioMuted != null) {
				onAudioMuted.invoke(this);
			}
		}
		return result;
	}

	private boolean muteAudioCapture() {
		boolean result = true;
		for (MediaStreamTrack track : getAudioTracks()) {
			// The && short-circuits, so once one track fails, the tracks after it are not muted.
			// Example: for tracks A, B and C, if B.muteCapture returns false, C.muteCapture is
			// never called and the result is false.
			result = result && track.muteCapture();
		}
		return result;
	}

	private boolean muteAudioRender() {
		boolean result = true;
		for (MediaStreamTrack track : getAudioTracks()) {
			result = result && track.muteRender();
		}
		return result;
	}

	public boolean muteVideo() {
		boolean result;
		if (this instanceof LocalMediaStream) {
			result = muteVideoCapture();
		}
		else {
			result = muteVideoRender();
		}
		if (result) {
			SingleAction<MediaStream> onVideoMuted = _onVideoMuted;
			if (onVideoMuted != null) {
				onVideoMuted.invoke(this);
			}
		}
		return result;
	}

	private boolean muteVideoCapture() {
		boolean result = true;
		for (MediaStreamTrack track : getVideoTracks()) {
			result = result && track.muteCapture();
		}
		return result;
	}

	private boolean muteVideoRender() {
		boolean result = true;
		for (MediaStreamTrack track : getVideoTracks()) {
			result = result && track.muteRender();
		}
		return result;
	}

	/**
	 * The end check runs only when this call actually removed the track.
	 */
	private void onAudioEnded(MediaStreamTrack audioTrack) {
		if (removeAudioTrack(audioTrack)) {
			checkForEnd();
		}
	}

	/**
	 * The track argument is dropped, so listeners receive the stream itself as the sender.
	 */
	private void onAudioFrameCaptured(MediaStreamTrack audioTrack, AudioFrameCapturedArgs e) {
		DoubleAction<MediaStream, AudioFrameCapturedArgs> onAudioCaptured = _onAudioCaptured;
		if (onAudioCaptured != null) {
			onAudioCaptured.invoke(this, e);
		}
	}

	private void onVideoEnded(MediaStreamTrack videoTrack) {
		if (removeVideoTrack(videoTrack)) {
			checkForEnd();
		}
	}

	private void onVideoFrameCaptured(MediaStreamTrack videoTrack, VideoFrameCapturedArgs e) {
		DoubleAction<MediaStream, VideoFrameCapturedArgs> onVideoCaptured = _onVideoCaptured;
		if (onVideoCaptured != null) {
			onVideoCaptured.invoke(this, e);
		}
	}

	public void renderAudio(AudioBuffer audioBuffer) {
		for (MediaStreamTrack track : getAudioTracks()) {
			track.renderAudio(audioBuffer);
		}
	}

	public void renderVideo(VideoBuffer videoBuffer) {
		for (MediaStreamTrack track : getVideoTracks()) {
			track.renderVideo(videoBuffer);
		}
	}

	/**
	 * The new value goes to every audio track, while getAudioVolume reads back only the first one.
	 */
	public void setAudioVolume(float value) {
		if (this instanceof LocalMediaStream) {
			for (MediaStreamTrack track : getAudioTracks()) {
				track.setCaptureVolume(value);
			}
		}
		else {
			for (MediaStreamTrack track : getAudioTracks()) {
				track.setRenderVolume(value);
			}
		}
	}

	/**
	 * Applies the same value to every audio track; setDisablePLI does the same for video tracks.
	 */
	public void setDisablePLC(boolean value) {
		for (MediaStreamTrack track : getAudioTracks()) {
			track.setDisablePLC(value);
		}
	}

	public void setDisablePLI(boolean value) {
		for (MediaStreamTrack track : getVideoTracks()) {
			track.setDisablePLI(value);
		}
	}

	/**
	 * Decides from the combined mute state. If only some tracks are muted, the stream does not
	 * count as muted, so this call mutes all of them.
	 */
	public boolean toggleAudioMute() {
		if (getAudioIsMuted()) {
			return unmuteAudio();
		}
		else {
			return muteAudio();
		}
	}

	public boolean toggleVideoMute() {
		if (getVideoIsMuted()) {
			return unmuteVideo();
		}
		else {
			return muteVideo();
		}
	}

	/**
	 * Mirrors muteAudio: unmutes capture for a LocalMediaStream and render otherwise, and fires
	 * the unmuted event only when every track succeeds.
	 */
	public boolean unmuteAudio() {
		boolean result;
		if (this instanceof LocalMediaStream) {
			result = unmuteAudioCapture();
		}
		else {
			result = unmuteAudioRender();
		}
		if (result) {
			SingleAction<MediaStream> onAudioUnmuted = _onAudioUnmuted;
			if (onAudioUnmuted != null) {
				onAudioUnmuted.invoke(this);
			}
		}
		return result;
	}

	private boolean unmuteAudioCapture() {
		boolean result = true;
		// Short-circuits like the mute loops, so tracks after the first failure stay muted.
		for (MediaStreamTrack track : getAudioTracks()) {
			result = result && track.unmuteCapture();
		}
		return result;
	}

	private boolean unmuteAudioRender() {
		boolean result = true;
		for (MediaStreamTrack track : getAudioTracks()) {
			result = result && track.unmuteRender();
		}
		return result;
	}

	public boolean unmuteVideo() {
		boolean result;
		if (this instanceof LocalMediaStream) {
			result = unmuteVideoCapture();
		}
		else {
			result = unmuteVideoRender();
		}
		if (result) {
			SingleAction<MediaStream> onVideoUnmuted = _onVideoUnmuted;
			if (onVideoUnmuted != null) {
				onVideoUnmuted.invoke(this);
			}
		}
		return result;
	}

	private boolean unmuteVideoCapture() {
		boolean result = true;
		for (MediaStreamTrack track : getVideoTracks()) {
			result = result && track.unmuteCapture();
		}
		return result;
	}

	private boolean unmuteVideoRender() {
		boolean result = true;
		for (MediaStreamTrack track : getVideoTracks()) {
			result = result && track.unmuteRender();
		}
		return result;
	}

	private SingleAction<MediaStream> _onEnded;
	/**
	 * Listeners accumulate in _onEnded through Delegate.combine. The argument is returned so the
	 * caller can keep it and later pass it to removeOnEnded.
	 */
	public SingleAction<MediaStream> addOnEnded(SingleAction<MediaStream> value) {
		_onEnded = Delegate.combine(_onEnded, value);
		return value;
	}
	public void removeOnEnded(SingleAction<MediaStream> value) {
		_onEnded = Delegate.remove(_onEnded, value);
	}

	/**
	 * Fired by addAudioTrack after a new audio track has been stored and subscribed.
	 */
	private SingleAction<MediaStreamTrack> _onAddAudioTrack;
	public SingleAction<MediaStreamTrack> addOnAddAudioTrack(SingleAction<MediaStreamTrack> value) {
		_onAddAudioTrack = Delegate.combine(_onAddAudioTrack, value);
		return value;
	}
	public void removeOnAddAudioTrack(SingleAction<MediaStreamTrack> value) {
		_onAddAudioTrack = Delegate.remove(_onAddAudioTrack, value);
	}

	private SingleAction<MediaStreamTrack> _onAddVideoTrack;
	public SingleAction<MediaStreamTrack> addOnAddVideoTrack(SingleAction<MediaStreamTrack> value) {
		_onAddVideoTrack = Delegate.combine(_onAddVideoTrack, value);
		return value;
	}
	public void removeOnAddVideoTrack(SingleAction<MediaStreamTrack> value) {
		_onAddVideoTrack = Delegate.remove(_onAddVideoTrack, value);
	}

	/**
	 * Fired when an audio track is removed, including the automatic removal that follows a track
	 * ending.
	 */
	private SingleAction<MediaStreamTrack> _onRemoveAudioTrack;
	public SingleAction<MediaStreamTrack> addOnRemoveAudioTrack(SingleAction<MediaStreamTrack> value) {
		_onRemoveAudioTrack = Delegate.combine(_onRemoveAudioTrack, value);
		return value;
	}
	public void removeOnRemoveAudioTrack(SingleAction<MediaStreamTrack> value) {
		_onRemoveAudioTrack = Delegate.remove(_onRemoveAudioTrack, value);
	}

	private SingleAction<MediaStreamTrack> _onRemoveVideoTrack;
	public SingleAction<MediaStreamTrack> addOnRemoveVideoTrack(SingleAction<MediaStreamTrack> value) {
		_onRemoveVideoTrack = Delegate.combine(_onRemoveVideoTrack, value);
		return value;
	}
	public void removeOnRemoveVideoTrack(SingleAction<MediaStreamTrack> value) {
		_onRemoveVideoTrack = Delegate.remove(_onRemoveVideoTrack, value);
	}

	private SingleAction<MediaStream> _onAudioMuted;
	public SingleAction<MediaStream> addOnAudioMuted(SingleAction<MediaStream> value) {
		_onAudioMuted = Delegate.combine(_onAudioMuted, value);
		return value;
	}
	public void removeOnAudioMuted(SingleAction<MediaStream> value) {
		_onAudioMuted = Delegate.remove(_onAudioMuted, value);
	}

	private SingleAction<MediaStream> _onAudioUnmuted;
	public SingleAction<MediaStream> addOnAudioUnmuted(SingleAction<MediaStream> value) {
		_onAudioUnmuted = Delegate.combine(_onAudioUnmuted, value);
		return value;
	}
	public void removeOnAudioUnmuted(SingleAction<MediaStream> value) {
		_onAudioUnmuted = Delegate.remove(_onAudioUnmuted, value);
	}

	private SingleAction<MediaStream> _onVideoMuted;
	public SingleAction<MediaStream> addOnVideoMuted(SingleAction<MediaStream> value) {
		_onVideoMuted = Delegate.combine(_onVideoMuted, value);
		return value;
	}
	public void removeOnVideoMuted(SingleAction<MediaStream> value) {
		_onVideoMuted = Delegate.remove(_onVideoMuted, value);
	}

	private SingleAction<MediaStream> _onVideoUnmuted;
	public SingleAction<MediaStream> addOnVideoUnmuted(SingleAction<MediaStream> value) {
		_onVideoUnmuted = Delegate.combine(_onVideoUnmuted, value);
		return value;
	}
	public void removeOnVideoUnmuted(SingleAction<MediaStream> value) {
		_onVideoUnmuted = Delegate.remove(_onVideoUnmuted, value);
	}

	/**
	 * Raised for every audio frame any subscribed audio track captures, forwarded through
	 * onAudioFrameCaptured.
	 */
	private DoubleAction<MediaStream, AudioFrameCapturedArgs> _onAudioCaptured;
	public DoubleAction<MediaStream, AudioFrameCapturedArgs> addOnAudioCaptured(DoubleAction<MediaStream, AudioFrameCapturedArgs> value) {
		_onAudioCaptured = Delegate.combine(_onAudioCaptured, value);
		return value;
	}
	public void removeOnAudioCaptured(DoubleAction<MediaStream, AudioFrameCapturedArgs> value) {
		_onAudioCaptured = Delegate.remove(_onAudioCaptured, value);
	}

	private DoubleAction<MediaStream, VideoFrameCapturedArgs> _onVideoCaptured;
	public DoubleAction<MediaStream, VideoFrameCapturedArgs> addOnVideoCaptured(DoubleAction<MediaStream, VideoFrameCapturedArgs> value) {
		_onVideoCaptured = Delegate.combine(_onVideoCaptured, value);
		return value;
	}
	public void removeOnVideoCaptured(DoubleAction<MediaStream, VideoFrameCapturedArgs> value) {
		_onVideoCaptured = Delegate.remove(_onVideoCaptured, value);
	}

}
