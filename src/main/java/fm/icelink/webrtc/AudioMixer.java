package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.Delegate;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.ManagedStopwatch;
import fm.ManagedThread;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mixes 16-bit audio from named sources into one output frame every packetTime milliseconds, on a
 * background thread.
 */
public class AudioMixer 
{
	/** The number of channels. */
	private int __channels;
	/** The clock rate in Hz. */
	private int __clockRate;
	/** The number of milliseconds each audio frame contains. */
	private int __packetTime;

	private HashMap<String, AudioMixerSource> __sources;
	private Object __sourcesLock;
	private volatile boolean _threadActive = false;
	private volatile ManagedThread _mixingThread = null;
	private Object _threadActiveLock = new Object();

	private SingleAction<AudioBuffer> _onFrame;
	public SingleAction<AudioBuffer> addOnFrame(SingleAction<AudioBuffer> value)
	{
		_onFrame = Delegate.combine(_onFrame,value);
		return value;
	}
	public void removeOnFrame(SingleAction<AudioBuffer> value)
	{
		_onFrame = Delegate.remove(_onFrame,value);
	}

	public void addSource(String sourceId, int clockRate, int channels) throws Exception
	{
		// Create a source that converts to the mixer's clock rate and channels. 
		AudioMixerSource source = new AudioMixerSource(clockRate, channels, getClockRate(), getChannels());
		synchronized (__sourcesLock)
		{
			// Adding an id that is already present goes to HashMapExtensions.add; no check for it
			// is made here.
			HashMapExtensions.add(__sources, sourceId, source);
		}
		Log.info(StringExtensions.concat("Added audio mixer source: ", sourceId));
	}

	/**
	 * Frames for an unknown id create a source that assumes the frame already matches the mixer's
	 * own rate and channels.
	 */
	public boolean addSourceFrame(String sourceId, AudioBuffer frame) throws Exception
	{
		AudioMixerSource source = null;
		synchronized (__sourcesLock)
		{
			Holder<AudioMixerSource> sourceHolder = new Holder<AudioMixerSource>(source);
			boolean found = HashMapExtensions.tryGetValue(__sources, sourceId, sourceHolder);
			source = sourceHolder.getValue();
			if (!found)
			{
				source = null;
			}

			// Add a source matching the output format if none exists yet. 
			if (source == null)
			{
				source = new AudioMixerSource(getClockRate(), getChannels(), getClockRate(), getChannels());
				HashMapExtensions.add(__sources, sourceId, source);
				Log.info(StringExtensions.concat("Added audio mixer source matching output clock rate and channels: ", sourceId));
			}
		}

		boolean written = source.write(frame);
		if (!written)
		{
			Log.error(StringExtensions.format("Could not resample audio buffer for {0} in audio mixer.", sourceId));
		}
		return written;
	}

	/// &lt;summary&gt;
	/// Initializes a new instance. 
	/// &lt;/summary&gt;
	/// &lt;param name="clockRate"&gt;The clock rate in Hz.&lt;/param&gt;
	/// &lt;param name="channels"&gt;The number of channels.&lt;/param&gt;
	/// &lt;param name="packetTime"&gt;The number of milliseconds each audio frame contains.&lt;/param&gt;
	public AudioMixer(int clockRate, int channels, int packetTime)
	{
		// Initialize sources. 
		__sources = new HashMap<String, AudioMixerSource>();
		__sourcesLock = new Object();

		// Set the clock rate, channels, and packet time. 
		__clockRate = clockRate;
		__channels = channels;
		__packetTime = packetTime;
	}

	/**
	 * Return the number of channels.
	 */
	public int getChannels()
	{
		return __channels;
	}

	/**
	 * Return the clock rate in Hz.
	 */
	public int getClockRate()
	{
		return __clockRate;
	}

	/**
	 * Return the number of milliseconds each audio frame contains.
	 */
	public int getPacketTime()
	{
		return __packetTime;
	}

	private void loop(ManagedThread thread)
	{
		// Create a buffer to store mixed audio in. 
		// The buffer length should be the total sample length of one packet.
		// Length should be: (num samples/sec) * (num bytes/sample) * (num channels) * (num secs/packet).
		byte[] buffer = new byte[(int)(getClockRate() * getChannels() * 2 * (getPacketTime() / 1000.0))];

		// Create a stopwatch to know how long we've taken. 
		ManagedStopwatch sw = new ManagedStopwatch();

		// Start our stopwatch. 
		sw.start();

		// Define our current packet number. 
		double lastMs = 0.0;
		
		// Create a convenience function for converting durations. 
		double timeFactor = 1000.0 / ManagedStopwatch.getFrequency();

		// Loop until we're asked to stop.
		while (_threadActive && _mixingThread == thread)
		{
			// Get the elapsed milliseconds. 
			double elapsed = sw.getElapsedTicks() * timeFactor;

			// How many milliseconds have passed? 
			while (lastMs < elapsed)
			{
				// First, get all of the audio sources. 
				ArrayList<AudioMixerSource> sources = new ArrayList<AudioMixerSource>();
				// The sources are snapshotted under the lock so they can be read without blocking
				// addSource or removeSource.
				synchronized (__sourcesLock)
				{
					for (AudioMixerSource source : HashMapExtensions.getValues(__sources))
					{
						sources.add(source);
					}
				}

				// TODO: Match up audio sources with a specific mixing time rather than ms. 

				// Now, add the audio buffer from each source to a "canvas" buffer. 
				BitAssistant.set(buffer, 0, ArrayExtensions.getLength(buffer), (byte)0);
				for (AudioMixerSource source : sources)
				{
					// Read the current audio buffer data for this source. 
					byte[] sourceBuffer = source.read();

					// Check to make sure we have data.
					if (sourceBuffer == null)
					{
						continue;
					}

					// Add each sample to the canvas buffer. 
					for (int i = 0; i + 1 < ArrayExtensions.getLength(buffer); i += 2)
					{
						if (i + 1 < ArrayExtensions.getLength(sourceBuffer))
						{
							// 16-bit samples are summed and clipped to the sample range. Only the
							// overlapping length of each source buffer is added.
							int mixed = SoundUtility.readPcmShort(buffer, i) + SoundUtility.readPcmShort(sourceBuffer, i);
							if (mixed > Short.MAX_VALUE)
							{
								mixed = Short.MAX_VALUE;
							}
							else if (mixed < Short.MIN_VALUE)
							{
								mixed = Short.MIN_VALUE;
							}
							SoundUtility.writePcmShort((short)mixed, buffer, i);
						}
					}
				}

				// Raise the on audio frame event. 
				SingleAction<AudioBuffer> onFrame = _onFrame;
				if (onFrame != null)
				{
					// The same buffer is reused and cleared on the next interval, so handlers must
					// copy it if they keep it.
					AudioBuffer ab = new AudioBuffer(buffer, 0, ArrayExtensions.getLength(buffer));
					onFrame.invoke(ab);
				}

				// Increment the packet number. 
				lastMs += getPacketTime();
			}

			// Sleep for the packet time. 
			ManagedThread.sleep(getPacketTime());
		}

		// Stop the stopwatch. 
		sw.stop();
	}
	public void removeSource(String sourceId)
	{
		synchronized (__sourcesLock)
		{
			HashMapExtensions.remove(__sources, sourceId);
		}
		Log.info(StringExtensions.concat("Removed audio mixer source: ", sourceId));
	}

	/// &lt;summary&gt;
	/// Starts the audio mixer. 
	/// &lt;/summary&gt;
	public boolean start()
	{
		// Acquire a lock to ensure that the 
		// thread is terminated cleanly. 
		synchronized (_threadActiveLock)
		{
			// Terminate if already active. 
			if (_threadActive)
			{
				return false;
			}

			// Mark the mixer as active.
			_threadActive = true;
		}

		// Initialize a thread which loops through and performs mixing.
		final AudioMixer mixer = this;
		ManagedThread mixingThread = new ManagedThread(new SingleAction<ManagedThread>()
		{
			public void invoke(ManagedThread thread1)
			{
				try {
					// Exceptions from the loop are logged and mark the mixer inactive,
					// so start() can be called again.
					mixer.loop(thread1);
				} catch (Exception e) {
					Log.error("Audio mixer stopped on error.", e);
					synchronized (mixer._threadActiveLock)
					{
						if (mixer._mixingThread == thread1)
						{
							mixer._threadActive = false;
						}
					}
				}
			} 
		});
		mixingThread.setIsBackground(true);
		_mixingThread = mixingThread;
		mixingThread.start();
		Log.info("Started audio mixer.");

		// Return that this call was successful. 
		return true;
	}

	/// &lt;summary&gt;
	/// Stops the audio mixer. 
	/// &lt;/summary&gt;
	public boolean stop()
	{
		// Acquire a lock to ensure that the 
		// thread is terminated cleanly. 
		synchronized (_threadActiveLock)
		{
			// Terminate if already stopped. 
			if (!_threadActive)
			{
				return false;
			}

			// Mark the mixer as inactive. 
			_threadActive = false;
		}

		// Log that the audio mixer has stopped. 
		Log.info("Stopped audio mixer.");

		// Return that this call was successful. 
		return true;
	}
}
