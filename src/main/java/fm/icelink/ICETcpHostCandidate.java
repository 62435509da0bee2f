/*
 * Represents a TCP host ICE candidate built on a real TcpSocket or, when that is null, on a
 * VirtualTcpSocket, whose local address and port become the candidate's own. The socket
 * constructor attaches an ICETcpMessageBroker over those sockets and wires its five callbacks to
 * private process methods. Outbound send requests, responses and data go to the handlers held by
 * the superclass. Inbound STUN requests and data go out through raiseRequest and raiseData, which
 * credit them to the relayed candidate when the broker flags them as relayed. setLocalPreference
 * keeps the broker's preference and this candidate's priority in step.
 */
package fm.icelink;

import fm.Action3;
import fm.SingleAction;
import fm.TcpSocket;

class ICETcpHostCandidate extends ICETcpCandidate
{
	public long getAdapterSpeed()
	{
		return _adapterSpeed;
	}

	public int getLocalPreference()
	{
		return __localPreference;
	}
	
	StreamProtocol getProtocol()
	{
		return _protocol;
	}
	
	public ICETcpRelayedCandidate getRelayedCandidate()
	{
		return _relayedCandidate;
	}
	
	@Override
	public TransportAddress getServerAddress()
	{
		// Always null for this candidate type, whichever constructor built it.
		return null;
	}

	public TcpSocket getSocket()
	{
		return _socket;
	}

	public VirtualTcpSocket getVirtualSocket()
	{
		return _virtualSocket;
	}
	
	public ICETcpHostCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
		
		// The candidate is passed as its own base, so base-derived values come from this same
		// address and port.
		super.updateFromBaseCandidate(this);
	}
	
	/**
	 * Type preference shared by every instance; setLocalPreference combines it with the local
	 * preference to compute the priority.
	 */
	private static byte _typePreference = 126;

	public ICETcpHostCandidate(TcpSocket socket, VirtualTcpSocket virtualSocket, int componentId, String sdpMediaType, int mediaStreamIndex, long adapterSpeed, StreamProtocol protocol) throws Exception
	{
		// The virtual socket supplies the address and port only when socket is null; if both are
		// null, this call throws.
		super((socket == null ? virtualSocket.getLocalIPAddress() : socket.getLocalIPAddress()), (socket == null ? virtualSocket.getLocalPort() : socket.getLocalPort()), componentId, sdpMediaType, mediaStreamIndex);
		
		// store sockets and settings.
		setProtocol(protocol);
		// The sockets and settings are stored before the broker is built from them, so the getters
		// already answer once callbacks can fire.
		setSocket(socket);
		setVirtualSocket(virtualSocket);
		setAdapterSpeed(adapterSpeed);
		
		// update from base candidate.
		super.updateFromBaseCandidate(this);
		
		// setup message broker and handle STUN/data events.
		super.setMessageBroker(new ICETcpMessageBroker(socket, virtualSocket, protocol));
		
		// Each wrapper below forwards to a private method and catches every exception, so a
		// failing handler never propagates back into the broker.
		final ICETcpHostCandidate sendRequestCandidate = this;
        super.getMessageBroker().setOnSendRequest(new SingleAction<ICESendRequestArgs>(){
            public void invoke(ICESendRequestArgs sendRequestArgs)
            {
                try
                {
                    sendRequestCandidate.processSendRequest(sendRequestArgs);
                }
                catch (Exception ex) 
                { 
                }
            }
        });
        final ICETcpHostCandidate sendResponseCandidate = this;
        super.getMessageBroker().setOnSendResponse(new SingleAction<ICESendResponseArgs>(){
            public void invoke(ICESendResponseArgs sendResponseArgs)
            {
                try
                {
                    sendResponseCandidate.processSendResponse(sendResponseArgs);
                }
                catch (Exception ex) 
                { 
                }
            }
        });
        final ICETcpHostCandidate sendDataCandidate = this;
        super.getMessageBroker().setOnSendData(new Action3<byte[], TransportAddress, TransportAddress>(){
            public void invoke(byte[] buffer, TransportAddress address, TransportAddress relay)
            {
                try
                {
                    sendDataCandidate.processSendData(buffer, address, relay);
                }
                catch (Exception ex) 
                { 
                }
            }
        });
        final ICETcpHostCandidate requestCandidate = this;
        super.getMessageBroker().setOnRequest(new Action3<STUNMessage, TransportAddress, Boolean>(){
            public void invoke(STUNMessage request, TransportAddress remoteAddress, Boolean relayed)
            {
                try
                {
                    requestCandidate.processRequest(request, remoteAddress, relayed);
                }
                catch (Exception ex) 
                { 
                }
            }
        });
        final ICETcpHostCandidate dataCandidate = this;
        super.getMessageBroker().setOnData(new Action3<byte[], TransportAddress, Boolean>(){
            public void invoke(byte[] data, TransportAddress remoteAddress, Boolean relayed)
            {
                try
                {
                	dataCandidate.processData(data, remoteAddress, relayed);
                }
                catch (Exception ex) 
                { 
                }
            }
        });
	}
	
	private int __localPreference;
    
    private long _adapterSpeed;
	
	private StreamProtocol _protocol;

	private ICETcpRelayedCandidate _relayedCandidate;

	private TcpSocket _socket;

	private VirtualTcpSocket _virtualSocket;

	/**
	 * Inbound payloads arrive here from the broker's data callback.
	 */
	private void processData(byte[] data, TransportAddress remoteAddress, boolean relayed)
	{
		raiseData(data, remoteAddress, relayed);
	}
	
	private void processRequest(STUNMessage request, TransportAddress remoteAddress, boolean relayed)
	{
		raiseRequest(request, remoteAddress, relayed);
	}

	/**
	 * Relays outbound data to the superclass handler; if that handler is unset, the call fails and
	 * the constructor's wrapper discards the exception.
	 */
	private void processSendData(byte[] buffer, TransportAddress address, TransportAddress relay)
	{
		super.getOnSendData().invoke(buffer, address, relay);
	}
	
	/**
	 * Passes the broker's outbound STUN request to the superclass handler.
	 */
	private void processSendRequest(ICESendRequestArgs sendRequestArgs)
	{
		super.getOnSendRequest().invoke(sendRequestArgs);
	}

	/**
	 * Passes the broker's outbound STUN response to the superclass handler.
	 */
	private void processSendResponse(ICESendResponseArgs sendResponseArgs)
	{
		super.getOnSendResponse().invoke(sendResponseArgs);
	}
	
	void raiseData(byte[] data, TransportAddress remoteAddress, boolean relayed)
	{
		// Relayed traffic is credited to the relayed candidate, which stays null until
		// setRelayedCandidate is called, so the handler can receive a null candidate.
		ICECandidate candidate = (relayed ? getRelayedCandidate() : this);
		super.getOnData().invoke(data, candidate, remoteAddress);
	}
	
	void raiseRequest(STUNMessage request, TransportAddress remoteAddress, boolean relayed)
	{
		// Same choice as raiseData: a relayed request is credited to the relayed candidate,
		// otherwise to this host candidate.
		ICECandidate candidate = (relayed ? getRelayedCandidate() : this);
		super.getOnSTUNMessage().invoke(request, candidate, remoteAddress);
	}
	
	public void setAdapterSpeed(long value)
	{
		_adapterSpeed = value;
	}

	public void setLocalPreference(int value) throws Exception
	{
	    __localPreference = value;
	    
	    // The broker, when one is attached, is told the new local preference before the priority
	    // is recomputed from it, so both stay in step after every call.
	    if (getMessageBroker() != null)
	    {
	        getMessageBroker().setLocalPreference(__localPreference);
	    }
	    // For example, a local preference of 65535 gives a priority computed from type preference
	    // 126 and 65535.
	    setPriority(_typePreference, __localPreference);
	}
    
	private void setProtocol(StreamProtocol value)
	{
		_protocol = value;
	}

	public void setRelayedCandidate(ICETcpRelayedCandidate value)
	{
		_relayedCandidate = value;
	}

	private void setSocket(TcpSocket value)
	{
		_socket = value;
	}

	private void setVirtualSocket(VirtualTcpSocket value)
	{
		_virtualSocket = value;
	}
}
