package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.Log;
import fm.ParseAssistant;

import java.util.ArrayList;

/** 
 * A conference of streams, holding the configuration shared by its Streams.
 */
public abstract class BaseConference extends Dynamic 
{
	/**
	 * Shared configuration for every Stream in the conference; copyFrom copies all of it except
	 * the ID, streams, server addresses and relay credentials.
	 */
	private boolean _suppressPrivateCandidates;
	private boolean _suppressPublicCandidates;
	private boolean _suppressRelayCandidates;
	private boolean _disableAutomaticReports;
	private String _id;
	private int __rtpPortMin = 1024;
	private int __rtpPortMax = 65534;
	private int __sctpPortMin = 1024;
	private int __sctpPortMax = 65534;
	private CandidateMode __candidateMode = CandidateMode.Late;
	private int __earlyCandidatesTimeout;
	private Stream[] __streams;
	private Certificate _dtlsCertificate;
	private String[] _serverAddresses;
	private String[] _relayRealms;
	private String[] _relayUsernames;
	private String[] _relayPasswords;
	private VirtualAdapter[] _virtualAdapters;
	
	/**
	 * Constructs a new Conference.
	 */
	protected BaseConference()
	{
		// The port maxima and candidate mode repeat the field initialisers; the early candidates
		// timeout is set only here, to 500 ms.
		__rtpPortMax = 65534;
		__sctpPortMax = 65534;
		__candidateMode = CandidateMode.Late;
		__earlyCandidatesTimeout = 500;
	}
	/**
	 * Order matters: each port setter validates its own value on its own, so copying works only
	 * for values that already passed validation on the source.
	 */
	void copyFrom(BaseConference baseLink) throws Exception 
	{
		this.setSuppressPrivateCandidates(baseLink.getSuppressPrivateCandidates());
		this.setSuppressPublicCandidates(baseLink.getSuppressPublicCandidates());
		this.setSuppressRelayCandidates(baseLink.getSuppressRelayCandidates());
		this.setDisableAutomaticReports(baseLink.getDisableAutomaticReports());
		this.setDtlsCertificate(baseLink.getDtlsCertificate());
		// Min is copied before max, but neither setter compares the two, so min can end up greater
		// than max.
		this.setRtpPortMin(baseLink.getRtpPortMin());
		this.setRtpPortMax(baseLink.getRtpPortMax());
		this.setSctpPortMin(baseLink.getSctpPortMin());
		this.setSctpPortMax(baseLink.getSctpPortMax());
		this.setCandidateMode(baseLink.getCandidateMode());
		this.setEarlyCandidatesTimeout(baseLink.getEarlyCandidatesTimeout());
		this.setVirtualAdapters(baseLink.getVirtualAdapters());
	}
	
	/**
	 * Gets the mode in which candidates will be gathered.
	 * @return The mode in which candidates will be gathered.
	 */
	public CandidateMode getCandidateMode()
	{
		return __candidateMode;
	}
	
	/**
	 * Gets a flag which determines whether this Conference can receive media.
	 * @return A flag which determines whether this Conference can receive media.
	 */
	public boolean getCanReceive()
	{
		// True if at least one stream is SendReceive or ReceiveOnly. Throws if setStreams was
		// never called, because getStreams is then null.
		boolean flag = false;
		for (Stream stream : this.getStreams()) 
		{
			Direction direction = stream.getDirection();
			Direction direction2 = stream.getDirection();
			flag = ((flag || (direction == null ? direction == Direction.SendReceive : direction.equals(Direction.SendReceive))) || (direction2 == null ? direction2 == Direction.ReceiveOnly : direction2.equals(Direction.ReceiveOnly)));
		}
		return flag;
	}
	
	/**
	 * Gets a flag which determines whether this Conference can send media.
	 * @return A flag which determines whether this Conference can send media.
	 */
	public boolean getCanSend()
	{
		// True if at least one stream is SendReceive or SendOnly; like getCanReceive it needs
		// setStreams to have run first.
		boolean flag = false;
		for (Stream stream : this.getStreams()) 
		{
			Direction direction = stream.getDirection();
			Direction direction2 = stream.getDirection();
			flag = ((flag || (direction == null ? direction == Direction.SendReceive : direction.equals(Direction.SendReceive))) || (direction2 == null ? direction2 == Direction.SendOnly : direction2.equals(Direction.SendOnly)));
		}
		return flag;
	}
	
	/**
	 * When true, the Link will not automatically report candidates to the signalling
	 * server.
	 * @return When true, the Link will not automatically report candidates to the
	 * signalling server.
	 */
	public boolean getDisableAutomaticReports()
	{
		return _disableAutomaticReports;
	}
	
	/**
	 * Gets the DTLS certificate used to secure RTP, RTCP and SCTP traffic.
	 * @return The DTLS certificate used to secure RTP, RTCP and SCTP traffic.
	 */
	public Certificate getDtlsCertificate()
	{
		return _dtlsCertificate;
	}
	
	/**
	 * Gets the timeout in milliseconds before early candidate gathering races are
	 * aborted when in early candidate gathering mode. Default value is 500ms.
	 * @return The timeout in milliseconds before early candidate gathering races are
	 * aborted when in early candidate gathering mode.
	 */
	public int getEarlyCandidatesTimeout()
	{
		return __earlyCandidatesTimeout;
	}
	
	/**
	 * Gets the conference ID.
	 * @return The conference ID.
	 */
	public String getId()
	{
		return _id;
	}
	
	/**
	 * Gets the password provided when relaying traffic.
	 * @return The password provided when relaying traffic.
	 */
	public String getRelayPassword()
	{
		// The single-value relay getters return the first array entry, or null when the array is
		// null or empty.
		String[] relayPasswords = this.getRelayPasswords();
		if (relayPasswords != null && ArrayExtensions.getLength(relayPasswords) > 0)
		{
			return relayPasswords[0];
		}
		
		return null;
	}
	
	/**
	 * Gets the passwords provided when relaying traffic.
	 * @return The passwords provided when relaying traffic.
	 */
	public String[] getRelayPasswords()
	{
		return _relayPasswords;
	}
	
	/**
	 * Gets the realm provided when relaying traffic.
	 * @return The realm provided when relaying traffic.
	 */
	public String getRelayRealm()
	{
		String[] relayRealms = this.getRelayRealms();
		if (relayRealms != null && ArrayExtensions.getLength(relayRealms) > 0)
		{
			return relayRealms[0];
		}
		
		return null;
	}
	
	/**
	 * Gets the realms provided when relaying traffic.
	 * @return The realms provided when relaying traffic.
	 */
	public String[] getRelayRealms()
	{
		return _relayRealms;
	}
	
	/**
	 * Gets the username provided when relaying traffic.
	 * @return The username provided when relaying traffic.
	 */
	public String getRelayUsername()
	{
		String[] relayUsernames = this.getRelayUsernames();
		if (relayUsernames != null && ArrayExtensions.getLength(relayUsernames) > 0)
		{
			return relayUsernames[0];
		}
		
		return null;
	}
	
	/**
	 * Gets the usernames provided when relaying traffic.
	 * @return The usernames provided when relaying traffic.
	 */
	public String[] getRelayUsernames()
	{
		return _relayUsernames;
	}
	
	/**
	 * Default setting for the max RTP port being used to open sockets.
	 * @return The rtp port max.
	 */
	public int getRtpPortMax()
	{
		return __rtpPortMax;
	}
	
	/**
	 * Default setting for the min RTP port being used to open sockets.
	 * @return The rtp port min.
	 */
	public int getRtpPortMin()
	{
		return __rtpPortMin;
	}
	
	/**
	 * Default setting for the max SCTP port being used to open sockets.
	 * @return The sctp port max.
	 */
	public int getSctpPortMax()
	{
		return __sctpPortMax;
	}
	
	/**
	 * Default setting for the min SCTP port being used to open sockets.
	 * @return The sctp port min.
	 */
	public int getSctpPortMin()
	{
		return __sctpPortMin;
	}
	
	/**
	 * Gets the address (IP and port) of the STUN or TURN server.
	 * @return The address (IP and port) of the STUN or TURN server.
	 */
	public String getServerAddress()
	{
		String[] serverAddresses = this.getServerAddresses();
		if (serverAddresses != null && ArrayExtensions.getLength(serverAddresses) > 0)
		{
			return serverAddresses[0];
		}
		
		return null;
	}
	
	/**
	 * Gets the addresses (IP and port) of the STUN or TURN servers.
	 * @return The addresses (IP and port) of the STUN or TURN servers.
	 */
	public String[] getServerAddresses()
	{
		return _serverAddresses;
	}
	
	/**
	 * Gets the address of the STUN or TURN server.
	 * @return The address of the STUN or TURN server.
	 */
	public String getServerIPAddress()
	{
		return this.getServerAddress();
	}
	
	/**
	 * Gets the port of the STUN or TURN server.
	 * @return The port of the STUN or TURN server.
	 */
	public int getServerPort()
	{
		String serverAddress = this.getServerAddress();
		if (serverAddress != null)
		{
			String host = null;
			int port = 0;
			Holder<String> hostHolder = new Holder<String>(host);
			IntegerHolder portHolder = new IntegerHolder(port);
			boolean parsed = BaseConference.parseAddress(serverAddress, hostHolder, portHolder);
			host = hostHolder.getValue();
			port = portHolder.getValue();
			if (parsed)
			{
				return port;
			}
		}
		
		return 3478;
	}
	
	/**
	 * Gets the Streams localized in this Conference.
	 * @return The Streams localized in this Conference.
	 */
	public Stream[] getStreams()
	{
		return __streams;
	}
	
	/**
	 * When true, the Link will not report local IP addresses as candidates to the signalling
	 * server.
	 * @return When true, the Link will not report local IP addresses as candidates
	 * to the signalling server.
	 */
	public boolean getSuppressPrivateCandidates()
	{
		return _suppressPrivateCandidates;
	}
	
	/**
	 * When true, the Link will not report public IP addresses as candidates to the signalling
	 * server.
	 * @return When true, the Link will not report public IP addresses as candidates
	 * to the signalling server.
	 */
	public boolean getSuppressPublicCandidates()
	{
		return _suppressPublicCandidates;
	}
	
	/**
	 * When true, the Link will not report relay candidates to the signalling
	 * server.
	 * @return When true, the Link will not report relay candidates to the signalling
	 * server.
	 */
	public boolean getSuppressRelayCandidates()
	{
		return _suppressRelayCandidates;
	}
	
	/**
	 * Gets the virtual adapters.
	 * @return The virtual adapters.
	 */
	public VirtualAdapter[] getVirtualAdapters()
	{
		return _virtualAdapters;
	}
	
	/**
	 * Splits on ':' and puts the host in slot 0 and the port in slot 1, with the port defaulting
	 * to 3478. It returns false only for a null address, so an address without a port still
	 * parses. Extra segments after the second are ignored, so an IPv6 literal does not split the
	 * way it might seem.
	 */
	static boolean parseAddress(String address, Holder<String> host, IntegerHolder port)
	{
		host.setValue(null);
		port.setValue(3478);
		if (address == null)
		{
			return false;
		}
		
		String[] strArray = fm.StringExtensions.split(address, new char[] { ':' });
		if (ArrayExtensions.getLength(strArray) > 0)
		{
			host.setValue(strArray[0]);
		}
		boolean hasPort = ArrayExtensions.getLength(strArray) > 1;
		// A failed parse may have written into port, so 3478 is set again after it.
		boolean portParsed = hasPort && ParseAssistant.tryParseIntegerValue(strArray[1], port);
		if (hasPort && !portParsed)
		{
			port.setValue(3478);
		}
		
		return true;
	}
	
	/**
	 * Sets the mode in which candidates will be gathered.
	 * @param value The mode in which candidates will be gathered.
	 */
	public void setCandidateMode(CandidateMode value)
	{
		__candidateMode = value;
	}
	
	/**
	 * When true, the Link will not automatically report candidates to the signalling
	 * server.
	 * @param value When true, the Link will not automatically report candidates
	 * to the signalling server.
	 */
	public void setDisableAutomaticReports(boolean value)
	{
		_disableAutomaticReports = value;
	}
	
	/**
	 * Sets the DTLS certificate used to secure RTP, RTCP and SCTP traffic.
	 * @param value The DTLS certificate used to secure RTP, RTCP and SCTP traffic.
	 */
	public void setDtlsCertificate(Certificate value)
	{
		_dtlsCertificate = value;
	}
	
	/**
	 * Sets the timeout in milliseconds before early candidate gathering races are
	 * aborted when in early candidate gathering mode. Default value is 500ms.
	 * @param value The timeout in milliseconds before early candidate gathering races
	 * are aborted when in early candidate gathering mode.
	 */
	public void setEarlyCandidatesTimeout(int value)
	{
		__earlyCandidatesTimeout = value;
	}
	
	/**
	 * Sets the conference ID.
	 * @param value The conference ID.
	 */
	public void setId(String value)
	{
		_id = value;
	}
	
	/**
	 * Sets the password provided when relaying traffic.
	 * @param value The password provided when relaying traffic.
	 */
	public void setRelayPassword(String value)
	{
		if (value == null)
		{
			this.setRelayPasswords(null);
		}
		else
		{
			this.setRelayPasswords(new String[] { value });
		}
	}
	
	/**
	 * Sets the passwords provided when relaying traffic.
	 * @param value The passwords provided when relaying traffic.
	 */
	public void setRelayPasswords(String[] value)
	{
		_relayPasswords = value;
	}
	
	/**
	 * Sets the realm provided when relaying traffic.
	 * @param value The realm provided when relaying traffic.
	 */
	public void setRelayRealm(String value)
	{
		if (value == null)
		{
			this.setRelayRealms(null);
		}
		else
		{
			this.setRelayRealms(new String[] { value });
		}
	}
	
	/**
	 * Sets the realms provided when relaying traffic.
	 * @param value The realms provided when relaying traffic.
	 */
	public void setRelayRealms(String[] value)
	{
		_relayRealms = value;
	}
	
	/**
	 * Sets the username provided when relaying traffic.
	 * @param value The username provided when relaying traffic.
	 */
	public void setRelayUsername(String value)
	{
		if (value == null)
		{
			this.setRelayUsernames(null);
		}
		else
		{
			this.setRelayUsernames(new String[] { value });
		}
	}
	
	/**
	 * Sets the usernames provided when relaying traffic.
	 * @param value The usernames provided when relaying traffic.
	 */
	public void setRelayUsernames(String[] value)
	{
		_relayUsernames = value;
	}
	
	/**
	 * Default setting for the max RTP port being used to open sockets.
	 * @param value The rtp port max.
	 */
	public void setRtpPortMax(int value) throws Exception 
	{
		// RTP ports must be even, which is why the upper bound is 65534 and not 65535. A negative
		// odd number gives -1 from %, so it passes this check and fails only the range check.
		if (value % 2 == 1)
		{
			throw new Exception("RTP port numbers must be even.");
		}
		if (value >= 1024 && value <= 65534)
		{
			__rtpPortMax = value;
		}
		else
		{
			throw new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534.");
		}
	}
	
	/**
	 * Default setting for the min RTP port being used to open sockets.
	 * @param value The rtp port min.
	 */
	public void setRtpPortMin(int value) throws Exception 
	{
		if (value % 2 == 1)
		{
			throw new Exception("RTP port numbers must be even.");
		}
		if (value >= 1024 && value <= 65534)
		{
			__rtpPortMin = value;
		}
		else
		{
			throw new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534.");
		}
	}
	
	/**
	 * Default setting for the max SCTP port being used to open sockets.
	 * @param value The sctp port max.
	 */
	public void setSctpPortMax(int value) throws Exception 
	{
		// SCTP ports have no even-number rule, only the 1024 to 65534 range.
		if (value >= 1024 && value <= 65534)
		{
			__sctpPortMax = value;
		}
		else
		{
			throw new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534.");
		}
	}
	
	/**
	 * Default setting for the min SCTP port being used to open sockets.
	 * @param value The sctp port min.
	 */
	public void setSctpPortMin(int value) throws Exception 
	{
		if (value >= 1024 && value <= 65534)
		{
			__sctpPortMin = value;
		}
		else
		{
			throw new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534.");
		}
	}
	
	/**
	 * Sets the address (IP and port) of the STUN or TURN server.
	 * @param value The address (IP and port) of the STUN or TURN server.
	 */
	public void setServerAddress(String value)
	{
		if (value == null)
		{
			this.setServerAddresses(null);
		}
		else
		{
			this.setServerAddresses(new String[] { value });
		}
	}
	
	/**
	 * Sets the addresses (IP and port) of the STUN or TURN servers.
	 * @param value The addresses (IP and port) of the STUN or TURN servers.
	 */
	public void setServerAddresses(String[] value)
	{
		_serverAddresses = value;
	}
	
	/**
	 * Sets the address of the STUN or TURN server.
	 * @param value The address of the STUN or TURN server.
	 */
	public void setServerIPAddress(String value)
	{
		// A port set before, as by setServerPort, is kept unless the value names its own.
		String serverAddress = this.getServerAddress();
		if (value != null && serverAddress != null && serverAddress.indexOf(':') >= 0 && value.indexOf(':') < 0)
		{
			value = fm.StringExtensions.format("{0}:{1}", new Object[] { value, IntegerExtensions.toString(Integer.valueOf(this.getServerPort())) });
		}
		this.setServerAddress(value);
	}
	
	/**
	 * Sets the port of the STUN or TURN server.
	 * @param value The port of the STUN or TURN server.
	 */
	public void setServerPort(int value)
	{
		String host = null;
		String serverAddress = this.getServerAddress();
		if (serverAddress != null)
		{
			int port = 0;
			Holder<String> hostHolder = new Holder<String>(host);
			IntegerHolder portHolder = new IntegerHolder(port);
			boolean parsed = BaseConference.parseAddress(serverAddress, hostHolder, portHolder);
			host = hostHolder.getValue();
			port = portHolder.getValue();
			if (!parsed)
			{
                Log.error("Could not parse existing server address.");
			}
		}
		if (host == null)
		{
			host = "127.0.0.1";
		}
		// The IP address setter and getter are aliases for the full address string, so
		// setServerIPAddress with no port followed by this call appends the port.
		this.setServerAddress(fm.StringExtensions.format("{0}:{1}", new Object[] { host, IntegerExtensions.toString(Integer.valueOf(value)) }));
	}
	
	/**
	 * Sets the Streams for this Conference instance to negotiate. Audio streams
	 * are ordered first, then video streams, then all others.
	 * @param value The Streams for this Conference instance to negotiate.
	 */
	public void setStreams(Stream[] value) throws Exception 
	{
		if (value == null)
		{
			throw new Exception("Streams cannot be null.");
		}
		
		// Stable ordering: audio streams come first, then video, then everything else, each group
		// in its input order. Every stream appears exactly once. A null element throws a
		// NullPointerException.
		ArrayList<Stream> streamList = new ArrayList<Stream>();
		StreamType[] streamTypes = new StreamType[] { StreamType.Audio, StreamType.Video };
		for (StreamType streamType : streamTypes)
		{
			for (Stream stream : value)
			{
				{
					StreamType type = stream.getType();
					if (type == null ? type == streamType : type.equals(streamType))
					{
						streamList.add(stream);
					}
				}
			}
		}
		
		for (Stream stream : value)
		{
			StreamType streamType = stream.getType();
			StreamType otherStreamType = stream.getType();
			if ((streamType == null ? streamType != StreamType.Audio : !streamType.equals(StreamType.Audio)) && (otherStreamType == null ? otherStreamType != StreamType.Video : !otherStreamType.equals(StreamType.Video)))
			{
				streamList.add(stream);
			}
		}
		// Stores a new array, so changes the caller makes to the input array later do not affect
		// __streams.
		__streams = streamList.toArray(new Stream[0]);
	}
	
	/**
	 * When true, the Link will not report local IP addresses as candidates to the signalling
	 * server.
	 * @param value When true, the Link will not report local IP addresses as candidates
	 * to the signalling server.
	 */
	public void setSuppressPrivateCandidates(boolean value)
	{
		_suppressPrivateCandidates = value;
	}
	
	/**
	 * When true, the Link will not report public IP addresses as candidates to the signalling
	 * server.
	 * @param value When true, the Link will not report public IP addresses as candidates
	 * to the signalling server.
	 */
	public void setSuppressPublicCandidates(boolean value)
	{
		_suppressPublicCandidates = value;
	}
	
	/**
	 * When true, the Link will not report relay candidates to the signalling
	 * server.
	 * @param value When true, the Link will not report relay candidates to the signalling
	 * server.
	 */
	public void setSuppressRelayCandidates(boolean value)
	{
		_suppressRelayCandidates = value;
	}
	
	/**
	 * Sets the virtual adapters.
	 * @param value The virtual adapters.
	 */
	public void setVirtualAdapters(VirtualAdapter[] value)
	{
		_virtualAdapters = value;
	}
}
