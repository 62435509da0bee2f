/*
 * Carries STUN and ICE traffic over either a UdpSocket or a VirtualUdpSocket, using the real
 * socket whenever one was supplied. Outgoing requests, responses and raw data pass through
 * preProcess, which wraps them in a TURN Send indication when a relay address is given. Incoming
 * datagrams pass through postProcess, which unwraps Data indications and parses STUN. Each request
 * is kept in _pendingTransactions under its Base64 transaction ID, with a TimeoutTimer stored on
 * its args. A matching incoming message stops that timer and completes the request, while a
 * timeout resends with a doubled delay until maxAttempts runs out.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.ArrayExtensions;
import fm.BooleanHolder;
import fm.Convert;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

import java.util.HashMap;

class ICEUdpMessageBroker extends ICEMessageBroker 
{
	public ICEUdpMessageBroker(
		UdpSocket socket,
		VirtualUdpSocket virtualSocket,
		StreamProtocol protocol) throws Exception {
		// The pending-transaction map is read and written by sendRequest, listenReceiveSuccess,
		// cleanup and doListen. Each of those accesses is wrapped in synchronized
		// (_transactionsLock).
		_pendingTransactions = new HashMap<String, ICESendRequestArgs>();
		_transactionsLock = new Object();
		_listening = false;
		_listeningLock = new Object();
		_listenArgs = null;
				
		// Only one socket is required. If both are given, every send, receive and close branch
		// tests getSocket() first, so the virtual socket then matters only to getIsClosed.
		if (socket == null && virtualSocket == null) {
			throw new Exception("socket cannot be null.");
		}
		
		setProtocol(protocol);
		setSocket(socket);
		setVirtualSocket(virtualSocket);
		
		final ICEUdpMessageBroker broker = this;
		// The three receive handlers are built once and attached to the shared _listenArgs in
		// listen. They discard any exception thrown by the broker methods, so a failure while
		// handling one datagram does not reach whoever invoked the handler, whether that is the
		// socket or listen itself.
		_listenReceiveSuccessEvent = new SingleAction<UdpReceiveSuccessArgs> () {
			@Override
			public void invoke(UdpReceiveSuccessArgs e) {
				try {
					broker.listenReceiveSuccess(e);
				} catch (Exception ex) {
				}
			}
		};
		_listenReceiveFailureEvent = new SingleAction<UdpReceiveFailureArgs> () {
			@Override
			public void invoke(UdpReceiveFailureArgs e) {
				try {
					broker.listenReceiveFailure(e);
				} catch (Exception ex) {
				}
			}
		};
		_listenReceiveCompleteEvent = new SingleAction<UdpReceiveCompleteArgs> () {
			@Override
			public void invoke(UdpReceiveCompleteArgs e) {
				try {
					broker.listenReceiveComplete(e);
				} catch (Exception ex) {
				}
			}
		};
	}
	
	// Keeps receiving until the socket closes or a receive completes asynchronously.
	private void doListen() {
		// listen returns true only after a receive that finished synchronously and was handled in
		// place, so the loop keeps pulling datagrams on this thread. A false return ends the loop,
		// whether it came from an asynchronous receive, the virtual-socket path or an error.
		// Further receiving then depends on the complete handler calling doListen again.
		while (!getIsClosed()) {
			if (!listen()) {
				break;
			}
		}
		
		// When the loop ended because the socket closed, the pending-request table is emptied. A
		// loop that ended for an asynchronous receive leaves the table intact.
		if (getIsClosed()) {
			synchronized (_transactionsLock) {
				_pendingTransactions.clear();
			}
		}
	}

	public UdpSocket getSocket() {
		return _socket;
	}

	public VirtualUdpSocket getVirtualSocket() {
		return _virtualSocket;
	}

	@Override
	public boolean getIsClosed() {
		// A null socket counts as open, so with both sockets null this would return false; the
		// constructor rejects that case.
		return (getSocket() != null && getSocket().getIsClosed()) || (getVirtualSocket() != null && getVirtualSocket().getIsClosed());
	}

	private boolean listen() {
		try {
			// _listenArgs is created on first use and reused for every receive. The handlers are
			// therefore attached once, and every receive reports through the same three actions.
			if (_listenArgs == null) {
				_listenArgs = new UdpReceiveArgs(null);
				
				_listenArgs.setOnSuccess(_listenReceiveSuccessEvent);
				_listenArgs.setOnFailure(_listenReceiveFailureEvent);
				_listenArgs.setOnComplete(_listenReceiveCompleteEvent);
			}
			
			UdpReceiveSuccessArgs args = null;
			UdpReceiveFailureArgs fargs = null;
			UdpReceiveCompleteArgs cargs = null;

			boolean completed = false;
			if (getSocket() != null) {
				// The holders act as out parameters. receiveAsync fills whichever of the success,
				// failure or complete args applies, and the values are copied back into the locals
				// right after the call.
				Holder<UdpReceiveSuccessArgs> argsHolder = new Holder<UdpReceiveSuccessArgs>(args);
				Holder<UdpReceiveFailureArgs> fargsHolder = new Holder<UdpReceiveFailureArgs>(fargs);
				Holder<UdpReceiveCompleteArgs> cargsHolder = new Holder<UdpReceiveCompleteArgs>(cargs);
				completed = getSocket().receiveAsync(_listenArgs, argsHolder, fargsHolder, cargsHolder);
				args = argsHolder.getValue();
				fargs = fargsHolder.getValue();
				cargs = cargsHolder.getValue();
			}
			else {
				// The virtual socket is called without holders, so this path always returns false
				// after one call and ends the doListen loop. Its results can only arrive through
				// the handlers on _listenArgs.
				getVirtualSocket().receiveAsync(_listenArgs);
				return false;
			}
		  
			// If processed synchronously...
			if (!completed) {
				return false;
			}
			else if (args != null) {
				// Process success.
				_listenReceiveSuccessEvent.invoke(args);
			}
			else {
				// Process failure.
				_listenReceiveFailureEvent.invoke(fargs);
			}
		}
		catch (Exception ex) {
			// Log exception.
			if (Log.getIsDebugEnabled()) {
				// Any exception while starting a receive closes the socket in use and returns
				// false, which ends the doListen loop. doListen then clears pending transactions
				// if getIsClosed reports the socket as closed.
				Log.debug(StringExtensions.format("Could not receive on socket. {0}", ex.getMessage()));
			}
			
			// Close connection.
			if (getSocket() != null) {
				getSocket().close();
			}
			else {
				getVirtualSocket().close();
			}
			
			return false;
		}
		
		return true;
	}

	private void listenReceiveSuccess(UdpReceiveSuccessArgs e) {
		boolean relayed = false;

		byte[] buffer = e.getBuffer();
		TransportAddress address = new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort());
		
		Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
		Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
		BooleanHolder relayedHolder = new BooleanHolder(relayed);
		// postProcess fills the holders with the payload, address and relayed flag to report. For
		// a Data indication these are the inner data and the XOR peer address, with relayed set to
		// true; otherwise they are the datagram as received. Example: a Data indication carrying a
		// non-STUN packet yields parsed null, the inner bytes and the peer's address, so the
		// packet reaches onData as relayed data.
		STUNMessage parsed =  postProcess(buffer, address, bufferHolder, addressHolder, relayedHolder);
		buffer = bufferHolder.getValue();
		address = addressHolder.getValue();
		relayed = relayedHolder.getValue();
		
		// A null parse means the payload is not STUN. It goes to onData together with the socket's
		// discarded-packet count.
		if (parsed == null) {
			getOnData().invoke(buffer, address, relayed, e.getDiscardedPacketCount());
			return;
		}
        
        // Determine if the packet is a STUN response.
        ICESendRequestArgs args = null;

        // Byte arrays compare by identity as HashMap keys, so the transaction ID is converted to a
        // Base64 string to serve as the key. sendRequest and cleanup build their keys the same
        // way.
        String responseTransactionId = Convert.toBase64String(parsed.getTransactionId());
        
        synchronized (_transactionsLock) {
             args = null;
             Holder<ICESendRequestArgs> argsHolder = new Holder<ICESendRequestArgs>(args);
             // tryGetValue reports a miss through its return value, and on a miss the holder's
             // contents are ignored.
             boolean found = HashMapExtensions.tryGetValue(_pendingTransactions, responseTransactionId, argsHolder);
             args = argsHolder.getValue();
             if (!found) {
            	 args = null;
             }
        }
        
        // An unmatched STUN message is delivered, to onRequest, only if it is a binding request.
        // Any other unmatched message is dropped here, including a late response whose transaction
        // was already removed by cleanup.
        if (args == null) {
            if (parsed instanceof STUNBindingRequest) {
               getOnRequest().invoke(parsed, address, relayed, e.getDiscardedPacketCount());
			}
		}
		else {
            // Stop the retransmission timer.
            TimeoutTimer retransmissionTimer = (TimeoutTimer)args.getDynamicValue(_timerKey);
            // The timer is detached before it is stopped, so a second message with the same ID
            // finds no timer and raises nothing. Success and complete are raised only when stop()
            // returns true; the send-failure and exception paths use the same check.
            args.unsetDynamicValue(_timerKey);
            
            if (retransmissionTimer != null && retransmissionTimer.stop()) {
                // raiseSendRequestSuccess turns an invalid response into a failure callback
                // instead. Complete is raised afterwards in either case.
                raiseSendRequestSuccess(args, parsed, address, e.getDiscardedPacketCount());
                raiseSendRequestComplete(args);
			}
		}
	}

	private void listenReceiveFailure(UdpReceiveFailureArgs e) {
	}

	private void listenReceiveComplete(UdpReceiveCompleteArgs e) {
		// Each receive that completes through this handler restarts doListen, which is how
		// listening resumes after listen has returned false.
		doListen();
	}

	@Override
	public void startListening() {
		// The flag is set under the lock and never cleared, so only the first call starts the loop
		// and later calls return at once. doListen then runs on the calling thread.
		synchronized (_listeningLock) {
			if (_listening) {
				return;
			}
			_listening = true;
		}
		
		doListen();
	}

	@Override
	public int sendData(
		byte[] data,
		TransportAddress address,
		TransportAddress relayServerAddress) throws Exception {
		if (data == null) {
			throw new Exception("buffer cannot be null.");
		}
		
		if (address == null) {
			throw new Exception("address cannot be null.");
		}
		
		// A closed broker returns -1 without throwing. The same -1 is returned when the send
		// itself throws, after the socket in use has been closed.
		if (getIsClosed()) {
			return -1;
		}
			
		try {
			Holder<byte[]> bufferHolder = new Holder<byte[]>(data);
			Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
			// With a relay address, the data is wrapped in a Send indication and sent to the relay
			// instead of the peer. The returned byte count and the data passed to onSendData are
			// then those of the wrapped message. Example: sending to peer P through relay R puts P
			// in the XOR peer address and sends the message to R.
			preProcess(data, address, relayServerAddress, bufferHolder, addressHolder);
			data = bufferHolder.getValue();
			address = addressHolder.getValue();

			int bytesSent = 0;
			if (getSocket() != null) {
				bytesSent = getSocket().send(data, address.getIPAddress(), address.getPort());
			}
			else {
				bytesSent = getVirtualSocket().send(data, address.getIPAddress(), address.getPort());
			}
			
			// onSendData is called only after send returned without throwing, and it is invoked
			// without a null check.
			getOnSendData().invoke(data, address, relayServerAddress);
			
			return bytesSent;
		}
		catch (Exception ex) {
			// Log exception.
			if (Log.getIsDebugEnabled()) {
				Log.debug("Could not send on socket.", ex);
			}
			
			// Close connection.
			if (getSocket() != null) {
				// A send error closes the socket in use rather than only failing this call.
				getSocket().close();
			}
			else {
				getVirtualSocket().close();
			}
			
			// Done.
			return -1;
		}
	}

	/**
	 * Both holders are set on every path, so callers read them unconditionally after the call.
	 */
	private void preProcess(
		byte[] data,
		TransportAddress address,
		TransportAddress relayServerAddress,
		Holder<byte[]> processedData,
		Holder<TransportAddress> processedAddress) throws Exception {
		if (relayServerAddress != null) {
			STUNSendIndication message = new STUNSendIndication();
			// The peer address attribute is built with this message's own transaction ID, which
			// its XOR encoding uses.
			message.setXorPeerAddress(new STUNXorPeerAddressAttribute(address.getIPAddress(), address.getPort(), message.getTransactionId()));
			message.setData(new STUNDataAttribute(data));
			
			processedData.setValue(message.getBytes());
			processedAddress.setValue(relayServerAddress);
		}
		else {
			processedData.setValue(data);
			processedAddress.setValue(address);
		}
	}
	
	private STUNMessage postProcess(
		byte[] data,
		TransportAddress address,
		Holder<byte[]> processedData,
		Holder<TransportAddress> processedAddress,
		BooleanHolder relayed) {
		// If the outer parse throws, parsed stays null and the original datagram is reported as
		// plain data.
		STUNMessage parsed = null;
		
		try {
			parsed = STUNMessage.parseBytes(data);
			
			if (parsed instanceof STUNDataIndication) {
				STUNDataIndication dataIndication = (STUNDataIndication)parsed;
				
				processedData.setValue(dataIndication.getData().getData());
				processedAddress.setValue(new TransportAddress(dataIndication.getXorPeerAddress().getIPAddress(), dataIndication.getXorPeerAddress().getPort()));
				relayed.setValue(true);
								
				// The unwrapped payload is parsed again; if it is not STUN it is passed on as
				// plain data from the peer.
				try {
					return STUNMessage.parseBytes(processedData.getValue());
				} catch (Exception innerEx) {
					return null;
				}
			}
		}
		catch (Exception ex) {
		}
		
		// Every path that is not an unwrapped Data indication restores the original bytes and
		// address and clears relayed. This also undoes any partial writes made before an
		// exception.
		processedData.setValue(data);
		processedAddress.setValue(address);
		relayed.setValue(false);
		
		return parsed;
	}

	@Override
	public void sendRequest(ICESendRequestArgs args) throws Exception {
		if (args == null) {
			throw new Exception("sendRequestArgs cannot be null.");
		}
		
		// call before send delegate
		if (!raiseSendRequestBeforeSend(args)) {
			// A cancelled send returns without starting a timer or raising failure or complete.
			// That includes a retry started from the timeout callback.
			return;
		}
		
		// The delay doubles with each attempt from a base of 100 and stops growing at attempt 16.
		// Attempt 0 waits 100, attempt 1 waits 200, attempt 3 waits 800, and any attempt of 16 or
		// more waits 100 × 65536 = 6,553,600.
		int exponent = MathAssistant.min(args.getAttempt(), 16); // 2^16 * 100 ms = ~2 hours
		final ICEUdpMessageBroker broker = this;
		TimeoutTimer retransmissionTimer = new TimeoutTimer(new SingleAction<Object>() {
			@Override
			public void invoke(Object state) {
				try {
					broker.sendRequestTimeoutCallback(state);
				} catch (Exception ex) {
				}
			}
		}, args);
		retransmissionTimer.start(_retransmissionTimeout * (int)MathAssistant.pow(2.0, exponent));
		// The timer is started and stored on the args before anything can fail. The catch below,
		// the receive handler and the send-failure handler each report only when their own stop()
		// call returns true.
		args.setDynamicValue(_timerKey, retransmissionTimer);
		
		try {
			// A closed socket is reported through the failure and complete callbacks via the catch
			// below, not thrown to the caller.
			if (getIsClosed()) {
				throw new Exception("Socket closed.");
			}
			
			String transId = Convert.toBase64String(args.getRequest().getTransactionId());
			synchronized (_transactionsLock) {
				// A retry reuses the same request, and so the same key, so put replaces the
				// earlier entry instead of adding a second one.
				_pendingTransactions.put(transId, args);
			}
			
			byte[] data = args.getRequest().getBytes();
			TransportAddress address = args.getAddress();
			
			Holder<byte[]> dataHolder = new Holder<byte[]>(data);
			Holder<TransportAddress> addrHolder = new Holder<TransportAddress>(address);
			preProcess(data, address, args.getTurnRelay(), dataHolder, addrHolder);
			data = dataHolder.getValue();
			address = addrHolder.getValue();
			
			if (getSocket() != null) {
				// Both branches build the same send args, with the request args as state, which
				// the success and failure handlers cast back. Only the socket differs.
				UdpSendArgs udpArgs = new UdpSendArgs(data, address.getIPAddress(), address.getPort(), args);
				UdpSendArgs targs = udpArgs;
				targs.setOnSuccess(new SingleAction<UdpSendSuccessArgs> () {
					@Override
					public void invoke(UdpSendSuccessArgs sargs) {
						try {
							broker.sendRequestSuccess(sargs);
						} catch (Exception ex) {
						}
					}
				});
				targs.setOnFailure(new SingleAction<UdpSendFailureArgs> () {
					@Override
					public void invoke(UdpSendFailureArgs fargs) {
						try {
							broker.sendRequestFailure(fargs);
						} catch (Exception ex) {
						}
					}
				});
				// A successful asynchronous send only notifies onSendRequest. The request stays
				// pending until a matching message arrives or the timer fires.
				getSocket().sendAsync(udpArgs);
			}
			else {
				UdpSendArgs udpArgs = new UdpSendArgs(data, address.getIPAddress(), address.getPort(), args);
				UdpSendArgs targs = udpArgs;
				targs.setOnSuccess(new SingleAction<UdpSendSuccessArgs> () {
					@Override
					public void invoke(UdpSendSuccessArgs sargs) {
						try {
							broker.sendRequestSuccess(sargs);
						} catch (Exception ex) {
						}
					}
				});
				targs.setOnFailure(new SingleAction<UdpSendFailureArgs> () {
					@Override
					public void invoke(UdpSendFailureArgs fargs) {
						try {
							broker.sendRequestFailure(fargs);
						} catch (Exception ex) {
						}
					}
				});
				getVirtualSocket().sendAsync(udpArgs);
			}
		}
		catch (Exception ex) {
			// If another path has already stopped the timer, this exception reports nothing
			// further.
			if (retransmissionTimer.stop()) {
				raiseSendRequestFailure(args, new Exception(StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex), false);
				raiseSendRequestComplete(args);
			}
		}
	}

	private void sendRequestFailure(UdpSendFailureArgs e) {
		// The state is the ICESendRequestArgs that sendRequest passed into UdpSendArgs.
		ICESendRequestArgs state = (ICESendRequestArgs)e.getState();
		
		TimeoutTimer retransmissionTimer = (TimeoutTimer)state.getDynamicValue(_timerKey);
		state.unsetDynamicValue(_timerKey);
		if (retransmissionTimer != null && retransmissionTimer.stop()) {
			Exception ex = e.getException();
			// When the socket is closed, the socket's own exception is replaced by a plain "Socket
			// closed." one before it is wrapped.
			if (getIsClosed()) {
				ex = new Exception("Socket closed.");
			}
			
			raiseSendRequestFailure(state, new Exception(StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex), false);
			raiseSendRequestComplete(state);
		}
	}

	private void sendRequestSuccess(UdpSendSuccessArgs e) {
		ICESendRequestArgs state = (ICESendRequestArgs)e.getState();
		
		// onSendRequest is invoked without a null check, and the request is not completed here.
		getOnSendRequest().invoke(state);
	}
	
	@Override
	public void sendResponse(ICESendResponseArgs args) throws Exception {
		if (args == null) {
			throw new Exception("sendResponseArgs cannot be null.");
		}
		
		// Responses have no timer, retry or pending entry. Any synchronous error is reported at
		// once as failure followed by complete.
		try {
		
			// If disconnected...
			if (getIsClosed()) {
				throw new Exception("Socket closed.");
			}
			
			byte[] data = args.getResponse().getBytes();
			TransportAddress address = args.getAddress();
			
			Holder<byte[]> dataHolder = new Holder<byte[]>(data);
			Holder<TransportAddress> addrHolder = new Holder<TransportAddress>(address);
			preProcess(data, address, args.getTurnRelay(), dataHolder, addrHolder);
			data = dataHolder.getValue();
			address = addrHolder.getValue();
			
			if (getSocket() != null) {
				UdpSendArgs udpArgs = new UdpSendArgs(data, address.getIPAddress(), address.getPort(), args);
				final ICEUdpMessageBroker broker = this;
				udpArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs> () {
					@Override
					public void invoke(UdpSendSuccessArgs sargs) {
						try {
							broker.sendResponseSuccess(sargs);
						} catch (Exception ex) {
						}
					}
				});
				udpArgs.setOnFailure(new SingleAction<UdpSendFailureArgs> () {
					@Override
					public void invoke(UdpSendFailureArgs fargs) {
						try {
							broker.sendResponseFailure(fargs);
						} catch (Exception ex) {
						}
					}
				});
				getSocket().sendAsync(udpArgs);
			}
			else {
				UdpSendArgs udpArgs = new UdpSendArgs(data, address.getIPAddress(), address.getPort(), args);
				final ICEUdpMessageBroker broker = this;
				udpArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs> () {
					@Override
					public void invoke(UdpSendSuccessArgs sargs) {
						try {
							broker.sendResponseSuccess(sargs);
						} catch (Exception ex) {
						}
					}
				});
				udpArgs.setOnFailure(new SingleAction<UdpSendFailureArgs> () {
					@Override
					public void invoke(UdpSendFailureArgs fargs) {
						try {
							broker.sendResponseFailure(fargs);
						} catch (Exception ex) {
						}
					}
				});
				getVirtualSocket().sendAsync(udpArgs);
			}
		}
		catch (Exception ex) {
			// Set exception.
			raiseSendResponseFailure(args, new Exception(StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
			
			// Call complete delegate.
			raiseSendResponseComplete(args);
		}
	}

	private void sendResponseSuccess(UdpSendSuccessArgs e) {
		ICESendResponseArgs state = (ICESendResponseArgs)e.getState();
		
		// The order is onSendResponse, then the success callback, then complete. Both failure
		// paths raise failure and then complete, so complete comes last on every response path.
		getOnSendResponse().invoke(state);
		raiseSendResponseSuccess(state);
		
		raiseSendResponseComplete(state);
	}

	private void sendResponseFailure(UdpSendFailureArgs e) {
		ICESendResponseArgs state = (ICESendResponseArgs)e.getState();
		
		Exception ex = e.getException();
		if (getIsClosed()) {
			ex = new Exception("Socket closed.");
		}
		
		raiseSendResponseFailure(state, new Exception(StringExtensions.format("Could not end sending response. {0}", ex.getMessage()), ex));
		
		raiseSendResponseComplete(state);
	}
	
	/**
	 * An invalid response still removes the transaction, because raiseSendRequestFailure calls
	 * cleanup. The success args copy the request args' fields and add the response, its source
	 * address and the discarded-packet count.
	 */
	private void raiseSendRequestSuccess(ICESendRequestArgs args, STUNMessage response, TransportAddress remoteAddress, int discardedPacketCount) {
		// Validate the response.
		Exception ex = validateResponse(args, response, remoteAddress);
		
		// If the response is not valid...
		if (ex != null) {
			raiseSendRequestFailure(args, ex, false);
			return;
		}
		
		// Remove transaction.
		cleanup(args.getRequest());
		
		if (args.getOnSuccess() != null) {
			ICESendRequestSuccessArgs sargs = new ICESendRequestSuccessArgs();
			sargs.setMessageBroker(this);
			sargs.setRequest(args.getRequest());
			sargs.setAddress(args.getAddress());
			sargs.setAttempt(args.getAttempt());
			sargs.setMaxAttempts(args.getMaxAttempts());
			sargs.setTurnRelay(args.getTurnRelay());
			sargs.setDynamicProperties(args.getDynamicProperties());
			sargs.setResponse(response);
			sargs.setRemoteAddress(remoteAddress);
			sargs.setDiscardedPacketCount(discardedPacketCount);
			
			// Call callback.
			args.getOnSuccess().invoke(sargs);
		}
	}
	
	private void raiseSendResponseComplete(ICESendResponseArgs args) {
		// Call callback, if defined.
		if (args.getOnComplete() != null) {
			// The callback receives a new args object filled from the send args, and it is raised
			// only if set.
			ICESendResponseCompleteArgs e = new ICESendResponseCompleteArgs();
			e.setResponse(args.getResponse());
			e.setAddress(args.getAddress());
			e.setTurnRelay(args.getTurnRelay());
			e.setDynamicProperties(args.getDynamicProperties());
			
			args.getOnComplete().invoke(e);
		}
	}

	// Error during the sending of the response.
	private void raiseSendResponseFailure(ICESendResponseArgs args, Exception ex) {
		// Call callback, if defined.
		if (args.getOnFailure() != null) {
			// The exception passed in is already wrapped with a "Could not ..." message by the
			// caller.
			ICESendResponseFailureArgs e = new ICESendResponseFailureArgs();
			e.setResponse(args.getResponse());
			e.setAddress(args.getAddress());
			e.setTurnRelay(args.getTurnRelay());
			e.setDynamicProperties(args.getDynamicProperties());
			e.setException(ex);
			
			args.getOnFailure().invoke(e);
		}
	}
	
		// Done sending the response (raised before complete delegate).
	private void raiseSendResponseSuccess(ICESendResponseArgs args) {
			// Call callback, if defined.
			if (args.getOnSuccess() != null) {
				ICESendResponseSuccessArgs e = new ICESendResponseSuccessArgs();
				e.setResponse(args.getResponse());
				e.setAddress(args.getAddress());
				e.setTurnRelay(args.getTurnRelay());
				e.setDynamicProperties(args.getDynamicProperties());
				
				args.getOnSuccess().invoke(e);
			}
	}

	/**
	 * Removing an absent key changes nothing, so cleanup can run from both the success and failure
	 * paths for the same request.
	 */
	private void cleanup(STUNMessage request) {
		// Remove transaction, if pending.
		String transId = Convert.toBase64String(request.getTransactionId());
		synchronized (_transactionsLock) {
			if (_pendingTransactions.containsKey(transId)) {
				_pendingTransactions.remove(transId);
			}
		}
	}

	private void raiseSendRequestFailure(ICESendRequestArgs args, Exception ex, boolean stopped) {
		// Remove transaction, if pending.
		cleanup(args.getRequest());
		
		// Call callback, if defined.
		if (args.getOnFailure() != null) {
			ICESendRequestFailureArgs e = new ICESendRequestFailureArgs();
			e.setMessageBroker(this);
			e.setRequest(args.getRequest());
			e.setAddress(args.getAddress());
			e.setAttempt(args.getAttempt());
			e.setMaxAttempts(args.getMaxAttempts());
			e.setTurnRelay(args.getTurnRelay());
			e.setDynamicProperties(args.getDynamicProperties());
			e.setException(ex);
			e.setStopped(stopped);
			
			args.getOnFailure().invoke(e);
		}
	}
	
	private void raiseSendRequestComplete(ICESendRequestArgs args) {
		// Call callback, if defined.
		if (args.getOnComplete() != null) {
			// Complete args carry no response or exception; callers raise complete after success
			// or failure.
			ICESendRequestCompleteArgs e = new ICESendRequestCompleteArgs();
			e.setMessageBroker(this);
			e.setRequest(args.getRequest());
			e.setAddress(args.getAddress());
			e.setAttempt(args.getAttempt());
			e.setMaxAttempts(args.getMaxAttempts());
			e.setTurnRelay(args.getTurnRelay());
			e.setDynamicProperties(args.getDynamicProperties());
			
			args.getOnComplete().invoke(e);
		}
	}

	// Called before sending the request (can cancel the request).
	private boolean raiseSendRequestBeforeSend(ICESendRequestArgs args) {
		// Call callback, if defined.
		if (args.getOnBeforeSend() != null) {
			// The before-send args carry the attempt but not maxAttempts. Cancel starts false, so
			// only a callback that sets it stops the send.
			ICESendRequestBeforeSendArgs e = new ICESendRequestBeforeSendArgs();
			e.setMessageBroker(this);
			e.setRequest(args.getRequest());
			e.setAddress(args.getAddress());
			e.setAttempt(args.getAttempt());
			e.setTurnRelay(args.getTurnRelay());
			e.setDynamicProperties(args.getDynamicProperties());
			e.setCancel(false);
			
			args.getOnBeforeSend().invoke(e);
			
			return !e.getCancel();
		}
		
		return true;
	}
	
	private void sendRequestTimeoutCallback(Object state) throws Exception {
		// Example with maxAttempts 3 and a first attempt of 0: the timeouts at attempts 0, 1 and 2
		// resend with attempts 1, 2 and 3. The timeout at attempt 3 sets attempt 4 and reports
		// "Request timed out." followed by complete. A maxAttempts of 0 or less never times out
		// and keeps resending.
		ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)state;
		
		// Increment the attempt count.
		int attempt = sendRequestArgs.getAttempt() + 1;
		
		// If this the last attempt...
		if (sendRequestArgs.getMaxAttempts() > 0 && sendRequestArgs.getAttempt() >= sendRequestArgs.getMaxAttempts()) {
			sendRequestArgs.setAttempt(attempt);
		
			raiseSendRequestFailure(sendRequestArgs, new Exception("Request timed out."), false);
			raiseSendRequestComplete(sendRequestArgs);
		}
		else {
			// Update attempt count.
			sendRequestArgs.setAttempt(attempt);
		
			// The resend goes back through sendRequest, which runs the before-send callback again,
			// starts a new timer with the doubled delay and replaces the pending entry.
			sendRequest(sendRequestArgs);
		}
	}

	// sockets
	private UdpSocket _socket;
	private VirtualUdpSocket _virtualSocket;
	
	/**
	 * These handlers are attached to _listenArgs and are also invoked directly by listen for
	 * receives that finish synchronously.
	 */
	private SingleAction<UdpReceiveSuccessArgs> _listenReceiveSuccessEvent;
	private SingleAction<UdpReceiveFailureArgs> _listenReceiveFailureEvent;
	private SingleAction<UdpReceiveCompleteArgs> _listenReceiveCompleteEvent;
	
	/**
	 * Holds the requests awaiting a reply, keyed by Base64 transaction ID and guarded by
	 * _transactionsLock.
	 */
	private HashMap<String, ICESendRequestArgs> _pendingTransactions;
	/**
	 * Each request's args hold their current TimeoutTimer under this key. Removing it, on a
	 * response or a send failure, makes later messages for that request raise nothing.
	 */
	private String _timerKey = "fm.icelink.iceUdpMessageBroker.timer";
	private Object _transactionsLock;
	
	// listen properties
	private boolean _listening;
	private Object _listeningLock;
	private UdpReceiveArgs _listenArgs;

	/**
	 * The base retransmission delay, which sendRequest multiplies by a power of two.
	 */
	private static int _retransmissionTimeout = 100;
	
	// callbacks
	private Action4<byte[], TransportAddress, Boolean, Integer> _onData;
	/**
	 * listenReceiveSuccess and the send paths call onData, onRequest, onSendData, onSendRequest
	 * and onSendResponse without checking for null.
	 */
	private Action4<STUNMessage, TransportAddress, Boolean, Integer> _onRequest;
	private Action3<byte[], TransportAddress, TransportAddress> _onSendData;
	private SingleAction<ICESendRequestArgs> _onSendRequest;
	private SingleAction<ICESendResponseArgs> _onSendResponse;

	void setOnData(Action4<byte[], TransportAddress, Boolean, Integer> value) {
		_onData = value;
	}

	void setOnRequest(Action4<STUNMessage, TransportAddress, Boolean, Integer> value) {
		_onRequest = value;
	}
	
	void setOnSendData(Action3<byte[], TransportAddress, TransportAddress> value) {
		_onSendData = value;
	}

	void setOnSendRequest(SingleAction<ICESendRequestArgs> value) {
		_onSendRequest = value;
	}

	void setOnSendResponse(SingleAction<ICESendResponseArgs> value) {
		_onSendResponse = value;
	}

	Action4<byte[], TransportAddress, Boolean, Integer> getOnData() {
		return _onData;
	}

	Action4<STUNMessage, TransportAddress, Boolean, Integer> getOnRequest() {
		return _onRequest;
	}

	Action3<byte[], TransportAddress, TransportAddress> getOnSendData() {
		return _onSendData;
	}

	SingleAction<ICESendRequestArgs> getOnSendRequest() {
		return _onSendRequest;
	}

	SingleAction<ICESendResponseArgs> getOnSendResponse() {
		return _onSendResponse;
	}

	private StreamProtocol _protocol;

	private void setSocket(UdpSocket value) {
		_socket = value;
	}

	private void setVirtualSocket(VirtualUdpSocket value) {
		_virtualSocket = value;
	}

	private void setProtocol(StreamProtocol value) {
		_protocol = value;
	}

	StreamProtocol getProtocol() {
		return _protocol;
	}

	/**
	 * Returns null when the response is acceptable, otherwise the exception to report. The checks
	 * run in the order type, transaction ID, error code, so a wrong type is reported before a bad
	 * ID.
	 */
	private Exception validateResponse(
		ICESendRequestArgs requestArgs,
		STUNMessage response,
		TransportAddress remoteAddress) {
		// If the response was not expected...
		if (requestArgs.getRequest() instanceof STUNBindingRequest && !(response instanceof STUNBindingResponse)) {
			return new STUNInvalidResponseTypeException("Response type is invalid.");
		}
		
		// If the transaction IDs don't match...
		for (int i = 0; i < ArrayExtensions.getLength(requestArgs.getRequest().getTransactionId()); i++) {
			if (requestArgs.getRequest().getTransactionId()[i] != response.getTransactionId()[i]) {
				return new STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
			}
		}
		
		// If the response is an error...
		STUNMessageType messageType = response.getMessageType();
		// The null-safe comparison treats a missing message type as not being an error response,
		// so such a response passes this check.
		if (messageType == null ? messageType == STUNMessageType.ErrorResponse : messageType.equals(STUNMessageType.ErrorResponse)) {
			// Create an exception from the error code, if possible.
			STUNErrorCodeAttribute errorCodeAttribute = response.getErrorCode();
			if (errorCodeAttribute == null) {
				return new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
			}
			
			// A non-null exception from createException is returned as it is. A null result falls
			// through to the unknown-code exception, which carries the numeric code.
			Exception ex = STUNException.createException(errorCodeAttribute.getCode(), response);
			if (ex != null) {
				return ex;
			}
			
			// Otherwise, report an unknown error code.
			return new STUNUnknownErrorCodeException(StringExtensions.format("Server responded with an unknown error code ({0}).", IntegerExtensions.toString(errorCodeAttribute.getCode())), errorCodeAttribute.getCode());
		}
		
		// All tests passed.
		return null;
	}
}
