package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTPPacket;

/// &lt;container&gt;
/// Represents an implementation for encoding and decoding audio.
/// &lt;/container&gt;
public abstract class AudioCodec extends Codec 
{
	/** Default capture clock rate of 48kHz. */
	private static int __captureClockRate = 48000;
	/** Gets the capture clock rate shared by all audio encoders. */
	public static int getCaptureClockRate()
	{
		// Capture format is shared by every audio codec. Packet sizes and resampler input are
		// computed from these values.
		return __captureClockRate;
	}

	/** Default to stereo (2 channels). */
	private static int __captureChannels = 2;
	/** Gets the capture channels shared by all audio encoders. */
	public static int getCaptureChannels()
	{
		return __captureChannels;
	}

	private int _packetTime;
	/** How many milliseconds of audio each packet contains. */
	public int getPacketTime()
	{
		return _packetTime;
	}
	private void setPacketTime(int value)
	{
		_packetTime = value;
	}

	private int _bytesPerSample;
	/** The number of bytes required for each sample of audio. */
	public int getBytesPerSample()
	{
		return _bytesPerSample;
	}
	private void setBytesPerSample(int value)
	{
		_bytesPerSample = value;
	}

	private int _packetSize;
	public int getPacketSize()
	{
		return _packetSize;
	}
	private void setPacketSize(int value)
	{
		_packetSize = value;
	}

	private int _channels;
	/** How many audio channels this audio uses. */
	public int getChannels()
	{
		return _channels;
	}
	private void setChannels(int value)
	{
		_channels = value;
	}

	/// &lt;summary&gt;
	/// Initialize the audio codec.
	/// &lt;/summary&gt;
	public AudioCodec(int packetTime)
	{
		this(packetTime, 2);
	}
	public AudioCodec(int packetTime, int bytesPerSample)
	{
		// Set our properties. 
		setPacketTime(packetTime);
		setBytesPerSample(bytesPerSample);

		// Setup a buffer for packet overflow, where not enough 
		// data remains from one frame to make up the next packet. 
		if (getPacketTime() > 0 && getBytesPerSample() > 0)
		{
			// Bytes of captured audio per packet: clock rate * channels * bytes per sample * packet time (ms) / 1000.
			int packetSize = (getCaptureClockRate() * getCaptureChannels() * getBytesPerSample() * getPacketTime()) / _millisecondsPerSecond;
			setPacketSize(packetSize);
			_packetOverflow = new byte[getPacketSize()];
		}
		else
		{
			// A packet size of 0 tells encodeInternal to encode each frame whole, with no
			// splitting or buffering.
			setPacketSize(0);
		}
	}

	/**
	 * Creates a key for the provided encoding name, clock rate and channel count.
	 */
	public static String createKey(String encodingName, int clockRate, int channels)
	{
		// Keys are case-insensitive on the encoding name. For example, "opus", 48000, 2 gives
		// "OPUS:48000:2".
		return StringExtensions.format("{0}:{1}:{2}", StringExtensions.toUpper(encodingName), IntegerExtensions.toString(clockRate), IntegerExtensions.toString(channels));
	}

	public abstract AudioBuffer decode(byte[] encodedFrame);

	AudioBuffer decodeInternal(byte[] encodedFrame)
	{
		// The destroying flag is checked both before and after setting the decoding flag. This
		// narrows the window in which decoding can start while a destroy is in progress.
		if (__destroying)
		{
			return null;
		}
		
		// Set the decoding state to true. 
		__decoding = true;
		
		try
		{
			if (__destroying)
			{
				return null;
			}

			// Decode the encoded audio frame. 
			return decode(encodedFrame);
		}
		catch (Exception ex)
		{
			Log.error(StringExtensions.format("Could not decode audio frame ({0}).", getKey()), ex);
			return null;
		}
		finally
		{
			// Set the decoding state to false. 
			__decoding = false;
		}
	}

	public abstract byte[] depacketize(RTPPacket packet);

	private byte[] _packetOverflow = null;

	private int _packetOverflowLength = 0;

	public abstract byte[] encode(AudioBuffer audioFrame);

	/**
	 * Slices captured audio into fixed packetSize chunks. Leftover bytes are carried in
	 * _packetOverflow into the next call. Returns null when too little data has built up for a
	 * full packet, or on error.
	 */
	byte[][] encodeInternal(AudioBuffer audioFrame) throws Exception
	{
		if (__destroying)
		{
			return null;
		}

		// Set the encoding state to true. 
		__encoding = true;

		try
		{
			if (__destroying)
			{
				return null;
			}

			// Encode the frame directly if packet time or bytes per sample is unknown. 
			int packetSize = getPacketSize();
			if (packetSize == 0)
			{
				byte[] encodedAudioFrame = encodeInternal2(audioFrame);
				return new byte[][] { encodedAudioFrame };
			}

			// Begin to create the output buffers. 
			byte[] from = audioFrame.getData();
			int fromIndex = audioFrame.getIndex();
			int fromCount = audioFrame.getLength();

			// Verify that there is enough data to construct a packet. 
			if (_packetOverflowLength + fromCount < packetSize)
			{
				// If not, buffer this audio frame for later use
				// when the next audio frame arrives. 
				BitAssistant.copy(from, fromIndex, _packetOverflow, _packetOverflowLength, fromCount);

				// Update the buffer length and terminate. 
				_packetOverflowLength += fromCount;
				return null;
			}
			else
			{
				// If so, proceed to create packets from audio frames. 
				int toCount = (int)MathAssistant.floor((float)(fromCount + _packetOverflowLength) / getPacketSize());
				byte[][] encodedAudioFrames = new byte[toCount][];
				int toCountTotal = 0;

				// Complete the packet started by the leftover data from the last frame.
				if (_packetOverflowLength > 0)
				{
					// Determine how much of the new data is required to 
					// make a full packet and modify the index and count
					// of the current audio frame. 
					int required = packetSize - _packetOverflowLength;

					// Create a new buffer where the overflow packet will be inserted. 
					byte[] toCurrent = new byte[getPacketSize()];

					// Copy the leftover audio frames and required data into our buffer. 
					BitAssistant.copy(_packetOverflow, 0, toCurrent, 0, _packetOverflowLength);
					BitAssistant.copy(from, fromIndex, toCurrent, _packetOverflowLength, required);

					// Encode the reassembled audio frame. 
					byte[] encodedAudioFrame = encodeInternal2(audioFrame.clone(toCurrent, 0, ArrayExtensions.getLength(toCurrent)));
					encodedAudioFrames[toCountTotal++] = encodedAudioFrame;

					// Update the required indexes.
					fromIndex += required;
					fromCount -= required;

					// Clear the packet overflow length.
					_packetOverflowLength = 0;
				}

				// Create new packets while there is more data from the frame
				// than the required packet size. 
				while (fromCount >= packetSize)
				{
					// Create the encoded audio frame. 
					byte[] encodedAudioFrame = encodeInternal2(audioFrame.clone(from, fromIndex, packetSize));
					encodedAudioFrames[toCountTotal++] = encodedAudioFrame;

					// Update the required indexes.
					fromIndex += packetSize;
					fromCount -= packetSize;
				}

				if (fromCount > 0)
				{
					// We still have leftover data from the new frame
					// that was not enough to create a full packet. 
					// Buffer the data and return. 
					BitAssistant.copy(from, fromIndex, _packetOverflow, 0, fromCount);
					_packetOverflowLength = fromCount;
				}

				return encodedAudioFrames;
			}
		}
		catch (Exception ex)
		{
			Log.error(StringExtensions.format("Could not encode audio frame ({0}).", getKey()), ex);
			return null;
		}
		finally
		{
			// Set the encoding state to false. 
			__encoding = false;
		}
	}

	/**
	 * The resampler is created lazily on first use and only when the codec's clock rate differs
	 * from the capture rate. With a null resampler, only the channel conversion is applied.
	 */
	byte[] encodeInternal2(AudioBuffer audioFrame) throws Exception
	{
		// Resample audio as needed. 
		if (get_Resampler() == null)
		{
			if (super.getClockRate() != getCaptureClockRate())
			{
				// Log to tell the user that audio is being resampled. 
				Log.info(StringExtensions.format("Captured audio will be resampled from {0}Hz to {1}Hz for {2}.", IntegerExtensions.toString(getCaptureClockRate()), IntegerExtensions.toString(super.getClockRate()), getKey()));

				// Create the resampler. 
				set_Resampler(new Resampler(getCaptureClockRate(), super.getClockRate()));
			}
		}

		// Resample the frame as necessary. 
		if (!Resampler.resampleAndConvert(audioFrame, get_Resampler(), getCaptureChannels(), getChannels()))
		{
			throw new Exception("Could not resample/convert captured audio.");
		}

		// Create and return the encoded audio frame. 
		return encode(audioFrame);
	}

	private static int _millisecondsPerSecond = 1000;

	public String getKey()
	{
		return createKey(super.getEncodingName(), super.getClockRate(), getChannels());
	}

	public boolean initialize(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName, int clockRate, int channels) throws Exception
	{
		// Returns false without touching channels when the base codec was already initialized.
		if (super.initializeBase(usage, conference, link, peerId, peerState, encodingName, clockRate))
		{
			// Validate channels.
			if (channels <= 0)
			{
				throw new Exception("Invalid channel count.");
			}

			// Set properties. 
			setChannels(channels);

			// Return that this is a new codec. 
			return true;
		}
		else
		{
			return false;
		}
	}

	public abstract RTPPacket[] packetize(byte[] encodedAudioFrame);

	private Resampler __resampler;
	Resampler get_Resampler()
	{
		return __resampler;
	}
	private void set_Resampler(Resampler value)
	{
		__resampler = value;
	}

	public String toString()
	{
		return StringExtensions.format("{0}, {1}Hz, {2}-channel", super.getEncodingName(), IntegerExtensions.toString(super.getClockRate()), IntegerExtensions.toString(getChannels()));
	}
}
