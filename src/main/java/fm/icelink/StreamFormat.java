package fm.icelink;

/**
 * Describes a single format for a stream.
 */
public class StreamFormat extends fm.Dynamic
{
	/**
	 * Instantiate StreamFormat from its JSON representation.
	 * @param streamFormatJson The stream format JSON representation.
	 * @return A StreamFormat instance.
	 */
	public static StreamFormat fromJson(String streamFormatJson) throws Exception
	{
		return Serializer.deserializeStreamFormat(streamFormatJson);
	}

	/**
	 * Instantiate StreamFormats from their JSON representation.
	 * @param streamFormatsJson The stream formats JSON representation.
	 * @return StreamFormat instances.
	 */
	public static StreamFormat[] fromJsonMultiple(String streamFormatsJson) throws Exception
	{
		return Serializer.deserializeStreamFormatArray(streamFormatsJson);
	}

	/**
	 * The clock rate.
	 */
	private int _clockRate;

	/**
	 * The format clock rate.
	 * @return The format clock rate.
	 */
	public int getClockRate()
	{
		return _clockRate;
	}
	void setClockRate(int value)
	{
		_clockRate = value;
	}

	/**
	 * The encoding name.
	 */
	private String _encodingName;

	/**
	 * The format encoding name.
	 * @return The format encoding name.
	 */
	public String getEncodingName()
	{
		return _encodingName;
	}
	void setEncodingName(String value)
	{
		_encodingName = value;
	}

	/**
	 * The encoding parameters.
	 */
	private String _encodingParameters;

	/**
	 * The format encoding parameters.
	 * @return The format encoding parameters.
	 */
	public String getEncodingParameters()
	{
		return _encodingParameters;
	}
	void setEncodingParameters(String value)
	{
		_encodingParameters = value;
	}

	/**
	 * Gets the matching negotiated format from a list of negotiated formats.
	 * @param negotiatedStreamFormats An array of negotiated stream formats.
	 * @return The negotiated stream format.
	 */
	StreamFormat getMatchingNegotiatedFormat(StreamFormat[] negotiatedStreamFormats)
	{
		// Each negotiated format is checked against this one with isEquivalent, and the first
		// match in list order is returned. Both the null-list case and the no-match case log a
		// warning and return null.
		if (negotiatedStreamFormats != null)
		{
			for (StreamFormat format : negotiatedStreamFormats)
			{
				if (format.isEquivalent(this))
				{
					return format;
				}
			}

			fm.Log.warnFormat("Could not find a matching negotiated stream format ({0} stream formats compared).", new String[] { fm.IntegerExtensions.toString(Integer.valueOf(fm.ArrayExtensions.getLength(negotiatedStreamFormats))) });
		}
		else
		{
			fm.Log.warn("Could not find any negotiated stream formats for comparison.");
		}

		return null;
	}

	/**
	 * The format payload type.
	 */
	private int _payloadType;

	/**
	 * Gets the payload type (before session negotiation).
	 * @return The payload type.
	 */
	public int getPayloadType()
	{
		return _payloadType;
	}
	void setPayloadType(int value)
	{
		_payloadType = value;
	}

	/**
	 * Determines whether the provided format is equivalent to this format.
	 * @param format The format to compare with this format.
	 * @return Whether the provided format is equivalent to this format.
	 */
	public boolean isEquivalent(StreamFormat format)
	{
		// The comparison is case-sensitive, unlike Stream.findFormat. It ignores payload type, so
		// two "opus"/48000 formats numbered 111 and 96 are equivalent. A null name or null
		// parameters match only null.
		if (format == null)
		{
			return false;
		}

		String encodingName = format.getEncodingName();
		String encodingParameters = format.getEncodingParameters();

		return 
			(
				(encodingName == null ? encodingName == getEncodingName() : encodingName.equals(getEncodingName())) &&
				format.getClockRate() == getClockRate() &&
				(encodingParameters == null ? encodingParameters == getEncodingParameters() : encodingParameters.equals(getEncodingParameters()))
            );
	}

	/**
	 * Initializes a new instance of the StreamFormat class.
	 */
	StreamFormat() 
	{
	}

	/**
	 * Initializes a new instance of the StreamFormat class.
	 * @param encodingName The format encoding name.
	 */
	public StreamFormat(String encodingName) throws Exception
	{
		// A payload type of -1 marks it unassigned, so Stream.toICEMediaStream can assign one. The
		// clock rate defaults to 0.
		this(-1, encodingName, 0, null);
	}

	/**
	 * Initializes a new instance of the StreamFormat class.
	 * @param payloadType The format payload type.
	 * @param encodingName The format encoding name.
	 */
	public StreamFormat(int payloadType, String encodingName) throws Exception
	{
		this(payloadType, encodingName, 0, null);
	}

	/**
	 * Initializes a new instance of the StreamFormat class.
	 * @param encodingName The format encoding name.
	 * @param clockRate The format clock rate.
	 */
	public StreamFormat(String encodingName, int clockRate) throws Exception
	{
		this(-1, encodingName, clockRate, null);
	}

	/**
	 * Initializes a new instance of the StreamFormat class.
	 * @param encodingName The format encoding name.
	 * @param clockRate The format clock rate.
	 * @param encodingParameters The format encoding parameters.
	 */
	public StreamFormat(String encodingName, int clockRate, String encodingParameters) throws Exception
	{
		this(-1, encodingName, clockRate, encodingParameters);
	}

	/**
	 * Initializes a new instance of the StreamFormat class.
	 * @param payloadType The format payload type.
	 * @param encodingName The format encoding name.
	 * @param clockRate The format clock rate.
	 */
	public StreamFormat(int payloadType, String encodingName, int clockRate) throws Exception
	{
		this(payloadType, encodingName, clockRate, null);
	}

	/**
	 * Initializes a new instance of the StreamFormat class.
	 * @param payloadType The format payload type.
	 * @param encodingName The format encoding name.
	 * @param clockRate The format clock rate.
	 * @param encodingParameters The format encoding parameters.
	 */
	public StreamFormat(int payloadType, String encodingName, int clockRate, String encodingParameters) throws Exception
	{
		// RTP payload types are 7 bits wide, so 127 is the largest. Negative values are allowed
		// and mean unassigned.
		if (payloadType > 127)
		{
			throw new Exception("Payload types greater than 127 are not allowed.");
		}

		// When RTP and RTCP share a port, an RTP packet with the marker bit set and payload type
		// 72 has 128 + 72 = 200 in its second byte, the same value as an RTCP packet type. The
		// range 72-76 covers RTCP types 200-204.
		if (payloadType >= 72 && payloadType <= 76)
		{
			throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
		}

		if (encodingName == null)
		{
			throw new Exception("Encoding name cannot be null.");
		}

		// Zero is allowed and is the default when no clock rate is given.
		if (clockRate < 0)
		{
			throw new Exception("Clock rate cannot be negative.");
		}

        setPayloadType(payloadType);
        setEncodingName(encodingName);
        setClockRate(clockRate);
        setEncodingParameters(encodingParameters);
	}

	/**
	 * Convert to its JSON representation.
	 * @return A stream format JSON representation.
	 */
	public String toJson()
	{
		return StreamFormat.toJson(this);
	}

	/**
	 * Convert to its JSON representation.
	 * @return A stream format JSON representation.
	 */
	public static String toJson(StreamFormat streamFormat)
	{
		return Serializer.serializeStreamFormat(streamFormat);
	}

	/**
	 * Convert to its JSON representation.
	 * @return Stream format JSON representations.
	 */
	public static String toJsonMultiple(StreamFormat[] streamFormats)
	{
		return Serializer.serializeStreamFormatArray(streamFormats);
	}
}
