/*
 * Serves one TCP link accepted by a TURN server. It reads STUN messages off the stream and answers
 * them over the same link, which is either a TcpSocket or, when that is null, a VirtualTcpSocket.
 * The constructor wires the receive callbacks, and startListening begins a loop in which each
 * completed receive asks for the next until the socket closes. A connection starts as Unknown and
 * becomes Control on an allocate request or ClientData on a connection-bind request; that type
 * decides which requests process accepts and whether processBuffer parses STUN or passes raw bytes
 * on. A connect request on a control connection draws a random connection id, opens an outbound
 * TCP link through the allocation, and starts a 30 second timer within which a data connection
 * must bind to that id through updateWithClientDataConnection.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.Crypto;
import fm.ByteCollection;
import fm.Dynamic;
import fm.Holder;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;
import fm.TcpConnectArgs;
import fm.TcpConnectFailureArgs;
import fm.TcpConnectSuccessArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSocket;
import fm.TimeoutTimer;

/** 
 * Represents a Turn Tcp connection.
 */
class TURNTcpConnection extends Dynamic
{
	/**
	 * (Internal) Do receive.
	 */
	private void doReceive()
	{
		// Guards the receive call so a closed socket is never asked for more data; both
		// startListening and receiveComplete go through here.
		if (!getIsClosed())
		{
			receive();
		}
	}
	
	/**
	 * Set only when an allocate request on this connection yields a TURNTcpAllocation;
	 * processConnectRequest rejects connect requests while it is null.
	 */
	private TURNTcpAllocation _allocation;
	
	private TransportAddress _clientAddress;
	
	/**
	 * Get the address of the client associated with this connection.
	 * @return
	 */
	public TransportAddress getClientAddress() {
		return _clientAddress;
	}
	private void setClientAddress(TransportAddress value) {
		_clientAddress = value;
	}
	
	/**
	 * On a ClientData connection this receives every raw buffer read; the control connection
	 * installs it during a successful bind. The field below holds, on the control connection, the
	 * data connection that bound to it.
	 */
	private SingleAction<byte[]> _clientDataCallback;
	private TURNTcpConnection _clientDataConnection;
	
	/**
	 * -1 means no pending or bound peer connection; the constructor, a failed connect and a bind
	 * timeout all put it back to -1.
	 */
	private long _connectionId;
	
	/**
	 * Get the peer connection identifier a TURN client uses to identify its data connection.
	 * @return
	 */
	public long getConnectionId() {
		return _connectionId;
	}
	private void setConnectionId(long value) {
		_connectionId = value;
	}
	
	/**
	 * A value that indicates whether the connection is closed.
	 * @return
	 */
	public boolean getIsClosed() {
		// Checks whichever socket is present; with both sockets null this reports false.
		return (getSocket() != null && getSocket().getIsClosed() || getVirtualSocket() != null && getVirtualSocket().getIsClosed());
	}
	
	/**
	 * Set once by startListening so that a second call cannot start a parallel receive loop on the
	 * same socket.
	 */
	private boolean _listening = false;
	private Object _listeningLock = new Object();
	
	private TransportAddress _peerAddress;
	
	/**
	 * Get the address of the peer associated with this connection.
	 * @return
	 */
	public TransportAddress getPeerAddress() {
		return _peerAddress;
	}
	private void setPeerAddress(TransportAddress value) {
		_peerAddress = value;
	}
	
	/**
	 * Holds received bytes on Unknown and Control connections until they form whole STUN messages.
	 */
	private ByteCollection _receiveBuffer;
	private SingleAction<TcpReceiveCompleteArgs> _receiveCompleteEvent;
	/**
	 * Created in onConnectSuccess and cleared when it elapses, so it is non-null only while a peer
	 * connection waits for its bind.
	 */
	private TimeoutTimer _receiveConnectionBindTimer;
	private SingleAction<TcpReceiveFailureArgs> _receiveFailureEvent;
	private SingleAction<TcpReceiveSuccessArgs> _receiveSuccessEvent;
	/**
	 * Built lazily on the first receive and reused for every later one, so the three handlers are
	 * attached only once.
	 */
	private TcpReceiveArgs _tcpReceiveArgs = null;
	
	private Server _server;
	
	/**
	 * Get the TURN server.
	 * 
	 * @return
	 */
	public Server getServer() {
		return _server;
	}
	private void setServer(Server value) {
		_server = value;
	}
	
	private TransportAddress _serverAddress;
	
	/**
	 * Get the address of the server associated with this connection.
	 * @return
	 */
	public TransportAddress getServerAddress() {
		return _serverAddress;
	}
	private void setServerAddress(TransportAddress value) {
		_serverAddress = value;
	}
	
	private TcpSocket _socket;
	
	/**
	 * Get the TCP client socket.
	 * @return
	 */
	public TcpSocket getSocket() {
		return _socket;
	}
	private void setSocket(TcpSocket value) {
		_socket = value;
	}
	
	private TURNTcpConnectionType _type;
	
	/**
	 * Get the type of connection.
	 * @return
	 */
	public TURNTcpConnectionType getType() {
		return _type;
	}
	private void setType(TURNTcpConnectionType value) {
		_type = value;
	}
	
	private VirtualTcpSocket _virtualSocket;
	
	/**
	 * Get the virtual TCP client socket.
	 * @return
	 */
	public VirtualTcpSocket getVirtualSocket() {
		return _virtualSocket;
	}
	private void setVirtualSocket(VirtualTcpSocket value) {
		_virtualSocket = value;
	}
	
	/**
	 * Start listening for incoming client requests.
	 */
	public void startListening()
	{
		// The check and the set happen under the lock so only the first caller proceeds; the
		// receive itself starts outside the lock.
		synchronized (_listeningLock)
		{
			if (_listening)
			{
				return;
			}
			_listening = true;
		}
		doReceive();
	}
	
	private void onConnectFailure(TcpConnectFailureArgs e) throws Exception
	{
		// The state is the TURNTcpConnectState that processConnectRequest passed into
		// TcpConnectArgs, carrying the request and the deferred callback.
		TURNTcpConnectState state = (TURNTcpConnectState)(TURNTcpConnectState)e.getState();
		STUNConnectRequest request = state.getRequest();
		
		if (e.getTimedOut())
		{
			Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection timed out.", new String[] { getClientAddress().toString(), getPeerAddress().toString() });
		}
		else
		{
			Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection failed ({2}).", new String[] { getClientAddress().toString(), getPeerAddress().toString(), e.getException().getMessage() });
		}
		
		// Clearing the peer address and id lets a later connect request pass the already-exists
		// check in processConnectRequest.
		setPeerAddress(null);
		setConnectionId(-1);
		
		// Both a timeout and any other connect failure produce the same
		// connection-timeout-or-failure error response.
		state.setResponse(getServer().createExceptionResponse(request, getClientAddress(), new STUNConnectionTimeoutOrFailureException()));
		
		processConnectRequestCallback(state);
	}
	
	private void onConnectSuccess(TcpConnectSuccessArgs e) throws Exception
	{
		TURNTcpConnectState state = (TURNTcpConnectState)(TURNTcpConnectState)e.getState();
		STUNConnectRequest request = state.getRequest();
		
		if (Log.getIsDebugEnabled())
		{
			Log.debugFormat("Processed TCP connect request from {0} to {1}.", new String[] { getClientAddress().toString(), getPeerAddress().toString() });
		}
		
		// The response carries the connection id the client must later send in a connection-bind
		// request on a new TCP connection.
		STUNConnectResponse response = new STUNConnectResponse(request.getTransactionId(), true);
		response.setConnectionId(new STUNConnectionIdAttribute(getConnectionId()));
		
		state.setResponse(response);
		final TURNTcpConnection thisConnection = this;
		// Exceptions thrown by the timeout handler are swallowed inside the timer callback.
		_receiveConnectionBindTimer = new TimeoutTimer(new SingleAction<Object>()
		{
			@Override
			public void invoke(Object state)
			{
				try {
					thisConnection.receiveConnectionBindTimeout(state);
				} catch (Exception ex) {
				}
			}
		}, null);
		// If no connection-bind stops this timer within 30000 ms, receiveConnectionBindTimeout
		// clears the peer address and id.
		_receiveConnectionBindTimer.start(30000);
		
		// The success response is delivered only after the timer is running, so a bind that
		// arrives right after the client gets the response finds a timer to stop.
		processConnectRequestCallback(state);
	}
	
	/**
	 * Dispatches on the request class. Each branch checks the connection type, raises a Before
	 * event that can cancel the request (giving the cancel error response), calls the handler, and
	 * raises the After event. Every path except connect reaches the callback at the end; connect
	 * returns early and its callback runs once the outbound TCP connect finishes. Exceptions
	 * thrown inside become error responses, except for indications.
	 */
	private void process(STUNMessage request, SingleAction<STUNMessage> callback) throws STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, Exception, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
	{
		STUNMessage response = null;
		
		try
		{
			ServerEventArgs e = new ServerEventArgs(getServer(), getClientAddress());
			// Handlers fill this through a Holder when authentication yields a long-term key; a
			// non-null key later adds message integrity and a fingerprint to the response.
			byte[] longTermKeyBytes = null;
			
			if (request instanceof STUNAllocateRequest)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Processing TCP allocate request from {0}.", new String[] { getClientAddress().toString() });
				}
				
				// Allocate is refused on a data connection. On Unknown or Control it marks the
				// connection Control before the Before event, so the type sticks even when the
				// allocate is cancelled or fails.
				if ((TURNTcpConnectionType)getType() == TURNTcpConnectionType.ClientData)
				{
					throw new STUNBadRequestException();
				}
				
				setType(TURNTcpConnectionType.Control);
				
				e.setAllocateInfo(new AllocateInfo(request));
				if (getServer().raiseBeforeEvent(EventType.BeforeAllocate, ProtocolType.Tcp, e))
				{
					TURNAllocation allocation = null;
					// The Holders act as out parameters; their values are read back right after
					// processAllocateRequest returns.
					Holder<byte[]> longTermKeyHolder = new Holder<byte[]>(longTermKeyBytes);
					Holder<TURNAllocation> allocationHolder = new Holder<TURNAllocation>(allocation);
					
					response = getServer().processAllocateRequest((STUNAllocateRequest)(STUNAllocateRequest)request, ProtocolType.Tcp, getServerAddress(), null, null, getClientAddress(), longTermKeyHolder, allocationHolder);
					longTermKeyBytes = longTermKeyHolder.getValue();
					allocation = allocationHolder.getValue();
					
					// Only a TCP allocation is kept, since only that kind can open peer
					// connections in processConnectRequest.
					if (allocation instanceof TURNTcpAllocation)
					{
						_allocation = (TURNTcpAllocation)(TURNTcpAllocation)allocation;
					}
					
					e.setAllocateInfo(new AllocateInfo(request, response));
					getServer().raiseAfterEvent(EventType.AfterAllocate, ProtocolType.Tcp, e);
					
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processed TCP allocate request from {0}.", new String[] { getClientAddress().toString() });
					}
				}
				else
				{
					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());
				}
			}
			else if (request instanceof STUNRefreshRequest)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Processing TCP refresh request from {0}.", new String[] { getClientAddress().toString() });
				}
				
				// Refresh, create-permission and connect all need a Control connection, so they
				// are refused until an allocate has arrived on this link.
				if ((TURNTcpConnectionType)getType() != TURNTcpConnectionType.Control)
				{
					throw new STUNBadRequestException();
				}
				
				e.setRefreshInfo(new RefreshInfo(request));
				if (getServer().raiseBeforeEvent(EventType.BeforeRefresh, ProtocolType.Tcp, e))
				{
					Holder<byte[]> longTermKeyHolder = new Holder<byte[]>(longTermKeyBytes);
					
					response = getServer().processRefreshRequest((STUNRefreshRequest)(STUNRefreshRequest)request, getClientAddress(), longTermKeyHolder);
					longTermKeyBytes = longTermKeyHolder.getValue();
					
					e.setRefreshInfo(new RefreshInfo(request, response));
					getServer().raiseAfterEvent(EventType.AfterRefresh, ProtocolType.Tcp, e);
					
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processed TCP refresh request from {0}.", new String[] { getClientAddress().toString() });
					}
				}
				else
				{
					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());
				}
			}
			else if (request instanceof STUNCreatePermissionRequest)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Processing TCP create-permission request from {0}.", new String[] { getClientAddress().toString() });
				}
				
				if ((TURNTcpConnectionType)getType() != TURNTcpConnectionType.Control)
				{
					throw new STUNBadRequestException();
				}
				
				e.setCreatePermissionInfo(new CreatePermissionInfo(request));
				if (getServer().raiseBeforeEvent(EventType.BeforeCreatePermission, ProtocolType.Tcp, e))
				{
					Holder<byte[]> longTermKeyHolder = new Holder<byte[]>(longTermKeyBytes);
					
					response = getServer().processCreatePermissionRequest((STUNCreatePermissionRequest)(STUNCreatePermissionRequest)request, getClientAddress(), longTermKeyHolder);
					longTermKeyBytes = longTermKeyHolder.getValue();
					
					e.setCreatePermissionInfo(new CreatePermissionInfo(request, response));
					getServer().raiseAfterEvent(EventType.AfterCreatePermission, ProtocolType.Tcp, e);
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processed TCP create-permission request from {0}.", new String[] { getClientAddress().toString() });
					}
				}
				else
				{
					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());
				}
			}
			else if (request instanceof STUNConnectRequest)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Processing TCP connect request from {0}.", new String[] { getClientAddress().toString() });
				}
				
				if ((TURNTcpConnectionType)getType() != TURNTcpConnectionType.Control)
				{
					throw new STUNBadRequestException();
				}
				
				e.setConnectInfo(new ConnectInfo(request));
				if (getServer().raiseBeforeEvent(EventType.BeforeConnect, ProtocolType.Tcp, e))
				{
					TURNTcpConnectState state = new TURNTcpConnectState();
					state.setRequest((STUNConnectRequest)(STUNConnectRequest)request);
					state.setResponse(null);
					state.setServerArgs(e);
					state.setCallback(callback);
					
					Holder<byte[]> longTermKeyHolder = new Holder<byte[]>(longTermKeyBytes);
					// Nonce, authentication, allocation and peer-address checks can throw here
					// before any connect starts; such exceptions fall through to the catch below
					// and are answered at once.
					processConnectRequest(state, longTermKeyHolder);
					longTermKeyBytes = longTermKeyHolder.getValue();
					// Skips the shared callback at the end; processConnectRequestCallback invokes
					// it after the TCP connect succeeds or fails.
					return;
				}
				else
				{
					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());
				}
			}
			else if (request instanceof STUNConnectionBindRequest)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Processing TCP connection-bind request from {0}.", new String[] { getClientAddress().toString() });
				}
				
				// Connection-bind is accepted only as the first typed request on a link, and it
				// sets ClientData before the Before event, so even a cancelled bind leaves the
				// link as a data connection.
				if ((TURNTcpConnectionType)getType() != TURNTcpConnectionType.Unknown)
				{
					throw new STUNBadRequestException();
				}
				
				setType(TURNTcpConnectionType.ClientData);
				
				e.setConnectionBindInfo(new ConnectionBindInfo(request));
				if (getServer().raiseBeforeEvent(EventType.BeforeConnectionBind, ProtocolType.Tcp, e))
				{
					Holder<byte[]> longTermKeyHolder = new Holder<byte[]>(longTermKeyBytes);
					
					response = processConnectionBindRequest((STUNConnectionBindRequest)(STUNConnectionBindRequest)request, longTermKeyHolder);
					longTermKeyBytes = longTermKeyHolder.getValue();
					
					e.setConnectionBindInfo(new ConnectionBindInfo(request, response));
					getServer().raiseAfterEvent(EventType.AfterConnectionBind, ProtocolType.Tcp, e);
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processed TCP connection-bind request from {0}.", new String[] { getClientAddress().toString() });
					}
				}
				else
				{
					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());
				}
			}
			else if (request instanceof STUNSendIndication)
			{
				// Send indications build no response, so the callback below receives null and
				// processBufferCallback sends nothing.
				getServer().processSendIndication(request, getClientAddress(), ProtocolType.Tcp, e);
			}
			
			// Cancelled branches never touch the key, so their error responses go out without
			// integrity or fingerprint.
			if (longTermKeyBytes != null)
			{
				response.setMessageIntegrity(new STUNMessageIntegrityAttribute(longTermKeyBytes));
				response.setFingerprint(new STUNFingerprintAttribute());
			}
		}
		catch (Exception ex)
		{
			// Indications get no error response; the callback then receives whatever response was
			// set before the exception, usually null.
			if ((STUNMessageType)(request.getMessageType()) != STUNMessageType.Indication)
			{
				response = getServer().createExceptionResponse(request, getClientAddress(), ex);
			}
		}
		
		callback.invoke(response);
	}
	
	private void processBuffer(byte[] buffer) throws Exception, STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
	{
		// Data connections do no STUN parsing; their bytes go straight to the callback installed
		// by the bound control connection.
		if ((TURNTcpConnectionType)getType() == TURNTcpConnectionType.ClientData)
		{
			if (_clientDataCallback != null)
			{
				_clientDataCallback.invoke(buffer);
			}
		}
		else
		{
			// Control and unknown connections reassemble a byte stream into STUN messages. Bytes
			// accumulate until parseBytes yields a full message, and then exactly the parsed
			// length is removed from the front. Every whole message in the buffer is processed;
			// the bytes of a partial one stay queued until the next receive.
			_receiveBuffer.addRange(buffer);
			int length = 0;
			// IntegerHolder works as an out parameter through which parseBytes reports how many
			// bytes the parsed message used.
			IntegerHolder lengthHolder = new IntegerHolder(length);
			STUNMessage parsed = STUNMessage.parseBytes(_receiveBuffer.toArray(), lengthHolder);
			length = lengthHolder.getValue();
			STUNMessage request = (STUNMessage)parsed;
			
			while (request != null)
			{
				// For example, 120 buffered bytes holding a 100-byte message and 20 bytes of the
				// next one: length is 100, this leaves 20 bytes, and the next parse works only on
				// those.
				_receiveBuffer.removeRange(0, length);
				
				final TURNTcpConnection thisConnection = this;
				process(request, new SingleAction<STUNMessage>()
				{
					@Override
					public void invoke(STUNMessage response)
					{
						try {
							thisConnection.processBufferCallback(response);
						} catch (Exception ex) {
						}
					}
				});
				// Parses again from the front of what remains, so several messages that arrive in
				// one read are each handled in turn.
				request = STUNMessage.parseBytes(_receiveBuffer.toArray(), lengthHolder);
				length = lengthHolder.getValue();
			}
		}
	}
	
	/**
	 * A null response, from an indication for example, sends nothing back.
	 */
	private void processBufferCallback(STUNMessage response) throws Exception
	{
		if (response != null)
		{
			sendResponse(response);
		}
	}
	
	private STUNMessage processConnectionBindRequest(STUNConnectionBindRequest request, Holder<byte[]> longTermKeyBytes) throws STUNUnauthorizedException, STUNStaleNonceException, STUNBadRequestException, Exception
	{
		// Connection-bind is checked with the same nonce and credentials rules as an allocate;
		// authenticate fills the key holder used for response integrity.
		getServer().checkNonce(request, getClientAddress(), RelayOperation.Allocate);
		getServer().authenticate(request, getClientAddress(), RelayOperation.Allocate, longTermKeyBytes);
		
		STUNConnectionIdAttribute connectionId = (STUNConnectionIdAttribute)request.getConnectionId();
		
		if (connectionId == null)
		{
			throw new STUNBadRequestException();
		}
		
		TURNTcpConnection connection = null;
		Holder<TURNTcpConnection> connectionHolder = new Holder<TURNTcpConnection>(connection);
		// Looks up, by the id from the request, the control connection that issued it in its
		// connect response.
		boolean found = getServer().tryGetTcpConnection(connectionId.getConnectionId(), connectionHolder);
		connection = connectionHolder.getValue();
		
		if (!found)
		{
			throw new STUNBadRequestException();
		}
		
		// Fails once the control connection's bind timer has elapsed or could not be stopped, so a
		// bind after 30 seconds is answered as a bad request.
		if (!connection.updateWithClientDataConnection(this))
		{
			throw new STUNBadRequestException();
		}
		
		return new STUNConnectionBindResponse(request.getTransactionId(), true);
	}
	
	private void processConnectRequest(TURNTcpConnectState state, Holder<byte[]> longTermKeyBytes) throws STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNConnectionAlreadyExistsException, Exception
	{
		STUNConnectRequest request = state.getRequest();
		
		getServer().checkNonce(request, getClientAddress(), RelayOperation.Allocate);
		getServer().authenticate(request, getClientAddress(), RelayOperation.Allocate, longTermKeyBytes);
		
		// A connect needs a TCP allocation made earlier on this same control connection.
		if (_allocation == null)
		{
			throw new STUNAllocationMismatchException();
		}
		
		final STUNXorPeerAddressAttribute xorPeerAddress = (STUNXorPeerAddressAttribute)request.getXorPeerAddress();
		
		if (xorPeerAddress == null)
		{
			throw new STUNBadRequestException();
		}
		
		// The peer to reach comes from the request's XOR-PEER-ADDRESS attribute.
		TransportAddress address = new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort());
		// One control connection handles one peer at a time; the address stays set until a connect
		// failure or a bind timeout clears it.
		if (getPeerAddress() != null)
		{
			if (Log.getIsErrorEnabled())
			{
				Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection already exists to {2}.", new String[] { getClientAddress().toString(), address.toString(), getPeerAddress().toString() });
			}
			
			throw new STUNConnectionAlreadyExistsException();
		}
		
		setPeerAddress(address);
		// The id is four random bytes read in network byte order; it is what the client quotes
		// later in connection-bind.
		setConnectionId(BitAssistant.toLongFromIntegerNetwork(Crypto.secureRandom(4), 0));
		
		// The state object rides along in the connect args and comes back in onConnectSuccess or
		// onConnectFailure.
		TcpConnectArgs connectArgs = new TcpConnectArgs(getPeerAddress().getIPAddress(), getPeerAddress().getPort(), state);
		// The outbound connect to the peer gives up after 30000 ms and then reports through the
		// failure handler with the timed-out flag.
		connectArgs.setTimeout(30000);
		
		final TURNTcpConnection thisConnection = this;
		connectArgs.setOnSuccess(new SingleAction<TcpConnectSuccessArgs>()
		{
			@Override
			public void invoke(TcpConnectSuccessArgs e)
			{
				try {
					thisConnection.onConnectSuccess(e);
				} catch (Exception ex) {
				}
			}
		});
		connectArgs.setOnFailure(new SingleAction<TcpConnectFailureArgs>()
		{
			@Override
			public void invoke(TcpConnectFailureArgs e)
			{
				try {
					thisConnection.onConnectFailure(e);
				} catch (Exception ex) {
				}
			}
		});
		
		// The outcome arrives asynchronously through the two handlers set above, each of which
		// ends in processConnectRequestCallback.
		_allocation.connect(connectArgs);
	}
	
	private void processConnectRequestCallback(TURNTcpConnectState state)
	{
		// The ConnectInfo is rebuilt with the final response so After event handlers see both the
		// request and the answer.
		state.getServerArgs().setConnectInfo(new ConnectInfo(state.getRequest(), state.getResponse()));
		getServer().raiseAfterEvent(EventType.AfterConnect, ProtocolType.Tcp, state.getServerArgs());
		
		if (Log.getIsDebugEnabled())
		{
			Log.debugFormat("Processed TCP connect request from {0}.", new String[] { getClientAddress().toString() });
		}
		
		// Completes the callback that process held back for the connect request, sending the
		// success or error response.
		state.getCallback().invoke(state.getResponse());
	}
	
	private void receive()
	{
		try
		{
			if (_tcpReceiveArgs == null)
			{
				TcpReceiveArgs args = new TcpReceiveArgs(null);
				args.setOnSuccess(_receiveSuccessEvent);
				args.setOnFailure(_receiveFailureEvent);
				args.setOnComplete(_receiveCompleteEvent);
				_tcpReceiveArgs = args;
			}
			
			// The real socket is used when present; the virtual socket is used only when the real
			// one is null.
			if (getSocket() != null)
			{
				getSocket().receiveAsync(_tcpReceiveArgs);
			}
			else
			{
				getVirtualSocket().receiveAsync(_tcpReceiveArgs);
			}
		}
		catch (Exception ex)
		{
			// Any failure to start a receive closes the socket, which makes getIsClosed true and
			// ends the receive loop.
			if (Log.getIsDebugEnabled())
			{
				Log.debug(fm.StringExtensions.format("Could not receive on server TCP socket. {0}", ex.getMessage()));
			}
			
			if (getSocket() != null)
			{
				getSocket().close();
			}
			else
			{
				getVirtualSocket().close();
			}
		}
	}
	
	private void receiveComplete(TcpReceiveCompleteArgs e)
	{
		// Each finished receive starts the next one while the socket stays open, which keeps the
		// loop going.
		if (!getIsClosed())
		{
			doReceive();
		}
	}
	
	/**
	 * Runs when no bind arrived in time. Clearing the timer field makes any later
	 * updateWithClientDataConnection return false, and clearing the peer address allows a new
	 * connect request.
	 */
	private void receiveConnectionBindTimeout(Object state)
	{
		if (Log.getIsErrorEnabled())
		{
			Log.errorFormat("Peer data connection from {0} to {1} has timed out and is being removed.", new String[] { getClientAddress().toString(), getPeerAddress().toString() });
		}
		
		setPeerAddress(null);
		setConnectionId(-1);
		_receiveConnectionBindTimer = null;
	}
	
	private void receiveFailure(TcpReceiveFailureArgs e)
	{
	}
	
	private void receiveSuccess(TcpReceiveSuccessArgs e) throws Exception, STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
	{
		// Exceptions from parsing or processing are caught here, so a bad message does not stop
		// the receive loop.
		try
		{
			processBuffer(e.getBuffer());
		}
		catch (Exception ex)
		{
		}
	}
	
	private void relayBufferToPeer(byte[] buffer) throws Exception
	{
		// Only a control connection may relay; buffers arriving from its bound data connection
		// come through here.
		if ((TURNTcpConnectionType)getType() != TURNTcpConnectionType.Control)
		{
			throw new Exception("Only control connections can relay data to a peer connection.");
		}
	}
	
	/**
	 * The whole encoded message goes out in one send on whichever socket this connection uses.
	 */
	private void sendResponse(STUNMessage response) throws Exception
	{
		if (getSocket() != null)
		{
			getSocket().send(response.getBytes());
		}
		else
		{
			getVirtualSocket().send(response.getBytes());
		}
	}
	
	/**
	 * Create an instance of a Turn Tcp connection.
	 * 
	 * @param server server
	 * @param socket socket
	 */
	public TURNTcpConnection(Server server, TcpSocket socket, VirtualTcpSocket virtualSocket) throws Exception, STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
	{
		// Either socket may be null; the real socket, when given, supplies the client and server
		// addresses, otherwise the virtual socket does.
		_receiveBuffer = new ByteCollection();
		_receiveConnectionBindTimer = null;
		
		setServer(server);
		setSocket(socket);
		setVirtualSocket(virtualSocket);
		setType(TURNTcpConnectionType.Unknown);
		// Every connection starts untyped with no connection id; the first request that sets a
		// type decides its role.
		setConnectionId(-1);
		
		setClientAddress((socket != null) ? new TransportAddress(socket.getRemoteIPAddress(), socket.getRemotePort()) : new TransportAddress(virtualSocket.getRemoteIPAddress(), virtualSocket.getRemotePort()));
		setServerAddress((socket != null) ? new TransportAddress(socket.getLocalIPAddress(), socket.getLocalPort()) : new TransportAddress(virtualSocket.getLocalIPAddress(), virtualSocket.getLocalPort()));
		setPeerAddress(null);
		
		//subscribe
				final TURNTcpConnection thisConnection = this;
				// These three handler objects are created once and attached to the reused receive
				// args; exceptions from them are swallowed.
				_receiveSuccessEvent = new SingleAction<TcpReceiveSuccessArgs>()
				{
					@Override
					public void invoke(TcpReceiveSuccessArgs e)
					{
						try {
							thisConnection.receiveSuccess(e);
						} catch (Exception ex) {
						}
					}
				};
				_receiveFailureEvent = new SingleAction<TcpReceiveFailureArgs>()
				{
					@Override
					public void invoke(TcpReceiveFailureArgs e)
					{
						try {
							thisConnection.receiveFailure(e);
						} catch (Exception ex) {
						}
					}
				};
				_receiveCompleteEvent = new SingleAction<TcpReceiveCompleteArgs>()
				{
					@Override
					public void invoke(TcpReceiveCompleteArgs e)
					{
						try {
							thisConnection.receiveComplete(e);
						} catch (Exception ex) {
						}
					}
				};
	}
	
	/**
	 * Update the client data connection as long as the connection-bind timer has not elapsed.
	 * 
	 * @param clientDataConnection clientDataConnection
	 */
	public boolean updateWithClientDataConnection(TURNTcpConnection clientDataConnection) throws Exception
	{
		// Called on the control connection found by id during a connection-bind; any other type
		// throws.
		if ((TURNTcpConnectionType)getType() != TURNTcpConnectionType.Control)
		{
			throw new Exception("Only control connections can be updated with a client data connection.");
		}
		
		// The field is read once into a local because the timeout handler can set it to null.
		TimeoutTimer receiveConnectionBindTimer = _receiveConnectionBindTimer;
		// The bind succeeds only when the timer exists and stop returns true; stopping it keeps
		// the timeout from clearing the peer address and id.
		if (receiveConnectionBindTimer != null && receiveConnectionBindTimer.stop())
		{
			_clientDataConnection = clientDataConnection;
			final TURNTcpConnection thisConnection = this;
			// From now on each raw buffer read on the data connection is passed to
			// relayBufferToPeer on this control connection.
			_clientDataConnection.updateWithClientDataCallback(new SingleAction<byte[]>()
			{
				@Override
				public void invoke(byte[] buffer)
				{
					try {
						thisConnection.relayBufferToPeer(buffer);
					} catch (Exception ex) {
					}
				}
			});
			return true;
		}
		
		return false;
	}
	
	/**
	 * Update the client data callback of a client data connection.
	 * 
	 * @param clientDataCallback clientDataCallback
	 */
	public void updateWithClientDataCallback(SingleAction<byte[]> clientDataCallback) throws Exception
	{
		// Only a data connection may receive this callback; processBuffer calls it for every
		// buffer once the type is ClientData.
		if ((TURNTcpConnectionType)getType() != TURNTcpConnectionType.ClientData)
		{
			throw new Exception("Only client data connections can be updated with a client data callback.");
		}
		
		_clientDataCallback = clientDataCallback;
	}
}
