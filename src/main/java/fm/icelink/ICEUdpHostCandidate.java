/*
 * Represents a local UDP host candidate bound to a real UdpSocket or, when that is null, to a
 * VirtualUdpSocket. The constructor creates an ICEUdpMessageBroker over those sockets and wires
 * its events back to this object. Outbound send-request, send-response and send-data events go to
 * the matching callbacks held by the base class. Inbound requests and data are raised together
 * with the candidate they arrived on. Reflexive and relayed candidates derived from this host link
 * back to it through the setters, and setLocalPreference updates both the broker and this
 * candidate's priority.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.UdpSocket;

class ICEUdpHostCandidate extends ICEUdpCandidate
{
	/**
	 * Type preference combined with the local preference in setPriority; the peer-reflexive
	 * candidate uses 110, so a host ranks above it for the same local preference.
	 */
	private static byte _typePreference = 126;

	private long _adapterSpeed;

	private ICEUdpPeerReflexiveCandidate _peerReflexiveCandidate;

	private StreamProtocol _protocol;

	private ICEUdpRelayedCandidate _relayedCandidate;

	private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;

	private UdpSocket _socket;

	private VirtualUdpSocket _virtualSocket;

	private String _mask;

	public long getAdapterSpeed()
	{
		return _adapterSpeed;
	}

	/**
	 * Zero until setLocalPreference runs. Derived candidates read it once, in their constructors.
	 */
	private int __localPreference;

	public int getLocalPreference()
	{
		return __localPreference;
	}

	public String getMask()
	{
		return _mask;
	}

	public ICEUdpPeerReflexiveCandidate getPeerReflexiveCandidate()
	{
		return _peerReflexiveCandidate;
	}

	StreamProtocol getProtocol()
	{
		return _protocol;
	}

	public ICEUdpRelayedCandidate getRelayedCandidate()
	{
		return _relayedCandidate;
	}

	/**
	 * A host candidate has no server, so this is always null.
	 */
	public TransportAddress getServerAddress()
	{
		return null;
	}

	public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate()
	{
		return _serverReflexiveCandidate;
	}

	public UdpSocket getSocket()
	{
		return _socket;
	}

	public VirtualUdpSocket getVirtualSocket()
	{
		return _virtualSocket;
	}

	public ICEUdpHostCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);

		super.updateFromBaseCandidate(this);
	}

	public ICEUdpHostCandidate(UdpSocket socket, VirtualUdpSocket virtualSocket, int componentId, String sdpMediaType, int mediaStreamIndex, long adapterSpeed, String mask, StreamProtocol protocol) throws Exception
	{
		// The address and port come from the socket, or from the virtual socket when the socket is
		// null.
		super((socket == null) ? virtualSocket.getLocalIPAddress() : socket.getLocalIPAddress(), (socket == null) ? virtualSocket.getLocalPort() : socket.getLocalPort(), componentId, sdpMediaType, mediaStreamIndex);

		this.setProtocol(protocol);
		this.setSocket(socket);
		this.setVirtualSocket(virtualSocket);
		this.setAdapterSpeed(adapterSpeed);
		this.setMask(mask);
		super.updateFromBaseCandidate(this);
		// The broker has to be set before the handlers below are attached, because each one is
		// registered through getMessageBroker().
		super.setMessageBroker(new ICEUdpMessageBroker(socket, virtualSocket, protocol));

		final ICEUdpHostCandidate sendRequestHost = this;
		// Each wrapper catches any exception from forwarding, so none reaches the broker.
		super.getMessageBroker().setOnSendRequest(new SingleAction<ICESendRequestArgs>()
		{
			public void invoke(ICESendRequestArgs sendRequestArgs)
			{
				try
				{
					sendRequestHost.processSendRequest(sendRequestArgs);
				}
				catch (Exception ex)
				{
				}
			}
		});
		final ICEUdpHostCandidate sendResponseHost = this;
		super.getMessageBroker().setOnSendResponse(new SingleAction<ICESendResponseArgs>()
		{
			public void invoke(ICESendResponseArgs sendResponseArgs)
			{
				try
				{
					sendResponseHost.processSendResponse(sendResponseArgs);
				}
				catch (Exception ex)
				{
				}
			}
		});
		final ICEUdpHostCandidate sendDataHost = this;
		super.getMessageBroker().setOnSendData(new Action3<byte[], TransportAddress, TransportAddress>()
		{
			public void invoke(byte[] buffer, TransportAddress address, TransportAddress relay)
			{
				try
				{
					sendDataHost.processSendData(buffer, address, relay);
				}
				catch (Exception ex)
				{
				}
			}
		});
		final ICEUdpHostCandidate requestHost = this;
		super.getMessageBroker().setOnRequest(new Action4<STUNMessage, TransportAddress, Boolean, Integer>()
		{
			public void invoke(STUNMessage request, TransportAddress remoteAddress, Boolean relayed, Integer discardedPacketCount)
			{
				try
				{
					requestHost.processRequest(request, remoteAddress, relayed, discardedPacketCount);
				}
				catch (Exception ex)
				{
				}
			}
		});
		final ICEUdpHostCandidate dataHost = this;
		super.getMessageBroker().setOnData(new Action4<byte[], TransportAddress, Boolean, Integer>()
		{
			public void invoke(byte[] data, TransportAddress remoteAddress, Boolean relayed, Integer discardedPacketCount)
			{
				try
				{
					dataHost.processData(data, remoteAddress, relayed, discardedPacketCount);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	private void processData(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
	{
		this.raiseData(data, remoteAddress, relayed, discardedPacketCount);
	}

	private void processRequest(STUNMessage request, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
	{
		this.raiseRequest(request, remoteAddress, relayed, discardedPacketCount);
	}

	/**
	 * These three methods pass outbound traffic from the broker straight to the base class's
	 * matching callbacks, unchanged.
	 */
	private void processSendData(byte[] buffer, TransportAddress address, TransportAddress relay)
	{
		super.getOnSendData().invoke(buffer, address, relay);
	}

	private void processSendRequest(ICESendRequestArgs sendRequestArgs)
	{
		super.getOnSendRequest().invoke(sendRequestArgs);
	}

	private void processSendResponse(ICESendResponseArgs sendResponseArgs)
	{
		super.getOnSendResponse().invoke(sendResponseArgs);
	}

	/**
	 * Attributes data to the relayed candidate when the broker flags it as relayed, and to this
	 * host otherwise. The relayed candidate is whatever setRelayedCandidate last stored, or null
	 * if it was never set. Discards are logged at debug level here, but at warn level for
	 * requests.
	 */
	void raiseData(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
	{
		if (discardedPacketCount > 0)
		{
		    if (Log.getIsDebugEnabled())
		    {
				Log.debugFormat("{0} packets discarded while receiving data for {1} stream.", new String[] { IntegerExtensions.toString(discardedPacketCount), super.getSdpMediaType() });
		    }
		}

		ICECandidate candidate = (relayed) ? this.getRelayedCandidate() : this;
		super.getOnData().invoke(data, candidate, remoteAddress);
	}

	void raiseRequest(STUNMessage request, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
	{
		if (discardedPacketCount > 0)
		{
		    if (Log.getIsWarnEnabled())
            {
				Log.warnFormat("{0} packets discarded while receiving peer check for {1} stream.", new String[] { IntegerExtensions.toString(discardedPacketCount), super.getSdpMediaType() });
		    }
		}

		ICECandidate candidate = (relayed) ? this.getRelayedCandidate() : this;
		super.getOnSTUNMessage().invoke(request, candidate, remoteAddress);
	}

	public void setAdapterSpeed(long value) 
	{
		_adapterSpeed = value;
	}

	/**
	 * Stores the value, passes it to the broker, and recomputes this candidate's priority with
	 * type preference 126. Candidates already built from this host keep the priority they computed
	 * earlier.
	 */
	public void setLocalPreference(int value) throws Exception
	{
		__localPreference = value;

		super.getMessageBroker().setLocalPreference(value);

		super.setPriority(_typePreference, __localPreference);
	}

	public void setMask(String value) 
	{
		_mask = value;
	}

	/**
	 * Set by the ICEUdpPeerReflexiveCandidate constructor when this host is its base.
	 */
	public void setPeerReflexiveCandidate(ICEUdpPeerReflexiveCandidate value)
	{
		_peerReflexiveCandidate = value;
	}

	private void setProtocol(StreamProtocol value)
	{
		_protocol = value;
	}

	public void setRelayedCandidate(ICEUdpRelayedCandidate value) 
	{
		_relayedCandidate = value;
	}

	public void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value)
	{
		_serverReflexiveCandidate = value;
	}

	private void setSocket(UdpSocket value)
	{
		_socket = value;
	}

	private void setVirtualSocket(VirtualUdpSocket value)
	{
		_virtualSocket = value;
	}
}
