/*
 * Turns the RTP and RTCP traffic of one video stream on a Link into video frames raised through
 * the base capture provider. start subscribes two handlers to the link. Each RTP packet may be
 * dropped or delayed for testing, then filtered by mute state, stream type and index, and passed
 * through a jitter buffer chosen by payload type. processPacket then checks for sequence gaps and
 * routes RED packets to the FEC receiver, which hands recovered packets back through
 * fecReceiverCallback. Media packets are depacketized and decoded by the codec matching their
 * payload type. RTCP goes to the codecs and the render provider, and picture loss requests are
 * throttled through one static timestamp.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.ByteExtensions;
import fm.DateExtensions;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteVideoCaptureProvider extends VideoCaptureProvider
{
	/**
	 * When set, receivePacket raises the depacketized bytes wrapped in a 0 by 0 VideoBuffer
	 * instead of decoding them, so no keyframe request is made from the decoder path.
	 */
	private boolean _bypassDecode;

	public boolean getBypassDecode()
	{
		return _bypassDecode;
	}

	/**
	 * Get or set a value indicating if the payload should be bypassed from decoding.
	 */
	public void setBypassDecode(boolean value)
	{
		_bypassDecode = value;
	}

	/**
	 * Destroy the capture provider.
	 */
	public void destroy()
	{
		// A codec that fails to destroy is logged and skipped, so the remaining codecs are still
		// destroyed; link handlers are not removed here.
		for (VideoCodec codec : getCodecs())
		{
			Log.infoFormat("Destroying video decoder: {0}", new String[] { codec.getKey() });
			try
			{
				codec.destroyInternal();
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not destroy video decoder: {0}", codec.getKey()), ex);
			}
		}
	}

	public String[] getDeviceNames()
	{
		// The single device name is the remote peer id; without a link there are no devices.
		if (getLink() == null)
		{
			return new String[] {};
		}

		return new String[] { getLink().getPeerId() };
	}

	/**
	 * Get the number of the front device.
	 */
	public int getFrontDeviceNumber()
	{
		return 0;
	}

	/**
	 * Get the label for the capture provider.
	 */
	public String getLabel()
	{
		// Two codecs with encoding names A and B give the label "Remote Video Capture (A, B)".
		ArrayList<String> encodingNames = new ArrayList<String>();
		for (VideoCodec codec : getCodecs())
		{
			encodingNames.add(codec.getEncodingName());
		}

		return StringExtensions.format(
			"Remote Video Capture ({0})",
			StringExtensions.join(", ", encodingNames.toArray(new String[]{})));
	}

	/**
	 * Get the preview control.
	 */
	public Object getPreviewControl()
	{
		return null;
	}

	/**
	 * Get the number of the rear device.
	 */
	public int getRearDeviceNumber()
	{
		return 0;
	}

	/**
	 * Initialize the capture provider with the specified capture parameters.
	 */
	public void initialize(VideoCaptureInitializeArgs captureArgs)
	{
	}

	private FecReceiver _fecReceiver;
	/**
	 * Static, so it is shared by every instance: a PLI sent for one stream suppresses PLIs from
	 * all others within the window. -1 means none has been sent yet.
	 */
	private static long _lastPLITimestamp = -1;
	/**
	 * -1 until the first packet reaches updateSequenceNumber, which then reports no gap.
	 */
	private int _lastSequenceNumber;
	private Link _link;
	/**
	 * Set in the constructor from the codec whose encoding name matches the ULP FEC name; stays 0
	 * if none matches.
	 */
	private int _fecPayloadType;
	private Stream _negotiatedStream;
	private VideoStream _stream;
	private int _streamIndex;
	private VideoCodec[] _codecs;
	private RemoteVideoRenderProvider _renderProvider;
	/**
	 * Both maps are filled once in the constructor and keyed by payload type as a string, one
	 * codec and one jitter buffer per payload type.
	 */
	private HashMap<String, VideoCodec> _codecHash = new HashMap<String, VideoCodec>();
	private HashMap<String, RemoteCaptureJitterBuffer> _jitterBufferHash = new HashMap<String, RemoteCaptureJitterBuffer>();
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;
	private boolean _disablePLI;

	public boolean getDisablePLI()
	{
		return _disablePLI;
	}

	/**
	 * Get or set a value indicating if picture loss indications (PLIs) should be disabled.
	 */
	public void setDisablePLI(boolean value)
	{
		_disablePLI = value;
	}

	/**
	 * An incoming video packet drop probability. This field ranges from 0-100.
	 */
	private int dropPacketProbability = 0;

	/**
	 * Get the probability that an incoming video packet will be dropped.
	 */
	public int getDropPacketProbability()
	{
		return dropPacketProbability;
	}

	/**
	 * Set the probability that an incoming video packet will be dropped.
	 */
	public void setDropPacketProbability(int value)
	{
		// Values are clamped into 0 to 100, so 150 becomes 100 and -5 becomes 0.
		dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * An incoming video packet delay probability. This field ranges from 0-100.
	 */
	private int delayPacketProbability = 0;

	/**
	 * Get the probability that an incoming video packet will be delayed.
	 */
	public int getDelayPacketProbability()
	{
		return delayPacketProbability;
	}

	/**
	 * Set the probability that an incoming video packet will be delayed.
	 */
	public void setDelayPacketProbability(int value)
	{
		delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * The maximum amount of time an incoming video packet can be delayed.
	 */
	private int delayPacketMaximum = 0;

	/**
	 * Get the maximum amount of time an incoming video packet can be delayed.
	 */
	public int getDelayPacketMaximum()
	{
		return delayPacketMaximum;
	}

	/**
	 * Set the maximum amount of time an incoming video packet can be delayed.
	 */
	public void setDelayPacketMaximum(int value)
	{
		// Only the lower bound is enforced; negative values become 0.
		delayPacketMaximum = MathAssistant.max(value, 0);
	}

	private ArrayList<RemoteCaptureDelayedReceiveArgs> _delayedReceives = new ArrayList<RemoteCaptureDelayedReceiveArgs>();

	/**
	 * Packets recovered by FEC go straight to receivePacket, skipping sequence tracking and the
	 * jitter buffer; bytes that do not parse are dropped.
	 */
	private void fecReceiverCallback(final FecRawPacket raw) throws Exception
	{
		RTPPacket packet = RTPPacket.parseBytes(raw.getData(), raw.getLength());
		if (packet != null)
		{
			receivePacket(packet);
		}
	}

	public VideoCodec[] getCodecs()
	{
		return _codecs;
	}

	public Link getLink()
	{
		return _link;
	}

	public Stream getNegotiatedStream()
	{
		return _negotiatedStream;
	}

	/**
	 * Get the remote render provider.
	 */
	public RemoteVideoRenderProvider getRenderProvider()
	{
		return _renderProvider;
	}

	public VideoStream getStream()
	{
		return _stream;
	}

	public int getStreamIndex()
	{
		return _streamIndex;
	}

	/**
	 * At most one PLI is sent per window of 10000000 ticks; calls inside the window do nothing and
	 * leave the timestamp unchanged.
	 */
	void sendPLI(final long synchronizationSource, final String reason) throws Exception
	{
		long now = DateExtensions.getTicks(DateExtensions.getUtcNow());
		// The first call always sends because the timestamp starts at -1.
		if (_lastPLITimestamp == -1 || now - _lastPLITimestamp > 10000000)
		{
			Log.infoFormat("Sending PLI for video stream. {0}", new String[] { reason });

			RTCPPliPacket pliPacket = new RTCPPliPacket();
			pliPacket.setMediaSourceSynchronizationSource(synchronizationSource);

			getLink().sendRTCP(getStream(), new RTCPPacket[] { pliPacket });

			_lastPLITimestamp = now;
		}
	}

	/**
	 * Codecs see RTCP only while unmuted, but the render provider receives it even when muted.
	 * Failures are logged rather than thrown back to the link.
	 */
	private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e)
	{
		try
		{
			if (StreamType.Video.equals(e.getStream().getType()))
			{
				if (!super.getIsMuted())
				{
					for (VideoCodec codec : getCodecs())
					{
						codec.processRTCP(e.getPackets());
					}
				}

				if (this.getRenderProvider() != null)
				{
					this.getRenderProvider().enqueueRtcpPackets(e.getPackets());
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not capture remote video RTCP frame.", ex);
		}
	}

	private void onLinkReceiveRTP(final LinkReceiveRTPArgs e) throws Exception
	{
		// The drop test runs first, so a dropped packet is never also delayed.
		if (getDropPacketProbability() != 0 && super.shouldDropPacket(getDropPacketProbability()))
		{
			// Drop packet probabilistically.
			return;
		}

		long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());

		if (getDelayPacketProbability() != 0 && super.shouldDelayPacket(getDelayPacketProbability()))
		{
			// Delay packet probabilistically.
			long readyTicks = ticks + (super.getPacketDelay(getDelayPacketMaximum()) * 10000);
			_delayedReceives.add(new RemoteCaptureDelayedReceiveArgs(e, readyTicks));
		}
		else
		{
			receive(e);
		}

		// Delayed packets are released only here, so a held packet waits until some later packet
		// arrives after its ready time.
		for (int i = 0; i < ArrayListExtensions.getCount(_delayedReceives); i++)
		{
			RemoteCaptureDelayedReceiveArgs delayedReceive = _delayedReceives.get(i);
			if (delayedReceive.isReady(ticks))
			{
				// Decrementing i makes the loop recheck the slot that the next element shifted
				// into after the removal.
				_delayedReceives.remove(i--);
				receive(delayedReceive.getReceiveArgs());
			}
		}
	}

	private int _redPayloadType;

	private void processPacket(RTPPacket packet) throws Exception
	{
		// A gap triggers a PLI unless disabled: after sequence 100, a packet 103 gives a delta of
		// 3, so two packets count as skipped.
		int skippedPacketCount = updateSequenceNumber(packet);
		if (skippedPacketCount > 0)
		{
			if (!getDisablePLI())
			{
				sendPLI(packet.getSynchronizationSource(), "Packet sequence violated.");
			}
		}

		// RED packets carry FEC data; the FEC receiver reads them past the RTP header using the
		// negotiated FEC payload type, and processing may call back into fecReceiverCallback with
		// recovered packets.
		if (packet.getPayloadType() == _redPayloadType)
		{
			try
			{
				int byteOffset = RTPPacket.getHeaderLength();
				byte[] packetBytes = packet.getBytes();

				if (!_fecReceiver.addReceivedRedPacket(
					byteOffset,
					packet.getSequenceNumber(),
					packetBytes,
					ArrayExtensions.getLength(packetBytes),
					_fecPayloadType))
				{
					Log.warn("Could not add received RED packet for video stream.");
				}
				else
				{
					if (!_fecReceiver.processReceivedFec())
					{
						Log.warn("Could not process received FEC for video stream.");
					}
				}
			}
			catch (Exception ex)
			{
				// Errors are logged here so a bad RED packet does not stop the handling of the
				// packets that follow.
				Log.error("An exception occurred while processing a RED packet.", ex);
			}
		}
		else
		{
			receivePacket(packet);
		}
	}

	private void receive(final LinkReceiveRTPArgs e) throws Exception
	{
		try
		{
			StreamType streamType = e.getStream().getType();
			// Packets arriving while muted, of another type or for another stream index are
			// ignored without logging.
			if (!super.getIsMuted() &&
				StreamType.Video.equals(streamType) &&
				e.getStreamIndex() == getStreamIndex())
			{
				RemoteCaptureJitterBuffer buffer = null;
				Holder<RemoteCaptureJitterBuffer> bufferHolder = new Holder<RemoteCaptureJitterBuffer>(buffer);
				boolean hasJitter = HashMapExtensions.tryGetValue(
					_jitterBufferHash,
					ByteExtensions.toString(e.getPacket().getPayloadType()),
					bufferHolder);
				buffer = bufferHolder.getValue();

				if (hasJitter)
				{
					// A rejected late packet is only logged; pull still runs so packets already
					// held can be released.
					if (!buffer.push(e.getPacket()))
					{
						Log.debug("Discarding late video packet.");
					}

					// pull may return several packets; each goes through processPacket in the
					// returned order.
					RTPPacket[] packets = buffer.pull();
					for (RTPPacket packet : packets)
					{
						processPacket(packet);
					}
				}
				else
				{
					// If no jitter buffer, just push packet directly.
					processPacket(e.getPacket());
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not capture remote video frame.", ex);
		}
	}

	private void receivePacket(RTPPacket packet) throws Exception
	{
		VideoCodec codec = null;
		Holder<VideoCodec> codecHolder = new Holder<VideoCodec>(codec);

		// A packet whose payload type has no codec is silently ignored.
		boolean canDecode = HashMapExtensions.tryGetValue(
			_codecHash,
			ByteExtensions.toString(packet.getPayloadType()),
			codecHolder);
		codec = codecHolder.getValue();

		if (canDecode)
		{
			byte[] frame = codec.depacketize(packet);
			// A null result means the depacketizer produced no frame from this packet, so nothing
			// is raised.
			if (frame != null)
			{
				if (getBypassDecode())
				{
					super.raiseFrame(
						new VideoBuffer(
							0,
							0,
							new VideoPlane(frame)));
				}
				else
				{
					VideoBuffer buffer = codec.decodeInternal(frame);

					if (buffer != null)
					{
						// Buffers held back by the decoder are raised before the current one to
						// keep frame order.
						if (buffer.getPreviousBuffers() != null)
						{
							for (VideoBuffer previousBuffer : buffer.getPreviousBuffers())
							{
								super.raiseFrame(previousBuffer);
							}
						}

						super.raiseFrame(buffer);
					}

					// Checked after every decode, this request is not gated by the disable PLI
					// flag, only by the shared throttle.
					if (codec.decoderNeedsKeyFrame())
					{
						sendPLI(packet.getSynchronizationSource(), "Decoder needs keyframe.");
					}
				}
			}
		}
	}

	/**
	 * Initialize a new instance of the RemoteVideoCaptureProvider class.
	 */
	public RemoteVideoCaptureProvider(
		Link link,
		Stream negotiatedStream,
		VideoStream stream,
		int streamIndex,
		VideoCodec[] codecs,
		RemoteVideoRenderProvider renderProvider,
		int jitterBufferLength,
		int jitterBufferMaxLength) throws Exception
	{
		super();
		setLink(link);
		setNegotiatedStream(negotiatedStream);
		setStream(stream);
		setStreamIndex(streamIndex);
		setCodecs(codecs);
		setRenderProvider(renderProvider);

		// -1 marks that no packet has been seen yet, so the first packet is not counted as a gap.
		_lastSequenceNumber = -1;

		// If several codecs share a payload type or special encoding name, the later codec in the
		// array replaces the earlier one.
		for (VideoCodec codec : codecs)
		{
			HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
			HashMapExtensions.getItem(_jitterBufferHash).put(
				IntegerExtensions.toString(codec.getPayloadType()),
				new RemoteCaptureJitterBuffer(
					"video",
					codec.getClockRate(),
					jitterBufferLength,
					jitterBufferMaxLength));

			String encodingName = StringExtensions.toLower(codec.getEncodingName());

			String redEncodingName = StringExtensions.toLower(VideoStream.getRedEncodingName());
			// Both names are lowercased so the match ignores case.
			if (encodingName == null ? redEncodingName == null : encodingName.equals(redEncodingName))
			{
				_redPayloadType = codec.getPayloadType();
			}

			String ulpFecEncodingName = StringExtensions.toLower(VideoStream.getUlpFecEncodingName());
			if (encodingName == null ? ulpFecEncodingName == null : encodingName.equals(ulpFecEncodingName))
			{
				_fecPayloadType = codec.getPayloadType();
			}
		}

		final RemoteVideoCaptureProvider fecProvider = this;
		// Errors thrown while handling a recovered packet are swallowed so the FEC receiver keeps
		// running.
		_fecReceiver = new FecReceiver(new SingleAction<FecRawPacket>()
		{
			@Override
			public void invoke(final FecRawPacket result)
			{
				try
				{
					fecProvider.fecReceiverCallback(result);
				}
				catch (Exception ex)
				{
				}
			}
		});

		final RemoteVideoCaptureProvider rtpProvider = this;
		// The handlers are built once and kept in fields so start and stop add and remove the same
		// instances.
		_onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>()
		{
			@Override
			public void invoke(final LinkReceiveRTPArgs result)
			{
				try
				{
					rtpProvider.onLinkReceiveRTP(result);
				}
				catch (Exception ex)
				{
				}
			}
		};
		_onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>()
		{
			@Override
			public void invoke(final LinkReceiveRTCPArgs result)
			{
				try
				{
					rtpProvider.onLinkReceiveRTCP(result);
				}
				catch (Exception ex)
				{
				}
			}
		};
	}

	private void setCodecs(VideoCodec[] value)
	{
		_codecs = value;
	}

	private void setLink(Link value)
	{
		_link = value;
	}

	private void setNegotiatedStream(Stream value)
	{
		_negotiatedStream = value;
	}

	private void setRenderProvider(RemoteVideoRenderProvider value)
	{
		_renderProvider = value;
	}

	private void setStream(VideoStream value)
	{
		_stream = value;
	}

	private void setStreamIndex(int value)
	{
		_streamIndex = value;
	}

	public boolean start()
	{
		// Removing before adding keeps repeated start calls from registering the handlers twice.
		getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
		getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
		return true;
	}

	/**
	 * Stop the capture provider.
	 */
	public void stop()
	{
		// Packets still waiting in the delayed list stay there after stopping.
		getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
	}

	/**
	 * Returns how many sequence numbers fall between this packet and the previous one, or 0 for
	 * the first packet. Every packet overwrites the stored number.
	 */
	private int updateSequenceNumber(RTPPacket packet)
	{
		int skippedPacketCount = 0;

		if (_lastSequenceNumber > -1)
		{
			skippedPacketCount = RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _lastSequenceNumber) - 1;
		}

		_lastSequenceNumber = packet.getSequenceNumber();

		return skippedPacketCount;
	}
}
