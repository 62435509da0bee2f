package fm.icelink.webrtc;

import fm.DateExtensions;
import fm.Log;
import fm.icelink.RTPPacket;

/// &lt;container&gt;
/// Serves as a base class for audio stream packetization and depacketization.
/// &lt;/container&gt;
public abstract class AudioPadep extends Padep 
{
	private boolean _disableTimestampReset;
	public boolean getDisableTimestampReset()
	{
		return _disableTimestampReset;
	}
	public void setDisableTimestampReset(boolean value)
	{
		_disableTimestampReset = value;
	}

	private long _startTicks = -1;
	private int __timestampResetInterval;
	public int getTimestampResetInterval()
	{
		return __timestampResetInterval;
	}
	public void setTimestampResetInterval(int value)
	{
		__timestampResetInterval = value;
	}

	private long _timestamp;

	/// &lt;summary&gt;
	/// Initializes a new instance of the class.
	/// &lt;/summary&gt;
	protected AudioPadep()
	{
		// Initialize field defaults.
		__timestampResetInterval = 1000;
		_timestamp = 0;
	}

	/**
	 * Advances the RTP timestamp by packetTime worth of samples per call. It jumps forward to the
	 * wall-clock position when the clock runs ahead of it by more than the reset interval.
	 */
	public long getNextTimestamp(int clockRate, int packetTime)
	{
		// Get the current time. 
		long nowTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());

		// Set the initial ticks count if we need to. 
		if (_startTicks == -1)
		{
			_startTicks = nowTicks;
		}

		// 1. Get the timestamp for this packet. 
		long timestamp = _timestamp;

		// 2. Detect and handle a leap in time. 
		if (!getDisableTimestampReset())
		{
			// Find the elapsed wall clock time in ticks. 
			long sampleTime = nowTicks - _startTicks;

			// Convert the current timestamp to ticks. 
			long ticksSinceFirst = (timestamp * 10000000) / clockRate;

			// The reset interval is in milliseconds; 1 second = 10000000 ticks. 
			if (sampleTime - ticksSinceFirst > getTimestampResetInterval() * 10000)
			{
				if (Log.getIsInfoEnabled())
				{
					Log.info("Audio leap detected. Resetting timestamp using wall clock.");
				}
				// Set the timestamp so that it correlates with 
				// our resolution and capture time. 
				timestamp = (sampleTime * clockRate) / 10000000;
			}
		}

		// 3. Store the incremented timestamp. 
		// Packet time is in milliseconds, so divide by 1000. 
		_timestamp = timestamp + ((packetTime * clockRate) / 1000);

		// 4. Provide the timestamp. 
		return timestamp;
	}

	public abstract RTPPacket[] packetize(byte[] audio, int clockRate, int channels);
}
