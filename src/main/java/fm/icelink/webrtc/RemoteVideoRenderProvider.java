/*
 * Packetizes local video frames with a codec built from the registration, gives each RTP packet a
 * 16-bit sequence number, and sends it over the link. Once RTCP receiver reports show enough loss,
 * each packet is instead wrapped in RED and followed by ULP FEC packets. RTCP packets passed to
 * enqueueRtcpPackets are checked for loss first, then buffered until dequeueRtcpPackets drains
 * them. sendPacket can randomly drop packets or hold them back to simulate a poor network, and
 * releases held packets on later sends. Call the constructor, then render per frame, then destroy
 * to release the packetizer.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.DateExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.MathAssistant;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPReportBlock;
import fm.icelink.RTCPReportPacket;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

import java.util.ArrayList;
import java.util.Objects;

class RemoteVideoRenderProvider
extends VideoRenderProvider
{
	/**
	 * When true, render packetizes the first plane's raw bytes instead of the frame's cached
	 * encoded data for this registration.
	 */
	private boolean _bypassEncode;

	public boolean getBypassEncode()
	{
		return _bypassEncode;
	}

	public void setBypassEncode(boolean value)
	{
		_bypassEncode = value;
	}

	private Conference _conference;

	public Conference getConference()
	{
		return _conference;
	}

	private void setConference(Conference value)
	{
		_conference = value;
	}

	@Override
	public Object getControl()
	{
		return null;
	}

	private int __delayPacketProbability;

    public int getDelayPacketProbability(){
    	return __delayPacketProbability;
    }
    /**
     * Clamped to 0..100, so 150 becomes 100 and -5 becomes 0; zero lets sendPacket skip the delay
     * roll entirely.
     */
    public void setDelayPacketProbability(int value)
    {
    	__delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    private int __delayPacketMaximum;

    public int getDelayPacketMaximum(){
    	return __delayPacketMaximum;
    }
    /**
     * Negative values become 0; the value is handed to the base class's getPacketDelay whenever a
     * packet is held back.
     */
    public void setDelayPacketMaximum(int value)
    {
    	__delayPacketMaximum = MathAssistant.max(value, 0);
    }

    private boolean _disableFEC;

    public boolean getDisableFEC()
	{
		return _disableFEC;
	}

	/**
	 * Set by the constructor, and forced to true there when the remote formats lack RED or ULP
	 * FEC.
	 */
	private void setDisableFEC(boolean value)
	{
		_disableFEC = value;
	}

	private int __dropPacketProbability = 0;

    public int getDropPacketProbability(){
    	return __dropPacketProbability;
    }
    /**
     * Clamped to 0..100; zero lets sendPacket skip the base class's drop check.
     */
    public void setDropPacketProbability(int value)
    {
    	__dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    private boolean _fecActive;

    public boolean getFecActive()
	{
		return _fecActive;
	}

	/**
	 * Only set to true, by possiblyEnableFEC; nothing in this class turns FEC back off once it is
	 * active.
	 */
	private void setFecActive(boolean value)
	{
		_fecActive = value;
	}

	private StreamFormat _format;

	public StreamFormat getFormat()
	{
		return _format;
	}

	private void setFormat(StreamFormat value)
	{
		_format = value;
	}

	private StreamFormat[] _formats;

	public StreamFormat[] getFormats()
	{
		return _formats;
	}

	private void setFormats(StreamFormat[] value)
	{
		_formats = value;
	}

	private Link _link;

	public Link getLink()
	{
		return _link;
	}

	private void setLink(Link value)
	{
		_link = value;
	}

	/**
	 * Loss threshold in whole percent, compared against a report block's loss fraction multiplied
	 * by 100.
	 */
	private int __percentLossToTriggerFEC = 5;

	public int getPercentLossToTriggerFEC()
	{
		return __percentLossToTriggerFEC;
	}

	public void setPercentLossToTriggerFEC(int value)
	{
		__percentLossToTriggerFEC = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	private VideoRegistration _registration;

	public VideoRegistration getRegistration()
	{
		return _registration;
	}

	private void setRegistration(VideoRegistration value)
	{
		_registration = value;
	}

	private VideoStream _stream;

	public VideoStream getStream()
	{
		return _stream;
	}

	private void setStream(VideoStream value)
	{
		_stream = value;
	}

	/**
	 * Codec in packetizer mode; it stays null if creation failed, and render then sends nothing.
	 */
	private VideoCodec _packetizer;
	/**
	 * RED and ULP FEC payload types found among the remote formats; -1 means not found.
	 */
	private int _redPayloadType = -1;

	private int _fecPayloadType = -1;

	private StreamFormat _redFormat = null;
	private int _numberFirstPartition = 0;

	/**
	 * Packets held back by the delay simulation, each with its release time in ticks; only
	 * sendPacket reads or changes this list.
	 */
	private ArrayList<RemoteRenderDelayedPacket> _delayedPackets;

	/**
	 * Next outgoing RTP sequence number, shared by media and FEC packets so both draw from one
	 * 16-bit space.
	 */
	private int _sendSequenceNumber;
	private FecProducer _fecProducer;
	private FecProtectionParameters _deltaFecParameters;
	private FecProtectionParameters _keyFecParameters;

	/**
	 * RTCP packets collected for the caller; every access to this list holds _rtcpPacketsLock.
	 */
	private ArrayList<RTCPPacket> _rtcpPackets;
	private Object _rtcpPacketsLock;

	/**
	 * Copies the queued packets out and clears the list in one locked step, so each packet is
	 * returned once; an empty queue yields an empty array.
	 */
	public RTCPPacket[] dequeueRtcpPackets()
	{
		RTCPPacket[] rtcpPackets;
		synchronized (_rtcpPacketsLock)
		{
			rtcpPackets = _rtcpPackets.toArray(new RTCPPacket[]{});
			_rtcpPackets.clear();
		}
		return rtcpPackets;
	}

	/**
	 * A failure to destroy the packetizer is logged and not rethrown, so teardown continues.
	 */
	public void destroy()
	{
		if (_packetizer != null)
		{
			Log.infoFormat("Destroying video packetizer: {0}", new String[] { _packetizer.getKey() });
			try
			{
				_packetizer.destroyInternal();
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not destroy video packetizer: {0}", _packetizer.getKey()), ex);
			}
		}
	}

	/**
	 * Reports are checked for loss before they are queued, and that check runs outside the lock.
	 */
	public void enqueueRtcpPackets(RTCPPacket[] rtcpPackets)
	{
		possiblyEnableFEC(rtcpPackets);
		synchronized (_rtcpPacketsLock)
		{
			ArrayListExtensions.addRange(_rtcpPackets, rtcpPackets);
		}
	}
	
	public void initialize(VideoRenderInitializeArgs renderArgs){
	}

	/**
	 * Returns the current number, then advances it and wraps to 0 after 65535 to stay in the
	 * 16-bit RTP range; e.g. 65535 is returned and the next call returns 0.
	 */
	private int incrementSequenceNumber()
	{
		int sequenceNumber = _sendSequenceNumber;
		_sendSequenceNumber++;
		if (_sendSequenceNumber == 65536)
		{
			_sendSequenceNumber = 0;
		}
		return sequenceNumber;
	}
	/**
	 * With the default of 2, the first two RTCP report packets are only counted, and the third is
	 * the first one whose loss is examined.
	 */
	private int _minimumReportsBeforeFEC = 2;
	private long _reportsReceived = 0;

	private void possiblyEnableFEC(RTCPPacket[] rtcpPackets)
	{
		if (!getDisableFEC())
		{
			for (RTCPPacket rtcpPacket : rtcpPackets)
			{
				if (rtcpPacket instanceof RTCPReportPacket)
				{
					_reportsReceived++;

					if (_reportsReceived > _minimumReportsBeforeFEC)
					{
						RTCPReportPacket reportPacket = (RTCPReportPacket)rtcpPacket;
						for (RTCPReportBlock reportBlock : reportPacket.getReportBlocks())
						{
							// Loss is treated as a fraction: 0.05 times 100 gives 5.0, which meets
							// the default threshold of 5 and activates FEC.
							if ((!getFecActive()) && (reportBlock.getPercentLost() * 100.0) >= getPercentLossToTriggerFEC())
							{
								Log.infoFormat("Activating FEC for video stream to remote peer '{0}'.", new String[] { getLink().getPeerId() });
								setFecActive(true);
							}
						}
					}
				}
			}
		}
	}

	public RemoteVideoRenderProvider(Conference conference, Link link, VideoStream stream, StreamFormat format, StreamFormat[] formats, VideoRegistration registration, boolean disableFEC) throws Exception
	{
		_delayedPackets = new ArrayList<RemoteRenderDelayedPacket>();

		_rtcpPackets = new ArrayList<RTCPPacket>();
		_rtcpPacketsLock = new Object();

		setConference(conference);
		setLink(link);
		setStream(stream);
		setFormat(format);
		setFormats(formats);
		setRegistration(registration);
		setDisableFEC(disableFEC);

		// random initial sequence number in the range 512..65535
		_sendSequenceNumber = LockedRandomizer.next(64512) + 512;

		Log.infoFormat("Creating video packetizer: {0}", new String[] { registration.getKey() });
		// A failed codec creation is logged and leaves _packetizer null rather than failing
		// construction.
		try
		{
			_packetizer = registration.createCodec(fm.icelink.webrtc.CodecUsage.Packetizer, conference, link, link.getPeerId(), link.getPeerState());
		}
		catch (Exception ex)
		{
			Log.error(StringExtensions.format("Could not create video packetizer: {0}", registration.getKey()), ex);
		}

		// FEC needs both RED and ULP FEC among the remote formats; names are compared in lower
		// case, and if a name appears twice the last match wins.
		if (!getDisableFEC())
		{
			for (StreamFormat formatI : formats)
			{
				if (Objects.equals(StringExtensions.toLower(formatI.getEncodingName()), StringExtensions.toLower(VideoStream.getRedEncodingName())))
				{
					// found the red format and payload type
					_redFormat = formatI;
					_redPayloadType = formatI.getPayloadType();
				}

				if (Objects.equals(StringExtensions.toLower(formatI.getEncodingName()), StringExtensions.toLower(VideoStream.getUlpFecEncodingName())))
				{
					// found the ulp fec payload type
					_fecPayloadType = formatI.getPayloadType();
				}
			}

			if (_redFormat == null || _redPayloadType == -1 || _fecPayloadType == -1)
			{
				Log.infoFormat("FEC for video stream not supported by remote peer '{0}'.", new String[] { getLink().getPeerId() });
				setDisableFEC(true);
			}
			else
			{
				// Key and delta frames get separate parameter objects, though both start out the
				// same: one FEC frame and a random mask.
				_fecProducer = new FecProducer(new FecContext());

				FecProtectionParameters deltaFecParameters = new FecProtectionParameters();
				deltaFecParameters.setMaxFecFrames(1);
				deltaFecParameters.setFecMaskType(FecMaskType.Random);
				_deltaFecParameters = deltaFecParameters;

				FecProtectionParameters keyFecParameters = new FecProtectionParameters();
				keyFecParameters.setMaxFecFrames(1);
				keyFecParameters.setFecMaskType(FecMaskType.Random);
				_keyFecParameters = keyFecParameters;
			}
		}
	}

	public void render(VideoBuffer frame)
	{
		try
		{
			if (!super.getIsMuted())
			{
				// With encoding in use, the frame must already be encoded for this registration's
				// key, or getEncodedData returns null and the frame is skipped.
				byte[] buffer = getBypassEncode() ? frame.getPlane().getData() : frame.getEncodedData(getRegistration().getKey());
				if (buffer == null)
				{
					return;
				}

				if (_packetizer != null)
				{
					RTPPacket[] packets = _packetizer.packetize(buffer);
					if (packets != null)
					{
						// FEC state is read once per frame, so every packet of a frame takes the
						// same path even if a report activates FEC partway through.
						boolean fecActive = getFecActive();
						if (fecActive)
						{
							// Only VP8 tells key frames apart, by inspecting the encoded bytes;
							// other codecs always use the delta parameters.
							if (Objects.equals(StringExtensions.toLower(getRegistration().getEncodingName()), "vp8"))
							{
								if (Vp8Padep.isKeyFrame(buffer))
								{
									_fecProducer.setFecParameters(_keyFecParameters, _numberFirstPartition);
								}
								else
								{
									_fecProducer.setFecParameters(_deltaFecParameters, _numberFirstPartition);
								}
							}
							else
							{
								_fecProducer.setFecParameters(_deltaFecParameters, _numberFirstPartition);
							}
						}
						_numberFirstPartition = 0;

						for (RTPPacket packet : packets)
						{
							// A media packet takes its sequence number before any FEC packets
							// generated from it.
							packet.setSequenceNumber(incrementSequenceNumber());

							if (fecActive)
							{
								// The media payload type is written into the packet before its
								// bytes are captured, so the RED wrapper and FEC see the media
								// type, not RED's.
								packet.setPayloadType((byte)getFormat().getPayloadType());
								byte[] rawPacket = packet.getBytes();
								// Payload length leaves out the fixed header; if getHeaderLength()
								// returned 12, a 1212-byte packet would give 1200.
								int rawPacketLength = ArrayExtensions.getLength(rawPacket) - RTPPacket.getHeaderLength();
								int rawHeaderLength = RTPPacket.getHeaderLength();

								boolean lostPacket = true;
								FecRedPacket redPacket = _fecProducer.buildRedPacket(rawPacket, rawPacketLength, rawHeaderLength, _redPayloadType);
								sendPacket(RTPPacket.parseBytes(redPacket.getData(), redPacket.getLength()), _redFormat);

								redPacket = null;
								if (lostPacket)
								{
									// If the producer rejects the packet, render returns at once
									// and the frame's remaining packets are not sent.
									if (!_fecProducer.addRtpPacketAndGenerateFec(rawPacket, rawPacketLength, rawHeaderLength))
									{
										return;
									}
								}

								// Each generated FEC packet draws its own sequence number and goes
								// out under the RED format.
								while (_fecProducer.getFecAvailable())
								{
									redPacket = _fecProducer.getFecPacket(_redPayloadType, _fecPayloadType, incrementSequenceNumber(), rawHeaderLength);
									sendPacket(RTPPacket.parseBytes(redPacket.getData(), redPacket.getLength()), _redFormat);
								}
							}
							else //normal
							{
								sendPacket(packet, getFormat());
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure is logged and swallowed, so one bad frame does not reach the caller.
			Log.error("Could not render remote video frame.", ex);
		}
	}

	/**
	 * Held packets are flushed only from here, so they go out only when a later packet passes the
	 * drop check.
	 */
	private void sendPacket(RTPPacket packet, StreamFormat format) throws Exception
	{
		if (getDropPacketProbability() == 0 || !super.shouldDropPacket(getDropPacketProbability()))
		{
			long now = DateExtensions.getTicks(DateExtensions.getUtcNow());

			if (getDelayPacketProbability() == 0 || !super.shouldDelayPacket(getDelayPacketProbability()))
			{
				getLink().sendRTP(getStream(), format, packet);
			}
			else
			{
				// The base class's delay is scaled by 10000 before being added to the tick
				// timestamp now.
				_delayedPackets.add(new RemoteRenderDelayedPacket(packet, format, now + (super.getPacketDelay(getDelayPacketMaximum()) * 10000)));
			}

			for (int i = 0; i < ArrayListExtensions.getCount(_delayedPackets); i++)
			{
				RemoteRenderDelayedPacket delayedPacket = _delayedPackets.get(i);
				if (delayedPacket.isReady(now))
				{
					// Decrementing i after the removal keeps the loop on the element that shifted
					// into this slot.
					ArrayListExtensions.removeAt(_delayedPackets, i);
					i--;
					getLink().sendRTP(getStream(), delayedPacket.getFormat(), delayedPacket.getPacket());
				}
			}
		}
	}
}
