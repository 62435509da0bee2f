package fm.icelink.webrtc;

import fm.Delegate;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.NullableInteger;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * Base for audio capture sources. Each lifecycle step (initialize, start, stop, destroy) runs
 * through an internal guard that flips a flag under its own lock, so the abstract hook runs at
 * most once per state change.
 */
public abstract class AudioCaptureProvider extends CaptureProvider 
{
	private NullableInteger _desiredDeviceNumber;
	public NullableInteger getDesiredDeviceNumber()
	{
		return _desiredDeviceNumber;
	}
	private void setDesiredDeviceNumber(NullableInteger value)
	{
		_desiredDeviceNumber = value;
	}

	private int _deviceNumber;
	public int getDeviceNumber()
	{
		return _deviceNumber;
	}
	/**
	 * Fires the device-number-changed event even when the new value equals the old one. Listeners
	 * get both numbers and can compare them.
	 */
	protected void setDeviceNumber(int value)
	{
		// Get the last device number. 
		int lastDeviceNumber = getDeviceNumber();
		
		// Set the internal device number. 
		_deviceNumber = value;
		
		// Raise the event if it exists. 
		SingleAction<AudioDeviceNumberChangedArgs> onDeviceNumberChanged = _onDeviceNumberChanged;
		// The handler is copied to a local first, so an add or remove on another thread cannot
		// null it out between the check and the invoke.
		if (onDeviceNumberChanged != null)
		{
			// Prepare the args. 
			AudioDeviceNumberChangedArgs args = new AudioDeviceNumberChangedArgs();
	
			// Set props. 
			args.setCaptureProvider(this);
			args.setLastDeviceNumber(lastDeviceNumber);
			args.setDeviceNumber(value);
			
			// Raise the event. 
			onDeviceNumberChanged.invoke(args);
		}
	}

	private boolean _muted;
	public boolean getIsMuted()
	{
		return _muted;
	}

	private float _volume;
	public float getVolume()
	{
		return _volume;
	}
	public void setVolume(float value)
	{
		// Negative volumes are clamped to 0, which gives silence. There is no upper bound, so 2.0
		// doubles amplitude before raiseFrame clips it.
		_volume = MathAssistant.max(value, 0.0f);
	}

	private int _desiredClockRate;
	public int getDesiredClockRate()
	{
		return _desiredClockRate;
	}
	private void setDesiredClockRate(int value)
	{
		_desiredClockRate = value;
	}

	private int _desiredChannels;
	public int getDesiredChannels()
	{
		return _desiredChannels;
	}
	private void setDesiredChannels(int value)
	{
		_desiredChannels = value;
	}

	private boolean _initialized;
	public boolean getIsInitialized()
	{
		synchronized (_initializedLock)
		{
			return _initialized;
		}
	}

	private boolean _running;
	public boolean getIsRunning()
	{
		synchronized (_runningLock)
		{
			return _running;
		}
	}

	private boolean _destroyed;
	public boolean getIsDestroyed()
	{
		synchronized (_destroyedLock)
		{
			return _destroyed;
		}
	}

	private SingleAction<AudioFrameCapturedArgs> _onFrame;
	public SingleAction<AudioFrameCapturedArgs> addOnFrame(SingleAction<AudioFrameCapturedArgs> value)
	{
		_onFrame = Delegate.combine(_onFrame,value);
		return value;
	}
	public void removeOnFrame(SingleAction<AudioFrameCapturedArgs> value)
	{
		_onFrame = Delegate.remove(_onFrame,value);
	}

	private SingleAction<AudioDeviceNumberChangedArgs> _onDeviceNumberChanged;
	public SingleAction<AudioDeviceNumberChangedArgs> addOnDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value)
	{
		_onDeviceNumberChanged = Delegate.combine(_onDeviceNumberChanged,value);
		return value;
	}
	public void removeOnDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value)
	{
		_onDeviceNumberChanged = Delegate.remove(_onDeviceNumberChanged,value);
	}

	private SingleAction<AudioCaptureDisconnectedArgs> _onDisconnected;
	public SingleAction<AudioCaptureDisconnectedArgs> addOnDisconnected(SingleAction<AudioCaptureDisconnectedArgs> value)
	{
		_onDisconnected = Delegate.combine(_onDisconnected,value);
		return value;
	}
	public void removeOnDisconnected(SingleAction<AudioCaptureDisconnectedArgs> value)
	{
		_onDisconnected = Delegate.remove(_onDisconnected,value);
	}

	private SingleAction<AudioCaptureMutedArgs> _onMuted;
	public SingleAction<AudioCaptureMutedArgs> addOnMuted(SingleAction<AudioCaptureMutedArgs> value)
	{
		_onMuted = Delegate.combine(_onMuted, value);
		return value;
	}
	public void removeOnMuted(SingleAction<AudioCaptureMutedArgs> value)
	{
		_onMuted = Delegate.remove(_onMuted, value);
	}

	private SingleAction<AudioCaptureUnmutedArgs> _onUnmuted;
	public SingleAction<AudioCaptureUnmutedArgs> addOnUnmuted(SingleAction<AudioCaptureUnmutedArgs> value)
	{
		_onUnmuted = Delegate.combine(_onUnmuted, value);
		return value;
	}
	public void removeOnUnmuted(SingleAction<AudioCaptureUnmutedArgs> value)
	{
		_onUnmuted = Delegate.remove(_onUnmuted, value);
	}

	protected AudioCaptureProvider()
	{
		// Initialize field defaults. 	
		_muted = false;
		// An empty NullableInteger means no device has been requested yet. initializeInternal
		// replaces it with the caller's choice.
		setDesiredDeviceNumber(new NullableInteger());
		_deviceNumber = 0;
		_initialized = false;
		_running = false;
		_destroyed = false;
		_volume = 1.0f;

		// Initialize locks. 
		_initializedLock = new Object();
		_runningLock = new Object();
		_destroyedLock = new Object();
	}
	public abstract void destroy() throws Exception;

	/**
	 * The flag is set before destroy() runs, so if destroy throws, the provider still counts as
	 * destroyed and a retry returns false. The disconnected event is raised outside the lock, so
	 * handlers can call back in without deadlock.
	 */
	boolean destroyInternal() throws Exception
	{
		// Terminate if already destroyed. 
		synchronized (_destroyedLock)
		{
			if (_destroyed)
			{
				return false;
			}

			// Mark this as destroyed.
			_destroyed = true;

			// Destroy the provider.
			destroy();
		}

		// Raise the disconnected event. 
		SingleAction<AudioCaptureDisconnectedArgs> onDisconnected = _onDisconnected;
		if (onDisconnected != null)
		{
			// Prepare the args.
			AudioCaptureDisconnectedArgs args = new AudioCaptureDisconnectedArgs();
			args.setCaptureProvider(this);

			// Raise the event.
			onDisconnected.invoke(args);
		}

		// Return that we were executed.
		return true;
	}

	public abstract String[] getDeviceNames();

	public abstract String getLabel();

	public abstract void initialize(AudioCaptureInitializeArgs captureArgs) throws Exception;

	/**
	 * The desired device, clock rate and channels are stored before initialize() runs, so the
	 * subclass can read them through the getters. If initialize throws, _initialized stays true
	 * and later calls return false.
	 */
	boolean initializeInternal(AudioCaptureInitializeArgs captureArgs) throws Exception
	{
		synchronized (_initializedLock)
		{
			// Terminate if already initialized.
			if (_initialized)
			{
				return false;
			}

			// Mark this as initialized.
			_initialized = true;

			// Set the desired params.
			setDesiredDeviceNumber(captureArgs.getDeviceNumber());
			setDesiredClockRate(captureArgs.getClockRate());
			setDesiredChannels(captureArgs.getChannels());

			// Initialize the provider.
			initialize(captureArgs);
			return true;
		}
	}

	/**
	 * Mutes the audio capture.
	 */
	public boolean mute()
	{
		// The muted event is raised outside _mutedLock. Returns false without raising the event
		// when already muted.
		synchronized (_mutedLock)
		{
			// Terminate if already muted. 
			if (_muted)
			{
				return false;
			}

			// Mark this as muted.
			_muted = true;
		}

		// Raise the muted event.
		SingleAction<AudioCaptureMutedArgs> onMuted = _onMuted;
		if (onMuted != null)
		{
			// Prepare the args.
			AudioCaptureMutedArgs args = new AudioCaptureMutedArgs();
			args.setCaptureProvider(this);

			// Raise the event.
			onMuted.invoke(args);
		}

		// Return that we were muted.
		return true;
	}

	private Object _mutedLock = new Object();

	protected void raiseFrame(AudioBuffer buffer)
	{
		raiseFrame(buffer, null);
	}

	protected void raiseFrame(AudioBuffer buffer, String[] peerIds)
	{
		// If muted, replace the audio with silence.
		if (getIsMuted())
		{
			buffer.mute();
		}
		// Otherwise, scale the volume as desired.
		else if (getVolume() != 1.0f)
		{
			float pcmShort;
			// Samples are 16-bit PCM read two bytes at a time. The loop runs from getIndex()
			// up to getIndex() plus getLength().
			for (int i = buffer.getIndex(); i < buffer.getIndex() + buffer.getLength(); i += 2)
			{
				pcmShort = SoundUtility.readPcmShort(buffer.getData(), i);
				pcmShort *= getVolume();
				// Scaled samples are clipped to the short range before narrowing. For example,
				// 20000 at volume 2.0 gives 40000, which is clipped to 32767 instead of wrapping
				// to a negative value.
				if (pcmShort > 32767)
				{
					pcmShort = 32767;
				}
				if (pcmShort < -32768)
				{
					pcmShort = -32768;
				}
				SoundUtility.writePcmShort((short)pcmShort, buffer.getData(), i);
			}
		}

		// Raise the data event.
		SingleAction<AudioFrameCapturedArgs> onFrame = _onFrame;
		if (onFrame != null)
		{
			// Prepare the args.
			AudioFrameCapturedArgs args = new AudioFrameCapturedArgs();
			args.setCaptureProvider(this);
			args.setBuffer(buffer);
			args.setPeerIds(peerIds);

			// Raise the event.
			onFrame.invoke(args);
		}
	}

	/** Provide a lock to prevent multiple initializations. */
	private Object _initializedLock;

	/** Start the capture. Should throw an exception on failure. Called internally. */
	public abstract boolean start() throws Exception;

	/**
	 * _running is set before start() runs, and cleared again if start() returns false or throws.
	 */
	boolean startInternal() throws Exception
	{
		synchronized (_runningLock)
		{
			// Terminate if already running.
			if (_running)
			{
				return false;
			}

			// Mark this as running.
			_running = true;

			// Start the capture.
			boolean started = false;
			try
			{
				started = start();
				return started;
			}
			finally
			{
				if (!started)
				{
					_running = false;
				}
			}
		}
	}

	/** Stop/pause the capture. Should throw an exception on failure. */
	public abstract void stop() throws Exception;

	boolean stopInternal() throws Exception
	{
		synchronized (_runningLock)
		{
			// Terminate if already stopped.
			if (!_running)
			{
				return false;
			}

			// Mark this as stopped.
			_running = false;

			// Stop the capture.
			stop();
			return true;
		}
	}

	/**
	 * Switching to the current device number is a no-op and reports success. Otherwise capture is
	 * stopped, the desired device is updated and capture is restarted. Any exception is logged and
	 * reported as false.
	 */
	public boolean switchToDeviceNumber(int deviceNumber)
	{
		// Get the last device number.
		int lastDeviceNumber = getDeviceNumber();

		// Only switch audio capture devices if the device number is different.
		if (deviceNumber != lastDeviceNumber)
		{
			try
			{
				// The stop result is ignored, so switching a provider that was not running simply
				// starts it on the new device.
				stopInternal();
				setDesiredDeviceNumber(new NullableInteger(deviceNumber));
				return startInternal();
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not switch audio capture to device {0}.", IntegerExtensions.toString(deviceNumber)), ex);
				return false;
			}
		}
		else
		{ // If the device number is the same, 
		  // then this request could not have failed.
			return true;
		}
	}

	/** Provide a lock to prevent multiple destroys. */
	private Object _destroyedLock;

	/**
	 * Unmutes the audio capture.
	 */
	public boolean unmute()
	{
		synchronized (_mutedLock)
		{
			// Terminate if already unmuted
			if (!_muted)
			{
				return false;
			}

			// Mark this as unmuted.
			_muted = false;
		}

		// Raise the unmuted event.
		SingleAction<AudioCaptureUnmutedArgs> onUnmuted = _onUnmuted;
		if (onUnmuted != null)
		{
			// Prepare the args.
			AudioCaptureUnmutedArgs args = new AudioCaptureUnmutedArgs();
			args.setCaptureProvider(this);

			// Raise the event.
			onUnmuted.invoke(args);
		}

		// Return that we were unmuted.
		return true;
	}

	/** Provide a lock to prevent multiple starts. */
	private Object _runningLock;
}
