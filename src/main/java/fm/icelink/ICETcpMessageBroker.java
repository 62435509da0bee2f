/*
 * Carries STUN messages and application data over one stream connection, either a TcpSocket or a
 * VirtualTcpSocket; when both are given, the TcpSocket is used everywhere because each branch
 * checks it first. After startListening, each completed receive issues the next one, and received
 * bytes are gathered, split into whole STUN messages, unwrapped from TURN data indications, then
 * matched by transaction ID against pending requests or passed to the data or request handlers.
 * sendData, sendRequest and sendResponse wrap payloads in a send indication when a relay is given,
 * write them, and report through callbacks. The pending-request map is shared by the send path,
 * the receive path and retransmit timers under _transactionsLock. The setOn* handlers must be set
 * before listening or sending, since they are invoked without checking for null.
 */
package fm.icelink;

import fm.Action3;
import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.BooleanHolder;
import fm.ByteCollection;
import fm.Convert;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSendArgs;
import fm.TcpSendFailureArgs;
import fm.TcpSendSuccessArgs;
import fm.TcpSocket;
import fm.TimeoutTimer;

import java.util.HashMap;

class ICETcpMessageBroker extends ICEMessageBroker
{
    /**
     * Drops the request's pending entry, keyed by the Base64 form of its transaction ID, so later
     * messages with that ID no longer match it and relayed retransmission stops. A missing key is
     * a no-op.
     */
    private void cleanup(STUNMessage request)
    {
        String key = Convert.toBase64String(request.getTransactionId());
        synchronized (_transactionsLock)
        {
            if (_pendingTransactions.containsKey(key))
            {
                HashMapExtensions.remove(_pendingTransactions, key);
            }
        }
    }

    /**
     * Guards every receive, so the loop ends once the socket is closed; called from startListening
     * and after each completed receive.
     */
    private void doListen()
    {
        if (!this.getIsClosed())
        {
            this.listen();
        }
    }

    /**
     * Checks whichever socket is present; a broker built with one socket reports that socket's
     * state.
     */
    public boolean getIsClosed()
    {
        return (this.getSocket() != null && this.getSocket().getIsClosed()) || (this.getVirtualSocket() != null && this.getVirtualSocket().getIsClosed());
    }

    Action3<byte[], TransportAddress /* address */, Boolean /* relayed */> getOnData()
    {
        return _onData;
    }

    /**
     * Receives payloads that are not STUN after unwrapping, with their source address and whether
     * they came through a relay.
     */
    private Action3<byte[], TransportAddress /* address */, Boolean /* relayed */> _onData;

    Action3<STUNMessage, TransportAddress /* address */, Boolean /* relayed */> getOnRequest()
    {
        return _onRequest;
    }

    /**
     * Receives binding requests whose transaction ID matches no pending request, with the same
     * address and relayed flag as the data handler.
     */
    private Action3<STUNMessage, TransportAddress /* address */, Boolean /* relayed */> _onRequest;

    Action3<byte[], TransportAddress /* address */, TransportAddress /* relay */> getOnSendData()
    {
        return _onSendData;
    }

    /**
     * Told of every successful sendData with the bytes actually written, which are wrapped when
     * relayed.
     */
    private Action3<byte[], TransportAddress /* address */, TransportAddress /* relay */> _onSendData;

    SingleAction<ICESendRequestArgs> getOnSendRequest()
    {
        return _onSendRequest;
    }

    /**
     * Told when a request's bytes were handed to the socket, before any response arrives.
     */
    private SingleAction<ICESendRequestArgs> _onSendRequest;

    SingleAction<ICESendResponseArgs> getOnSendResponse()
    {
        return _onSendResponse;
    }

    /**
     * Told when a response's bytes were handed to the socket, before the caller's own success
     * callback.
     */
    private SingleAction<ICESendResponseArgs> _onSendResponse;

    StreamProtocol getProtocol()
    {
        return _protocol;
    }

    private StreamProtocol _protocol;

    public TcpSocket getSocket()
    {
        return _socket;
    }

    private TcpSocket _socket;

    public VirtualTcpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }

    private VirtualTcpSocket _virtualSocket;

    /**
     * Maps a Base64 transaction ID to the args of the request awaiting a response. Entries are
     * added in sendRequest and removed in cleanup; sending the same args again overwrites its own
     * entry under the same key.
     */
    private HashMap<String, ICESendRequestArgs> _pendingTransactions = new HashMap<String, ICESendRequestArgs>();

    /**
     * Guards only _pendingTransactions; callbacks are raised outside it.
     */
    private Object _transactionsLock = new Object();

    /**
     * Holds received bytes that do not yet form a whole STUN message; the receive success handler
     * swaps in an empty collection when parsing throws.
     */
    private ByteCollection _receiveBuffer = new ByteCollection();

    // public

    public ICETcpMessageBroker(TcpSocket socket, VirtualTcpSocket vsocket, StreamProtocol protocol) throws Exception
    {
        // Listening state starts off; _listenArgs is built lazily on the first receive.
        _listening = false;
        _listeningLock = new Object();
        _listenArgs = null;

        // At least one socket is needed; every later method reaches one of them without a null
        // check.
        if (socket == null && vsocket == null)
        {
            throw new Exception("socket cannot be null.");
        }

        this.setProtocol(protocol);
        this.setSocket(socket);
        this.setVirtualSocket(vsocket);

        // The three receive handlers are built once here and reused by _listenArgs for every
        // receive.
        final ICETcpMessageBroker successBroker = this;
        // Handler exceptions are swallowed so that they never propagate back into the socket's
        // receive callbacks. Bytes that fail to parse are dropped, so the next read starts clean.
        _listenReceiveSuccessEvent = new SingleAction<TcpReceiveSuccessArgs>()
        {
            public void invoke(TcpReceiveSuccessArgs e)
            {
                try
                {
                    successBroker.listenReceiveSuccess(e);
                }
                catch (Exception ex)
                {
                    successBroker._receiveBuffer = new ByteCollection();
                }
            }
        };

        final ICETcpMessageBroker failureBroker = this;
        // Failure and completion handlers swallow exceptions for the same reason as the success
        // handler above.
        _listenReceiveFailureEvent = new SingleAction<TcpReceiveFailureArgs>()
        {
            public void invoke(TcpReceiveFailureArgs e)
            {
                try
                {
                    failureBroker.listenReceiveFailure(e);
                }
                catch (Exception ex) { }
            }
        };

        final ICETcpMessageBroker completeBroker = this;
        _listenReceiveCompleteEvent = new SingleAction<TcpReceiveCompleteArgs>()
        {
            public void invoke(TcpReceiveCompleteArgs e)
            {
                try
                {
                    completeBroker.listenReceiveComplete(e);
                }
                catch (Exception ex) { }
            }
        };
    }

    // private

    private void listen()
    {
        try
        {
            // Built once and reused for every receiveAsync call, so each read routes to the same
            // three handlers.
            if (_listenArgs == null)
            {
                TcpReceiveArgs listenArgs = new TcpReceiveArgs(null);
                listenArgs.setOnSuccess(_listenReceiveSuccessEvent);
                listenArgs.setOnFailure(_listenReceiveFailureEvent);
                listenArgs.setOnComplete(_listenReceiveCompleteEvent);
                _listenArgs = listenArgs;
            }

            // The TcpSocket wins whenever it is present, matching the send paths.
            if (this.getSocket() != null)
            {
                this.getSocket().receiveAsync(_listenArgs);
            }
            else
            {
                this.getVirtualSocket().receiveAsync(_listenArgs);
            }
        }
        catch (Exception ex)
        {
            // If a receive cannot even be issued, the socket is closed, which makes getIsClosed
            // true and stops doListen from trying again.
            if (Log.getIsDebugEnabled())
            {
                Log.debug(StringExtensions.format("Could not receive on socket. {0}", ex.getMessage()));
            }

            if (this.getSocket() != null)
            {
                this.getSocket().close();
            }
            else
            {
                this.getVirtualSocket().close();
            }
        }
    }

    /**
     * Failures are not acted on here; the next receive is only ever issued from
     * listenReceiveComplete.
     */
    private void listenReceiveFailure(TcpReceiveFailureArgs e)
    {
        // No op
    }

    /**
     * Each completed read issues the next, forming the receive loop that ends when the socket
     * reports closed.
     */
    private void listenReceiveComplete(TcpReceiveCompleteArgs e)
    {
        this.doListen();
    }

    /**
     * A read from the stream may hold several STUN messages, or part of one: each whole message
     * is handled on its own, and a partial one waits for the rest.
     */
    private void listenReceiveSuccess(TcpReceiveSuccessArgs e) throws Exception
    {
        _receiveBuffer.addRange(e.getBuffer());
        IntegerHolder length = new IntegerHolder(0);
        // parseBytes returns a message and sets length when the buffer starts with a whole one.
        // For example, a 42-byte buffer holding a 32-byte message and 10 bytes of the next: the
        // first pass copies bytes 0 to 31, shrinks the buffer to 10 bytes and dispatches; the
        // second pass finds no whole message, so the 10 bytes wait for more data.
        while (STUNMessage.parseBytes(_receiveBuffer.toArray(), length) != null)
        {
            byte[] message = BitAssistant.subArray(_receiveBuffer.toArray(), 0, length.getValue());
            _receiveBuffer.removeRange(0, length.getValue());
            this.receiveMessage(message);
        }
    }

    private void receiveMessage(byte[] buffer)
    {
        boolean isRelayed = false;
        // A stream has one remote end, so the socket's peer is the source; postProcess swaps in
        // the peer address when the message was relayed.
        TransportAddress address = new TransportAddress(
            (this.getSocket() != null ? this.getSocket().getRemoteIPAddress() : this.getVirtualSocket().getRemoteIPAddress()),
            (this.getSocket() != null ? this.getSocket().getRemotePort() : this.getVirtualSocket().getRemotePort())
        );

        Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
        Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
        BooleanHolder isRelayedHolder = new BooleanHolder(isRelayed);
        STUNMessage message = postProcess(buffer, address, bufferHolder, addressHolder, isRelayedHolder);
        buffer = bufferHolder.getValue();
        address = addressHolder.getValue();
        isRelayed = isRelayedHolder.getValue();

        // A null message means the bytes, after any unwrapping, were not STUN; a data indication
        // carrying media thus reaches onData as the bare media bytes, the peer address and relayed
        // true.
        if (message == null)
        {
            this.getOnData().invoke(buffer, address, isRelayed);
        }
        else
        {
            String key = Convert.toBase64String(message.getTransactionId());
            ICESendRequestArgs sendRequestArgs = null;
            synchronized (_transactionsLock)
            {
                // tryGetValue fills the holder; a miss is forced to null so the branch below can
                // test one value.
                Holder<ICESendRequestArgs> saHolder = new Holder<ICESendRequestArgs>(sendRequestArgs);
                boolean found = HashMapExtensions.tryGetValue(_pendingTransactions, key, saHolder);
                sendRequestArgs = saHolder.getValue();
                if (!found)
                {
                    sendRequestArgs = null;
                }
            }

            // An unmatched message goes to onRequest only when it is a binding request; any other
            // unmatched STUN message, such as a response arriving after its request was cleaned
            // up, is dropped.
            if (sendRequestArgs == null)
            {
                if (message instanceof STUNBindingRequest)
                {
                    this.getOnRequest().invoke(message, address, isRelayed);
                }
            }
            else
            {
                // Success validates first and may turn into a failure; complete is raised after
                // either outcome.
                this.raiseSendRequestSuccess(sendRequestArgs, message, address);
                this.raiseSendRequestComplete(sendRequestArgs);
            }
        }
    }

    /**
     * Unwraps one level of TURN data indication: the holders get the inner payload, the XOR-peer
     * address and relayed true, and the result is the inner payload parsed as STUN, or null when
     * it is not STUN.
     */
    private STUNMessage postProcess(byte[] buffer, TransportAddress address, Holder<byte[]> newBuffer, Holder<TransportAddress> newAddress, BooleanHolder isRelayed)
    {
        STUNMessage message = null;

        try
        {
            message = STUNMessage.parseBytes(buffer);

            if (message instanceof STUNDataIndication)
            {
                STUNDataAttribute data = message.getData();
                STUNXorPeerAddressAttribute xorPeerAddress = message.getXorPeerAddress();

                newBuffer.setValue(data.getData());
                newAddress.setValue(new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort()));
                isRelayed.setValue(true);

                return STUNMessage.parseBytes(newBuffer.getValue());
            }
        }
        catch (Exception ex) { }

        newBuffer.setValue(buffer);
        newAddress.setValue(address);
        isRelayed.setValue(false);

        return message;
    }

    /**
     * With a relay, the payload becomes the data of a send indication whose XOR-peer attribute
     * names the real destination, and the target address becomes the relay. The address is never
     * used to route a stream write; it only reaches the callbacks.
     */
    private void preProcess(byte[] buffer, TransportAddress address, TransportAddress relayAddress, Holder<byte[]> newBuffer, Holder<TransportAddress> newAddress) throws Exception
    {
        if (relayAddress != null)
        {
            STUNSendIndication sendIndication = new STUNSendIndication();
            sendIndication.setXorPeerAddress(new STUNXorPeerAddressAttribute(address.getIPAddress(), address.getPort(), sendIndication.getTransactionId()));
            sendIndication.setData(new STUNDataAttribute(buffer));

            newBuffer.setValue(sendIndication.getBytes());
            newAddress.setValue(relayAddress);
        }
        else
        {
            newBuffer.setValue(buffer);
            newAddress.setValue(address);
        }
    }

    /**
     * Runs for each attempt, including retransmissions, since retransmit re-enters sendRequest.
     * Returning false makes sendRequest return without sending or raising any callback.
     */
    private boolean raiseSendRequestBeforeSend(ICESendRequestArgs sendRequestArgs)
    {
        if (sendRequestArgs.getOnBeforeSend() != null)
        {
            ICESendRequestBeforeSendArgs p = new ICESendRequestBeforeSendArgs();
            p.setMessageBroker(this);
            p.setRequest(sendRequestArgs.getRequest());
            p.setAddress(sendRequestArgs.getAddress());
            p.setAttempt(sendRequestArgs.getAttempt());
            p.setTurnRelay(sendRequestArgs.getTurnRelay());
            p.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            p.setCancel(false);
            sendRequestArgs.getOnBeforeSend().invoke(p);
            return !p.getCancel();
        }
        else
        {
            return true;
        }
    }

    /**
     * Raised after every success or failure outcome; it does not touch the pending map itself.
     */
    private void raiseSendRequestComplete(ICESendRequestArgs sendRequestArgs)
    {
        if (sendRequestArgs.getOnComplete() != null)
        {
            ICESendRequestCompleteArgs p = new ICESendRequestCompleteArgs();
            p.setMessageBroker(this);
            p.setRequest(sendRequestArgs.getRequest());
            p.setAddress(sendRequestArgs.getAddress());
            p.setAttempt(sendRequestArgs.getAttempt());
            p.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            p.setTurnRelay(sendRequestArgs.getTurnRelay());
            p.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            sendRequestArgs.getOnComplete().invoke(p);
        }
    }

    /**
     * Cleanup comes first, so a response arriving during the failure callback no longer matches,
     * and any scheduled retransmit sees the entry gone and stops. stopped is false at every call
     * shown.
     */
    private void raiseSendRequestFailure(ICESendRequestArgs sendRequestArgs, Exception exception, boolean stopped)
    {
        this.cleanup(sendRequestArgs.getRequest());

        if (sendRequestArgs.getOnFailure() != null)
        {
            ICESendRequestFailureArgs p = new ICESendRequestFailureArgs();
            p.setMessageBroker(this);
            p.setRequest(sendRequestArgs.getRequest());
            p.setAddress(sendRequestArgs.getAddress());
            p.setAttempt(sendRequestArgs.getAttempt());
            p.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            p.setTurnRelay(sendRequestArgs.getTurnRelay());
            p.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            p.setException(exception);
            p.setStopped(stopped);
            sendRequestArgs.getOnFailure().invoke(p);
        }
    }

    private void raiseSendRequestSuccess(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress)
    {
        // A matched response can still fail: a wrong type for a binding request, a differing ID,
        // or an error response each yields an exception that is routed to the failure path
        // instead.
        Exception exception = this.validateResponse(sendRequestArgs, response, remoteAddress);

        if (exception == null)
        {
            this.cleanup(sendRequestArgs.getRequest());

            if (sendRequestArgs.getOnSuccess() != null)
            {
                ICESendRequestSuccessArgs p = new ICESendRequestSuccessArgs();
                p.setMessageBroker(this);
                p.setRequest(sendRequestArgs.getRequest());
                p.setAddress(sendRequestArgs.getAddress());
                p.setAttempt(sendRequestArgs.getAttempt());
                p.setMaxAttempts(sendRequestArgs.getMaxAttempts());
                p.setTurnRelay(sendRequestArgs.getTurnRelay());
                p.setDynamicProperties(sendRequestArgs.getDynamicProperties());
                p.setResponse(response);
                p.setRemoteAddress(remoteAddress);
                sendRequestArgs.getOnSuccess().invoke(p);
            }
        }
        else
        {
            this.raiseSendRequestFailure(sendRequestArgs, exception, false);
        }
    }

    /**
     * The response callbacks carry no broker reference, unlike the request callbacks.
     */
    private void raiseSendResponseComplete(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnComplete() != null)
        {
            ICESendResponseCompleteArgs p = new ICESendResponseCompleteArgs();
            p.setResponse(sendResponseArgs.getResponse());
            p.setAddress(sendResponseArgs.getAddress());
            p.setTurnRelay(sendResponseArgs.getTurnRelay());
            p.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnComplete().invoke(p);
        }
    }

    private void raiseSendResponseFailure(ICESendResponseArgs sendResponseArgs, Exception ex)
    {
        if (sendResponseArgs.getOnFailure() != null)
        {
            ICESendResponseFailureArgs p = new ICESendResponseFailureArgs();
            p.setResponse(sendResponseArgs.getResponse());
            p.setAddress(sendResponseArgs.getAddress());
            p.setTurnRelay(sendResponseArgs.getTurnRelay());
            p.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            p.setException(ex);
            sendResponseArgs.getOnFailure().invoke(p);
        }
    }

    private void raiseSendResponseSuccess(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnSuccess() != null)
        {
            ICESendResponseSuccessArgs p = new ICESendResponseSuccessArgs();
            p.setResponse(sendResponseArgs.getResponse());
            p.setAddress(sendResponseArgs.getAddress());
            p.setTurnRelay(sendResponseArgs.getTurnRelay());
            p.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnSuccess().invoke(p);
        }
    }

    /**
     * Writes synchronously and returns the number of bytes written, which includes the send
     * indication's overhead when relayed; returns -1 when the socket is already closed or the
     * write throws. Null arguments throw before the closed check.
     */
    public int sendData(byte[] buffer, TransportAddress address, TransportAddress relayAddress) throws Exception
    {
        if (buffer == null)
        {
            throw new Exception("buffer cannot be null.");
        }

        if (address == null)
        {
            throw new Exception("address cannot be null.");
        }

        if (this.getIsClosed())
        {
            return -1;
        }

        try
        {
            Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
            Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
            this.preProcess(buffer, address, relayAddress, bufferHolder, addressHolder);
            buffer = bufferHolder.getValue();
            address = addressHolder.getValue();

            if (this.getSocket() != null)
            {
                this.getSocket().send(buffer);
            }
            else
            {
                this.getVirtualSocket().send(buffer);
            }

            // When relayed, the handler sees the wrapped bytes and the relay as the destination
            // address, since preProcess replaced both.
            this.getOnSendData().invoke(buffer, address, relayAddress);

            return ArrayExtensions.getLength(buffer);
        }
        catch (Exception ex)
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debug("Could not send on socket.", ex);
            }

            // A failed write closes the socket, ending the receive loop and making later sends
            // return -1.
            if (this.getSocket() != null)
            {
                this.getSocket().close();
            }
            else
            {
                this.getVirtualSocket().close();
            }

            return -1;
        }
    }

    public void sendRequest(final ICESendRequestArgs sendRequestArgs) throws Exception
    {
        if (sendRequestArgs == null)
        {
            throw new Exception("sendRequestArgs cannot be null.");
        }

        // The before-send check runs ahead of the closed check, so a cancelled send raises
        // nothing, not even a closed-socket failure.
        if (!this.raiseSendRequestBeforeSend(sendRequestArgs))
        {
            return;
        }

        try
        {
            if (this.getIsClosed())
            {
                throw new Exception("Socket closed.");
            }

            // The entry is registered before the bytes go out, so a response arriving quickly
            // already finds its request.
            String key = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());
            synchronized (_transactionsLock)
            {
                HashMapExtensions.getItem(_pendingTransactions).put(key, sendRequestArgs);
            }

            // A request relayed to a peer crosses UDP beyond the TURN server, so it is sent again
            // as over UDP (RFC 5389 section 7.2.1): after 100 ms, doubling, until it is answered.
            if (sendRequestArgs.getTurnRelay() != null)
            {
                final ICETcpMessageBroker retransmitBroker = this;
                new TimeoutTimer(new SingleAction<Object>() {
                    public void invoke(Object state) {
                        try {
                            retransmitBroker.retransmit(sendRequestArgs);
                        } catch (Exception ex) { }
                    }
                }, null).start(100 << Math.min(sendRequestArgs.getAttempt(), 16));
            }

            byte[] buffer = sendRequestArgs.getRequest().getBytes();
            TransportAddress address = sendRequestArgs.getAddress();
            Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
            Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
            this.preProcess(buffer, address, sendRequestArgs.getTurnRelay(), bufferHolder, addressHolder);
            buffer = bufferHolder.getValue();
            address = addressHolder.getValue();

            if (this.getSocket() != null)
            {
                // The request args ride along as the send state and are read back in
                // sendRequestSuccess and sendRequestFailure.
                TcpSendArgs sendArgs = new TcpSendArgs(buffer, sendRequestArgs);
                final ICETcpMessageBroker sendSuccessBroker = this;
                sendArgs.setOnSuccess(new SingleAction<TcpSendSuccessArgs>() {
                    public void invoke(TcpSendSuccessArgs e) {
                        try {
                            sendSuccessBroker.sendRequestSuccess(e);
                        } catch (Exception ex) { }
                    }
                });
                final ICETcpMessageBroker sendFailureBroker = this;
                sendArgs.setOnFailure(new SingleAction<TcpSendFailureArgs>() {
                    public void invoke(TcpSendFailureArgs e) {
                        try {
                            sendFailureBroker.sendRequestFailure(e);
                        } catch (Exception ex) { }
                    }
                });

                this.getSocket().sendAsync(sendArgs);
            }
            else
            {
                TcpSendArgs sendArgs = new TcpSendArgs(buffer, sendRequestArgs);
                final ICETcpMessageBroker virtualSuccessBroker = this;
                sendArgs.setOnSuccess(new SingleAction<TcpSendSuccessArgs>() {
                    public void invoke(TcpSendSuccessArgs e) {
                        try {
                            virtualSuccessBroker.sendRequestSuccess(e);
                        } catch (Exception ex) { }
                    }
                });
                final ICETcpMessageBroker virtualFailureBroker = this;
                sendArgs.setOnFailure(new SingleAction<TcpSendFailureArgs>() {
                    public void invoke(TcpSendFailureArgs e) {
                        try {
                            virtualFailureBroker.sendRequestFailure(e);
                        } catch (Exception ex) { }
                    }
                });

                this.getVirtualSocket().sendAsync(sendArgs);
            }
        }
        catch (Exception ex)
        {
            this.raiseSendRequestFailure(sendRequestArgs, new Exception(StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex), false);
            this.raiseSendRequestComplete(sendRequestArgs);
        }
    }

    /**
     * Sends a relayed request again while it is unanswered, or fails it once its attempts (when
     * limited) have run out.
     */
    private void retransmit(ICESendRequestArgs sendRequestArgs) throws Exception
    {
        synchronized (_transactionsLock)
        {
            // Compares by reference: the timer stops if the entry was removed by success or
            // failure, or replaced by a different args object with the same transaction ID.
            if (_pendingTransactions.get(Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId())) != sendRequestArgs)
            {
                return;
            }
        }

        // A maxAttempts of zero or less means no limit; with 3, the timer that fires once attempt
        // has reached 3 fails the request as timed out instead of sending again.
        if (sendRequestArgs.getMaxAttempts() > 0 && sendRequestArgs.getAttempt() >= sendRequestArgs.getMaxAttempts())
        {
            this.raiseSendRequestFailure(sendRequestArgs, new Exception("Request timed out."), false);
            this.raiseSendRequestComplete(sendRequestArgs);
            return;
        }

        // The same request object, and so the same transaction ID, is sent again; sendRequest runs
        // the before-send check again, re-registers the entry and schedules the next, longer
        // timer.
        sendRequestArgs.setAttempt(sendRequestArgs.getAttempt() + 1);
        this.sendRequest(sendRequestArgs);
    }

    private void sendRequestFailure(TcpSendFailureArgs e)
    {
        ICESendRequestArgs sendRequestArgs  = (ICESendRequestArgs)e.getState();
        Exception innerException = e.getException();

        // When the socket is closed, its own exception is replaced by a plain "Socket closed."
        // cause.
        if (this.getIsClosed())
        {
            innerException = new Exception("Socket closed.");
        }

        this.raiseSendRequestFailure(sendRequestArgs, new Exception(StringExtensions.format("Could not send request. {0}", innerException.getMessage()), innerException), false);
        this.raiseSendRequestComplete(sendRequestArgs);
    }

    private void sendRequestSuccess(TcpSendSuccessArgs e)
    {
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)e.getState();
        // Only the handoff is reported here; the caller's success and complete callbacks wait for
        // a matching response in receiveMessage.
        this.getOnSendRequest().invoke(sendRequestArgs);
    }

    /**
     * Unlike requests, responses get no before-send check, no pending entry and no retransmission,
     * since no reply is expected.
     */
    public void sendResponse(final ICESendResponseArgs sendResponseArgs) throws Exception
    {
        if (sendResponseArgs == null)
        {
            throw new Exception("sendResponseArgs cannot be null.");
        }

        try
        {
            if (this.getIsClosed())
            {
                throw new Exception("Socket closed.");
            }

            byte[] buffer = sendResponseArgs.getResponse().getBytes();
            TransportAddress address = sendResponseArgs.getAddress();
            Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
            Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
            this.preProcess(buffer, address, sendResponseArgs.getTurnRelay(), bufferHolder, addressHolder);
            buffer = bufferHolder.getValue();
            address = addressHolder.getValue();

            if (this.getSocket() != null)
            {
                TcpSendArgs sendArgs = new TcpSendArgs(buffer, sendResponseArgs);
                final ICETcpMessageBroker sendSuccessBroker = this;
                sendArgs.setOnSuccess(new SingleAction<TcpSendSuccessArgs>() {
                    public void invoke(TcpSendSuccessArgs e) {
                        try {
                            sendSuccessBroker.sendResponseSuccess(e);
                        } catch (Exception ex) { }
                    }
                });
                final ICETcpMessageBroker sendFailureBroker = this;
                sendArgs.setOnFailure(new SingleAction<TcpSendFailureArgs>() {
                    public void invoke(TcpSendFailureArgs e) {
                        try {
                            sendFailureBroker.sendResponseFailure(e);
                        } catch (Exception ex) { }
                    }
                });

                this.getSocket().sendAsync(sendArgs);
            }
            else
            {
                TcpSendArgs sendArgs = new TcpSendArgs(buffer, sendResponseArgs);
                final ICETcpMessageBroker virtualSuccessBroker = this;
                sendArgs.setOnSuccess(new SingleAction<TcpSendSuccessArgs>() {
                    public void invoke(TcpSendSuccessArgs e) {
                        try {
                            virtualSuccessBroker.sendResponseSuccess(e);
                        } catch (Exception ex) { }
                    }
                });
                final ICETcpMessageBroker virtualFailureBroker = this;
                sendArgs.setOnFailure(new SingleAction<TcpSendFailureArgs>() {
                    public void invoke(TcpSendFailureArgs e) {
                        try {
                            virtualFailureBroker.sendResponseFailure(e);
                        } catch (Exception ex) { }
                    }
                });

                this.getVirtualSocket().sendAsync(sendArgs);
            }
        }
        catch (Exception ex)
        {
            this.raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
            this.raiseSendResponseComplete(sendResponseArgs);
        }
    }

    private void sendResponseFailure(TcpSendFailureArgs e)
    {
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)e.getState();
        Exception innerException = e.getException();

        if (this.getIsClosed())
        {
            innerException = new Exception("Socket closed.");
        }

        // Failure is followed by complete, so callers can rely on complete after either outcome.
        this.raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not end sending response. {0}", innerException.getMessage()), innerException));
        this.raiseSendResponseComplete(sendResponseArgs);
    }

    private void sendResponseSuccess(TcpSendSuccessArgs e)
    {
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)e.getState();
        // The broker-level handler runs first, then the caller's success and complete callbacks,
        // all as soon as the bytes are handed off.
        this.getOnSendResponse().invoke(sendResponseArgs);
        this.raiseSendResponseSuccess(sendResponseArgs);
        this.raiseSendResponseComplete(sendResponseArgs);
    }

    void setOnData(Action3<byte[], TransportAddress /* address */, Boolean /* relayed */> value)
    {
        _onData = value;
    }

    void setOnRequest(Action3<STUNMessage, TransportAddress /* address */, Boolean /* relayed */> value)
    {
        _onRequest = value;
    }

    void setOnSendData(Action3<byte[], TransportAddress /* address */, TransportAddress /* relay */> value)
    {
        _onSendData = value;
    }

    void setOnSendRequest(SingleAction<ICESendRequestArgs> value)
    {
        _onSendRequest = value;
    }

    void setOnSendResponse(SingleAction<ICESendResponseArgs> value)
    {
        _onSendResponse = value;
    }

    private void setProtocol(StreamProtocol value)
    {
        _protocol = value;
    }

    private void setSocket(TcpSocket value)
    {
        _socket = value;
    }

    private void setVirtualSocket(VirtualTcpSocket value)
    {
        _virtualSocket = value;
    }

    public void startListening()
    {
        // The flag is set under the lock, so concurrent or repeated calls start only one receive
        // loop.
        synchronized (_listeningLock)
        {
            if (_listening)
            {
                return;
            }

            _listening = true;
        }

        this.doListen();
    }

    private SingleAction<TcpReceiveCompleteArgs> _listenReceiveCompleteEvent;

    private SingleAction<TcpReceiveFailureArgs> _listenReceiveFailureEvent;

    private SingleAction<TcpReceiveSuccessArgs> _listenReceiveSuccessEvent;

    /**
     * Only ever changes from false to true, so calling startListening again after the socket
     * closes does nothing.
     */
    private boolean _listening;
    private Object _listeningLock;
    private TcpReceiveArgs _listenArgs;

    private Exception validateResponse(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress)
    {
        // Only binding requests constrain the response type; any other request accepts whatever
        // type matched its transaction ID.
        if (sendRequestArgs.getRequest() instanceof STUNBindingRequest && (!(response instanceof STUNBindingResponse)))
        {
            return new STUNInvalidResponseTypeException("Response type is invalid.");
        }

        // Compares over the request ID's length; because receiveMessage matched on the same
        // encoded ID, this confirms the bytes agree.
        for (int i = 0; i < ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); i++)
        {
            if (sendRequestArgs.getRequest().getTransactionId()[i] != response.getTransactionId()[i])
            {
                return new STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
            }
        }

        STUNMessageType messageType = response.getMessageType();
        // Compares without dereferencing a null message type.
        if (messageType == null ? messageType == STUNMessageType.ErrorResponse : messageType.equals(STUNMessageType.ErrorResponse))
        {
            STUNErrorCodeAttribute errorCode = response.getErrorCode();

            if (errorCode == null)
            {
                return new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
            }

            // createException maps an error code to a specific exception; a null result means the
            // code is unmapped, and it is then reported together with the code itself.
            Exception exception = STUNException.createException(errorCode.getCode(), response);

            if (exception == null)
            {
                return new STUNUnknownErrorCodeException(StringExtensions.format("Server responded with an unknown error code ({0}).", IntegerExtensions.toString(errorCode.getCode())), errorCode.getCode());
            }

            return exception;
        }

        // Null tells raiseSendRequestSuccess the response is acceptable.
        return null;
    }
}
