package fm.icelink;

import fm.IntegerHolder;

import java.util.ArrayList;

/**
 * Describes a stream for an ICE link connection.
 */
public class Stream extends BaseStream
{
	/**
	 * Create an RTP stream.
	 * @param type The stream type.
	 * @param format The stream format.
	 * @param encryptionModes The stream encryption modes.
	 * @return The created stream.
	 */
	public static Stream createRtpStream(StreamType type, StreamFormat format, EncryptionMode[] encryptionModes) throws Exception
	{	
		// Every createRtpStream overload passes StreamProtocol.Rtp, so the constructor requires at
		// least one format and one encryption mode and throws otherwise.
		return new Stream(type, StreamProtocol.Rtp, format, encryptionModes);
	}

	/**
	 * Create an RTP stream.
	 * @param type The stream type.
	 * @param format The stream format.
	 * @return The created stream.
	 */
	public static Stream createRtpStream(StreamType type, StreamFormat format) throws Exception
	{	
		return new Stream(type, StreamProtocol.Rtp, format);
	}

	/**
	 * Create an RTP stream.
	 * @param type The stream type.
	 * @param formats The stream formats.
	 * @param encryptionMode The stream encryption mode.
	 * @return The created stream.
	 */
	public static Stream createRtpStream(StreamType type, StreamFormat[] formats, EncryptionMode encryptionMode) throws Exception
	{	
		return new Stream(type, StreamProtocol.Rtp, formats, encryptionMode);
	}

	/**
	 * Create an RTP stream.
	 * @param type The stream type.
	 * @param formats The stream formats.
	 * @return The created stream.
	 */
	public static Stream createRtpStream(StreamType type, StreamFormat[] formats) throws Exception
    {	
		return new Stream(type, StreamProtocol.Rtp, formats);
	}

	/**
	 * Create an RTP stream.
	 * @param type The stream type.
	 * @param format The stream format.
	 * @param encryptionMode The stream encryption mode.
	 * @return The created stream.
	 */
	public static Stream createRtpStream(StreamType type, StreamFormat format, EncryptionMode encryptionMode) throws Exception
    {	
		return new Stream(type, StreamProtocol.Rtp, format, encryptionMode);
    }

	/**
	 * Create an RTP stream.
	 * @param type The stream type.
	 * @param formats The stream formats.
	 * @param encryptionModes The stream encryption modes.
	 * @return The created stream.
	 */
	public static Stream createRtpStream(StreamType type, StreamFormat[] formats, EncryptionMode[] encryptionModes) throws Exception
    {	
		return new Stream(type, StreamProtocol.Rtp, formats, encryptionModes);
	}

	/**
	 * Create an SCTP stream.
	 * @param protocol The SCTP protocol.
	 * @return The created stream.
	 */
	public static Stream createSctpStream(String protocol) throws Exception
	{
		// An SCTP stream carries no formats. The constructor accepts the empty array only because
		// the protocol is Sctp. It also replaces any encryption modes with Default and turns on
		// DTLS offering.
		Stream stream = new Stream(StreamType.Application, StreamProtocol.Sctp, new StreamFormat[] { });
		// This must follow construction, because the constructor sets the protocol to "icelink"
		// and would overwrite an earlier value.
		stream.setSctpProtocol(protocol);
		return stream;
	}

	/**
	 * Create an SCTP stream. The SCTP protocol will default to "icelink".
	 * @return The created stream.
	 */
	public static Stream createSctpStream() throws Exception
	{
		return new Stream(StreamType.Application, StreamProtocol.Sctp, new StreamFormat[] { });
	}
	
	/**
	 * The stream formats.
	 */
	private StreamFormat[] __formats;

	/**
	 * Get or set format. Sets the format for this stream.
	 * @return The format for this stream.
	 */
	public StreamFormat getFormat()
	{
		StreamFormat[] formats = getFormats();

		// SCTP streams and streams built by the no-argument constructor have no formats, so this
		// returns null rather than throwing. With several formats, only the first is returned.
		if (formats == null || fm.ArrayExtensions.getLength(formats) == 0)
		{
			return null;
		}
        else
        {
        	return formats[0];
        }

	}
	
	public void setFormat(StreamFormat value) throws Exception
	{
		if (value == null)
		{
			throw new Exception("Format cannot be null.");
		}

		// This replaces the whole list, so any other formats set earlier are dropped.
		setFormats(new StreamFormat[] { value });
	}

	/**
	 * Get or set format. Sets the formats for this stream.
	 * @return The formats for this stream.
	 */
	public StreamFormat[] getFormats()
	{
		return __formats;
	}
	public void setFormats(StreamFormat[] value) throws Exception
	{
		if (value == null)
		{
			throw new Exception("Formats cannot be null.");
		}

		// The caller's array is stored by reference, so later edits to it change this stream's
		// formats.
		__formats = value;
	}
		
	/**
	 * The stream encryption modes.
	 */
	private EncryptionMode[] __encryptionModes;

	/**
	 * Get or set the stream encryption mode.
	 * @return The stream encryption mode.
	 */
	public EncryptionMode getEncryptionMode()
	{
		EncryptionMode[] encryptionModes = getEncryptionModes();

		// An empty or null list yields EncryptionMode.Null rather than a null reference, so
		// callers can compare the result without a null check.
		if (encryptionModes == null || fm.ArrayExtensions.getLength(encryptionModes) == 0)
		{
			return EncryptionMode.Null;
		}
        else
        {
        	return encryptionModes[0];
        }

	}
	
	public void setEncryptionMode(EncryptionMode value) throws Exception
	{
		// This replaces every existing mode with this single one.
		setEncryptionModes(new EncryptionMode[] { value });
	}

	/**
	 * Get or set the stream encryption modes.
	 * @return The stream encryption modes.
	 */
	public EncryptionMode[] getEncryptionModes()
	{
		return __encryptionModes;
	}
	public void setEncryptionModes(EncryptionMode[] value) throws Exception
	{
		if (value == null)
		{
			throw new Exception("Encryption modes cannot be null.");
		}

		__encryptionModes = value;
	}

	/**
	 * The stream encryption role.
	 */
	private EncryptionRole __encryptionRole = EncryptionRole.Default;

	/**
	 * The stream encryption role.
	 * @return The stream encryption role.
	 */
	public EncryptionRole getEncryptionRole()
	{
		return __encryptionRole;
	}
	public void setEncryptionRole(EncryptionRole value)
	{
		__encryptionRole = value;
	}

	/**
	 * The stream RTP mode.
	 */
	private RtpMode _rtpMode;

	/**
	 * The stream RTP mode.
	 * @return The stream RTP mode.
	 */
	public RtpMode getRtpMode()
	{
		return _rtpMode;
	}
	public void setRtpMode(RtpMode value)
	{
		_rtpMode = value;
	}

	/**
	 * The SCTP protocol.
	 */
	private String _sctpProtocol;

	/**
	 * The SCTP protocol.
	 * @return The SCTP protocol.
	 */
	public String getSctpProtocol()
	{
		return _sctpProtocol;
	}
	public void setSctpProtocol(String value)
	{
		_sctpProtocol = value;
	}

	/**
	 * The SCTP channel count.
	 */
	private int _sctpChannelCount;

	/**
	 * The SCTP channel count.
	 * @return The SCTP channel count.
	 */
	public int getSctpChannelCount()
	{
		return _sctpChannelCount;
	}
	public void setSctpChannelCount(int value)
	{
		_sctpChannelCount = value;
	}

	/**
	 * The SCTP port.
	 */
	private int _sctpPort;

	/**
	 * The SCTP port.
	 * @return The SCTP port.
	 */
	public int getSctpPort()
	{
		return _sctpPort;
	}
	public void setSctpPort(int value)
	{
		_sctpPort = value;
	}

	/**
	 * The SCTP maximum message size.
	 */
	private long _sctpMaxMessageSize;

	/**
	 * The SCTP maximum message size.
	 * @return The SCTP maximum message size.
	 */
	public long getSctpMaxMessageSize()
	{
		return _sctpMaxMessageSize;
	}
	public void setSctpMaxMessageSize(long value)
	{
		_sctpMaxMessageSize = value;
	}

	/**
	 * The maximum number of queued packets.
	 */
	private int _maxQueuedPackets;

	/**
	 * The maximum number of queued packets.
	 * @return The maximum number of queued packets.
	 */
	public int getMaxQueuedPackets()
	{
		return _maxQueuedPackets;
	}
	public void setMaxQueuedPackets(int value)
	{
		_maxQueuedPackets = value;
	}

	/**
	 * Whether the keep-alive thread is disabled.
	 */
	private boolean _disableKeepAliveThread;

	/**
	 * Whether the keep-alive thread is disabled.
	 * @return Whether the keep-alive thread is disabled.
	 */
	public boolean getDisableKeepAliveThread()
	{
		return _disableKeepAliveThread;
	}
	public void setDisableKeepAliveThread(boolean value)
	{
		_disableKeepAliveThread = value;
	}

	/**
	 * Initializes a new instance of the Stream class.
	 * @param type The media stream type.
	 * @param protocol The protocol.
	 * @param format The stream format.
	 */
	public Stream(StreamType type, StreamProtocol protocol, StreamFormat format) throws Exception
	{
		// Encryption defaults to a single EncryptionMode.Default.
		this(type, protocol, new StreamFormat[] { format }, new EncryptionMode[] { EncryptionMode.Default });
	}

	/**
	 * Initializes a new instance of the Stream class.
	 */
	Stream() 
	{
		// None of the defaults in the main constructor are applied here. Formats and encryption
		// modes stay null, the RTP mode is unset and the SCTP and queue fields stay zero.
		// getFormat and getEncryptionMode tolerate the null lists.
		super(StreamType.Application, StreamProtocol.Rtp);
	}

	/**
	 * Initializes a new instance of the Stream class.
	 * @param type The media stream type.
	 * @param format The stream format.
	 */
	public Stream(StreamType type, StreamFormat format) throws Exception
	{
		this(type, StreamProtocol.Rtp, format);
	}

	/**
	 * Initializes a new instance of the Stream class.
	 * @param type The media stream type.
	 * @param formats The stream formats.
	 */
	public Stream(StreamType type, StreamFormat[] formats) throws Exception
	{
		this(type, StreamProtocol.Rtp, formats);
	}

	/**
	 * Initializes a new instance of the Stream class.
	 * @param type The media stream type.
	 * @param protocol The protocol.
	 * @param formats The stream formats.
	 */
	public Stream(StreamType type, StreamProtocol protocol, StreamFormat[] formats) throws Exception
	{
		this(type, protocol, formats, new EncryptionMode[] { EncryptionMode.Default });
	}

	/**
	 * Initializes a new instance of the Stream class.
	 * @param type The media stream type.
	 * @param protocol The protocol.
	 * @param formats The stream formats.
	 * @param encryptionMode The stream encryption mode.
	 */
	public Stream(StreamType type, StreamProtocol protocol, StreamFormat[] formats, EncryptionMode encryptionMode) throws Exception
	{
		this(type, protocol, formats, new EncryptionMode[] { encryptionMode });
	}

	/**
	 * Initializes a new instance of the Stream class.
	 * @param type The media stream type.
	 * @param protocol The protocol.
	 * @param format The stream format.
	 * @param encryptionMode The stream encryption mode.
	 */
	public Stream(StreamType type, StreamProtocol protocol, StreamFormat format, EncryptionMode encryptionMode) throws Exception
	{
		this(type, protocol, new StreamFormat[] { format }, new EncryptionMode[] { encryptionMode });
	}

	/**
	 * Initializes a new instance of the Stream class.
	 * @param type The media stream type.
	 * @param protocol The protocol.
	 * @param format The stream format.
	 * @param encryptionModes The stream encryption modes.
	 */
	public Stream(StreamType type, StreamProtocol protocol, StreamFormat format, EncryptionMode[] encryptionModes) throws Exception
	{
		this(type, protocol, new StreamFormat[] { format }, encryptionModes);
	}

	/**
	 * Initializes a new instance of the Stream class.
	 * @param type The media stream type.
	 * @param format The stream format.
	 * @param encryptionMode The stream encryption mode.
	 */
	public Stream(StreamType type, StreamFormat format, EncryptionMode encryptionMode) throws Exception
	{
		this(type, StreamProtocol.Rtp, format, encryptionMode);
	}

	/**
	 * Initializes a new instance of the Stream class.
	 * @param type The media stream type.
	 * @param formats The stream formats.
	 * @param encryptionMode The stream encryption mode.
	 */
	public Stream(StreamType type, StreamFormat[] formats, EncryptionMode encryptionMode) throws Exception
	{
		this(type, StreamProtocol.Rtp, formats, encryptionMode);
	}

	/**
	 * Initializes a new instance of the Stream class.
	 * @param type The media stream type.
	 * @param format The stream format.
	 * @param encryptionModes The stream encryption modes.
	 */
	public Stream(StreamType type, StreamFormat format, EncryptionMode[] encryptionModes) throws Exception
	{
		this(type, StreamProtocol.Rtp, format, encryptionModes);
	}

	/**
	 * Initializes a new instance of the Stream class.
	 * @param type The media stream type.
	 * @param formats The stream formats.
	 * @param encryptionModes The stream encryption modes.
	 */
	public Stream(StreamType type, StreamFormat[] formats, EncryptionMode[] encryptionModes) throws Exception
	{
		this(type, StreamProtocol.Rtp, formats, encryptionModes);
	}

	/**
	 * Initializes a new instance of the Stream class.
	 * @param type The media stream type.
	 * @param protocol The protocol.
	 * @param formats The stream formats.
	 * @param encryptionModes The stream encryption modes.
	 */
	public Stream(StreamType type, StreamProtocol protocol, StreamFormat[] formats, EncryptionMode[] encryptionModes) throws Exception
	{
		super(type, protocol);

		// Null arrays become empty ones before the checks below, because the setters further down
		// throw on null.
		if (formats == null)
		{
			formats = new StreamFormat[] { };
		}

		if (encryptionModes == null)
		{
			encryptionModes = new EncryptionMode[] { };
		}

        // SCTP ignores any encryption modes passed in: it always uses Default, offers DTLS and may
        // have no formats.
        if (protocol == StreamProtocol.Sctp)
        {
            encryptionModes = new EncryptionMode[] { EncryptionMode.Default };
            super.setOfferDtls(true);
        }
        else
        {
            // RTP needs at least one format and one mode. A null argument has already become empty
            // here, so it fails with these same messages.
            if (fm.ArrayExtensions.getLength(formats) < 1)
            {
                throw new Exception("RTP streams require at least one format.");
            }

            if (fm.ArrayExtensions.getLength(encryptionModes) < 1)
            {
                throw new Exception("RTP streams require at least one encryption mode.");
            }
        }

		// The fields below are set for every protocol, so an RTP stream also carries the SCTP
		// defaults. Code that copies settings from elsewhere, as fromICEMediaStream does, must set
		// them after construction or they are overwritten.
		setEncryptionModes(encryptionModes);
		setFormats(formats);
		setRtpMode(RtpMode.Extended);
		super.setDirection(Direction.SendReceive);
		super.setMultiplexRtpRtcp(true);
		setSctpProtocol("icelink");
		setSctpChannelCount(65535);
		setSctpPort(5000);
		setSctpMaxMessageSize(65536);
		setMaxQueuedPackets(-1);
		setDisableKeepAliveThread(false);
	}

	/**
	 * Raises the RTCP receive event with arguments that include the stream's link.
	 * @param link The link.
	 * @param packets The RTCP packets.
	 * @param streamIndex The stream index (from the negotiation).
	 * @param mediaIndex The media index (from the SDP m-line).
	 * @param negotiatedStream The negotiated stream.
	 */
	void doRaiseReceiveRTCP(Link link, RTCPPacket[] packets, int streamIndex, int mediaIndex, Stream negotiatedStream) throws Exception
	{
		// The args carry both this locally described stream and the negotiated stream passed in,
		// plus this stream's dynamic properties. The link must be non-null because its conference
		// is read.
		StreamLinkReceiveRTCPArgs args = new StreamLinkReceiveRTCPArgs();
		args.setStream(this);
		args.setStreamIndex(streamIndex);
		args.setMediaIndex(mediaIndex);
		args.setConference(link.getConference());
		args.setLink(link);
        args.setDynamicProperties(super.getDynamicProperties());
		args.setPackets(packets);
		args.setNegotiatedStream(negotiatedStream);

		super.raiseReceiveRTCP(args);
	}

	/**
	 * Raises the RTP receive event with arguments that include the stream's link.
	 * @param link The link.
	 * @param packet The RTP packet.
	 * @param streamIndex The stream index (from the negotiation).
	 * @param mediaIndex The media index (from the SDP m-line).
	 * @param negotiatedStream The negotiated stream.
	 * @param streamFormat The received stream format.
	 */
	void doRaiseReceiveRTP(Link link, RTPPacket packet, int streamIndex, int mediaIndex, Stream negotiatedStream, StreamFormat streamFormat) throws Exception
	{
		// This fills the same fields as doRaiseReceiveRTCP, plus the format the packet was
		// received with.
		StreamLinkReceiveRTPArgs args = new StreamLinkReceiveRTPArgs();
		args.setStream(this);
		args.setStreamIndex(streamIndex);
		args.setMediaIndex(mediaIndex);
		args.setConference(link.getConference());
		args.setLink(link);
        args.setDynamicProperties(super.getDynamicProperties());
		args.setStreamFormat(streamFormat);
		args.setPacket(packet);
		args.setNegotiatedStream(negotiatedStream);

		super.raiseReceiveRTP(args);
	}

	/**
	 * Raises the SCTP receive event with arguments that include the stream's link.
	 * @param link The link.
	 * @param message The SCTP message.
	 * @param channelIndex The channel index.
	 * @param streamIndex The stream index (from the negotiation).
	 * @param mediaIndex The media index (from the SDP m-line).
	 * @param negotiatedStream The negotiated stream.
	 */
	void doRaiseReceiveSCTP(Link link, SCTPMessage message, int channelIndex, int streamIndex, int mediaIndex, Stream negotiatedStream) throws Exception
	{
		// This fills the same fields as doRaiseReceiveRTCP, plus the channel index the message
		// arrived on.
		StreamLinkReceiveSCTPArgs args = new StreamLinkReceiveSCTPArgs();
		args.setStream(this);
		args.setStreamIndex(streamIndex);
		args.setMediaIndex(mediaIndex);
		args.setConference(link.getConference());
		args.setLink(link);
        args.setDynamicProperties(super.getDynamicProperties());
		args.setMessage(message);
		args.setChannelIndex(channelIndex);
		args.setNegotiatedStream(negotiatedStream);

		super.raiseReceiveSCTP(args);
	}

	/**
	 * Find a stream format.
	 * @param encodingName The stream format encoding name.
	 * @return The stream format.
	 */
	public StreamFormat findFormat(String encodingName)
	{
		// Matching ignores case because both names are upper-cased, so "opus" finds a format named
		// "OPUS". The first match in list order wins, and null is returned when none matches. A
		// null name matches only a format whose name is also null.
		for (StreamFormat format : getFormats())
		{
            String formatNameValue = format.getEncodingName();
            if (formatNameValue != null) { formatNameValue = fm.StringExtensions.toUpper(formatNameValue); }

            String encodingNameValue = encodingName;
            if (encodingNameValue != null) { encodingNameValue = fm.StringExtensions.toUpper(encodingNameValue); }

			if (
				(formatNameValue == null ? formatNameValue == encodingNameValue : formatNameValue.equals(encodingNameValue))
            )
			{
				return format;
			}
		}

		return null;
	}
	
	/**
	 * Find a stream format.
	 * @param encodingName The stream format encoding name.
	 * @param clockRate The stream format clock rate.
	 * @return The stream format.
	 */
	public StreamFormat findFormat(String encodingName, int clockRate)
	{
		for (StreamFormat format : getFormats())
		{
            String formatNameValue = format.getEncodingName();
            if (formatNameValue != null) { formatNameValue = fm.StringExtensions.toUpper(formatNameValue); }

            String encodingNameValue = encodingName;
            if (encodingNameValue != null) { encodingNameValue = fm.StringExtensions.toUpper(encodingNameValue); }

			// The clock rate must match exactly, so 48000 does not match 0, the default from
			// constructors given no clock rate.
			if (
				(formatNameValue == null ? formatNameValue == encodingNameValue : formatNameValue.equals(encodingNameValue)) &&
				format.getClockRate() == clockRate
            )
			{
				return format;
			}
		}

		return null;
	}
			
	/**
	 * Find a stream format.
	 * @param encodingName The stream format encoding name.
	 * @param clockRate The stream format clock rate.
	 * @param encodingParameters The stream format encoding parameters.
	 * @return The stream format.
	 */
	public StreamFormat findFormat(String encodingName, int clockRate, String encodingParameters)
	{
		for (StreamFormat format : getFormats())
		{
            String formatNameValue = format.getEncodingName();
            if (formatNameValue != null) { formatNameValue = fm.StringExtensions.toUpper(formatNameValue); }

            String encodingNameValue = encodingName;
            if (encodingNameValue != null) { encodingNameValue = fm.StringExtensions.toUpper(encodingNameValue); }

            String formatParametersValue = format.getEncodingParameters();
            if (formatParametersValue != null) { formatParametersValue = fm.StringExtensions.toUpper(formatParametersValue); }

            String encodingParametersValue = encodingParameters;
            if (encodingParametersValue != null) { encodingParametersValue = fm.StringExtensions.toUpper(encodingParametersValue); }

			// Encoding parameters are compared ignoring case as well. A null on either side
			// matches only a null on the other.
			if (
				(formatNameValue == null ? formatNameValue == encodingNameValue : formatNameValue.equals(encodingNameValue)) &&
				format.getClockRate() == clockRate &&
				(formatParametersValue == null ? formatParametersValue == encodingParametersValue : formatParametersValue.equals(encodingParametersValue))
            )
			{
				return format;
			}
		}

		return null;
	}

	/**
	 * Create a stream from an ICE media stream.
	 * @param mediaStream The ICE media stream.
	 * @return The stream.
	 */
	static Stream fromICEMediaStream(ICEMediaStream mediaStream) throws Exception
	{
		// Each remote format is rebuilt through the public StreamFormat constructor. A payload
		// type above 127 or in 72-76, a null encoding name or a negative clock rate therefore
		// makes this method throw.
		ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();
        for (ICEMediaFormat mediaFormat : mediaStream.getMediaFormats())
        {
            // The cast narrows the clock rate to int.
            formats.add(new StreamFormat(mediaFormat.getRtpPayloadType(), mediaFormat.getEncodingName(), (int)mediaFormat.getClockRate(), mediaFormat.getEncodingParameters()));
        }

		String mediaType = mediaStream.getSdpMediaType();
		StreamType type;
		// A null SDP media type is compared by reference against the known type strings. Anything
		// unrecognized throws.
		if (mediaType == null ? mediaType == SDPMediaType.getAudio() : mediaType.equals(SDPMediaType.getAudio())) { type = StreamType.Audio; }
		else if (mediaType == null ? mediaType == SDPMediaType.getVideo() : mediaType.equals(SDPMediaType.getVideo())) { type = StreamType.Video; }
		else if (mediaType == null ? mediaType == SDPMediaType.getText() : mediaType.equals(SDPMediaType.getText())) { type = StreamType.Text; }
        else if (mediaType == null ? mediaType == SDPMediaType.getApplication() : mediaType.equals(SDPMediaType.getApplication())) { type = StreamType.Application; }
        else if (mediaType == null ? mediaType == SDPMediaType.getMessage() : mediaType.equals(SDPMediaType.getMessage())) { type = StreamType.Message; }
        else { throw new Exception("Stream type not recognized."); }

		// For RTP, an empty format or encryption mode list from the remote side throws here. For
		// SCTP, the remote encryption modes are replaced with Default. The settings below come
		// after construction so that they overwrite the constructor defaults.
		Stream stream = new Stream(type, mediaStream.getProtocol(), formats.toArray(new StreamFormat[0]), mediaStream.getEncryptionModes());
		stream.setEncryptionRole(mediaStream.getEncryptionRole());
		stream.setRtpMode(mediaStream.getRtpMode());
		stream.setDirection(mediaStream.getDirection());
		stream.setMultiplexRtpRtcp(mediaStream.getMultiplexRtpRtcp());
		stream.setSctpProtocol(mediaStream.getSctpProtocol());
		stream.setSctpChannelCount(mediaStream.getSctpChannelCount());
		stream.setSctpPort(mediaStream.getSctpPort());
		stream.setSctpMaxMessageSize(mediaStream.getSctpMaxMessageSize());
		stream.setMaxQueuedPackets(mediaStream._maxQueuedPackets);
		stream.setDisableKeepAliveThread(mediaStream.getDisableKeepAliveThread());

		return stream;
	}

	/**
	 * Instantiate Stream from its JSON representation.
	 * @param streamJson The stream JSON representation.
	 * @return A Stream instance.
	 */
	public static Stream fromJson(String streamJson) throws Exception
	{
		return Serializer.deserializeStream(streamJson);
	}

	/**
	 * Instantiate Streams from their JSON representation.
	 * @param streamsJson The streams JSON representation.
	 * @return Stream instances.
	 */
	public static Stream[] fromJsonMultiple(String streamsJson) throws Exception
	{
		return Serializer.deserializeStreamArray(streamsJson);
	}

	/**
	 * Create a stream from an SDP media description.
	 * @param mediaDescription The media description.
	 * @param message The SDP message.
	 * @return The stream.
	 */
	static Stream fromSDPMediaDescription(SDPMediaDescription mediaDescription, SDPMessage message) throws Exception
	{
		// No server addresses and media index 0 are passed when building from SDP.
		return Stream.fromICEMediaStream(ICEMediaStream.fromSDPMediaDescription(mediaDescription, message, null, 0));
	}

	/**
	 * Convert to an ICE media stream.
	 * @param serverAddresses The server addresses.
	 * @param index The media index.
	 * @return The ICE media stream.
	 */
	ICEMediaStream toICEMediaStream(TransportAddress[] serverAddresses, int index) throws Exception
	{
		// Starting the dynamic payload type at 0 turns assignment off. Every RTP format must then
		// already carry a payload type of 0 or more, or the conversion throws.
		int dynamicPayloadTypeNext = 0;
		IntegerHolder dynamicPayloadTypeNextHolder = new IntegerHolder(dynamicPayloadTypeNext);
		ICEMediaStream iceMediaStream = Stream.toICEMediaStream(this, 0, dynamicPayloadTypeNextHolder, serverAddresses, index);
		dynamicPayloadTypeNext = dynamicPayloadTypeNextHolder.getValue();
		return iceMediaStream;
	}


	/**
	 * Convert a stream to an ICE media stream.
	 * @param stream The stream.
	 * @param dynamicPayloadType The dynamic payload type.
	 * @param dynamicPayloadTypeNext Receives the next dynamic payload type.
	 * @param serverAddresses The server addresses.
	 * @param index The media index.
	 * @return The ICE media stream.
	 */
	static ICEMediaStream toICEMediaStream(Stream stream, int dynamicPayloadType, IntegerHolder dynamicPayloadTypeNext, TransportAddress[] serverAddresses, int index) throws Exception
	{
		ArrayList<ICEMediaFormat> iceMediaFormats = new ArrayList<ICEMediaFormat>();

		// Only RTP streams contribute formats, so an SCTP stream yields an empty format list.
		if (stream.getProtocol() == StreamProtocol.Rtp)
		{
			for (StreamFormat format : stream.getFormats())
			{
				int pt = format.getPayloadType();

				// A negative payload type means none was given; the StreamFormat constructors
				// without one pass -1.
				if (pt < 0)
				{
					// A counter of 0 means assignment is off. A counter at 127 is exhausted, so
					// 127 itself is never handed out. Otherwise the counter is used and then
					// incremented: starting at 96 with two unassigned formats gives 96 and 97, and
					// 98 is reported back.
					if (dynamicPayloadType == 0)
					{
						throw new Exception("Stream payload type was expected but not found.");
					}
					else if (dynamicPayloadType == 127)
					{
						throw new Exception("Stream payload type could not be dynamically assigned. No more payload types available.");
					}
					else
					{
						pt = dynamicPayloadType++;
					}
				}

				iceMediaFormats.add(new ICEMediaFormat(pt, format.getEncodingName(), format.getClockRate(), format.getEncodingParameters()));
			}
		}

		// This is written for every protocol, so an SCTP stream reports the starting value
		// unchanged.
		dynamicPayloadTypeNext.setValue(dynamicPayloadType);
		String sdpMediaType;
		// This is the inverse of the mapping in fromICEMediaStream. An unknown type throws.
		if (stream.getType() == StreamType.Audio) { sdpMediaType = SDPMediaType.getAudio(); }
		else if (stream.getType() == StreamType.Video) { sdpMediaType = SDPMediaType.getVideo(); }
		else if (stream.getType() == StreamType.Text) { sdpMediaType = SDPMediaType.getText(); }
        else if (stream.getType() == StreamType.Application) { sdpMediaType = SDPMediaType.getApplication(); }
        else if (stream.getType() == StreamType.Message) { sdpMediaType = SDPMediaType.getMessage(); }
        else { throw new Exception("Stream type not recognized."); }

		ICEMediaStream iceMediaStream = new ICEMediaStream(serverAddresses, iceMediaFormats.toArray(new ICEMediaFormat[0]), sdpMediaType, stream.getProtocol(), stream.getRtpMode(), stream.getDirection(), stream.getEncryptionModes(), stream.getEncryptionRole(), stream.getOfferDtls(), stream.getMultiplexRtpRtcp(), stream.getSctpProtocol(), stream.getSctpChannelCount(), stream.getSctpPort(), stream.getSctpMaxMessageSize(), index);
		// Max queued packets and the keep-alive flag are not constructor parameters, so they are
		// copied after construction.
		iceMediaStream._maxQueuedPackets = stream.getMaxQueuedPackets();
		iceMediaStream.setDisableKeepAliveThread(stream.getDisableKeepAliveThread());
		return iceMediaStream;
	}

	/**
	 * Convert to JSON.
	 * @return A stream JSON representation.
	 */
	public static String toJson(Stream stream)
	{
		return Serializer.serializeStream(stream);
	}

	/**
	 * Convert to JSON.
	 * @return A stream JSON representation.
	 */
	public String toJson()
	{
		return toJson(this);
	}

	/**
	 * Convert to JSON.
	 * @return A streams JSON representation.
	 */
	public static String toJsonMultiple(Stream[] streamDescriptions)
	{
		return Serializer.serializeStreamArray(streamDescriptions);
	}

	/**
	 * Convert to an SDP media description.
	 * @return The SDP media description.
	 */
	static SDPMediaDescription toSDPMediaDescription(Stream streamDescription) throws Exception
	{
		int dynamicPayloadTypeNext = 0;
		IntegerHolder dynamicPayloadTypeNextHolder = new IntegerHolder(dynamicPayloadTypeNext);
		// As in the instance toICEMediaStream, dynamic assignment is off here. No server addresses
		// and media index 0 are passed.
		ICEMediaStream iceMediaStream = Stream.toICEMediaStream(streamDescription, 0, dynamicPayloadTypeNextHolder, null, 0);
		dynamicPayloadTypeNext = dynamicPayloadTypeNextHolder.getValue();
		return iceMediaStream.toSDPMediaDescription();
	}

	/**
	 * Convert to an SDP media description.
	 * @return The SDP media description.
	 */
	SDPMediaDescription toSDPMediaDescription() throws Exception
	{
		return Stream.toSDPMediaDescription(this);
	}
}
