package fm.icelink;

import fm.BitAssistant;
import fm.BooleanHolder;
import fm.Crypto;
import fm.Delegate;
import fm.Holder;
import fm.Log;
import fm.SingleAction;
import fm.SingleFunction;
import fm.TcpSocket;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSocket;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A STUN (RFC 5389) and TURN (RFC 5766, and TCP allocations from RFC 6062) server on one IP
 * address and port, over UDP and TCP. TURN requests use long-term credentials: the realm given
 * here, nonces the server hands out, and passwords the owner looks up by username. The owner sees
 * each request through the event (see EventType) and can cancel the Before events, which turns
 * the request into a 403 (Forbidden) error response.
 */
public class Server {
    /**
     * Allocation lifetimes in seconds (RFC 5766 section 2.2).
     */
    static final int DefaultLifetime = 600;
    /**
     * getLifetime clamps a requested LIFETIME into the range from DefaultLifetime to this: 100
     * gives 600, 1800 stays 1800, 7200 gives 3600.
     */
    static final int MaxLifetime = 3600;

    /**
     * Milliseconds a nonce stays valid; after that a request carrying it gets 438 (Stale Nonce).
     */
    static final int NonceLifetime = 3600000;

    /**
     * The REQUESTED-TRANSPORT protocol numbers of UDP and TCP.
     */
    static final int UdpProtocol = 17;
    static final int TcpProtocol = 6;

    private String _ipAddress;
    private int _port;
    private String _realm;
    private SingleFunction<String, String> _passwordCallback;
    private UdpSocket _udpSocket;
    private TcpSocket _tcpSocket;
    private SingleAction<ServerEventArgs> _onEvent;
    /**
     * One allocation per client transport address. Shared by the UDP receive path, TCP connections
     * and expiry, so every access locks the map itself.
     */
    private final HashMap<TransportAddress, TURNAllocation> _allocations = new HashMap<TransportAddress, TURNAllocation>();
    /**
     * Guarded by its own lock. Closed connections are pruned only when a new one is accepted, so
     * lookups must tolerate closed entries.
     */
    private final ArrayList<TURNTcpConnection> _tcpConnections = new ArrayList<TURNTcpConnection>();
    /**
     * Maps each nonce handed out to its expiry time in epoch milliseconds. Expired entries are
     * pruned only in createNonce.
     */
    private final HashMap<String, Long> _nonces = new HashMap<String, Long>();

    /**
     * Creates a server; start makes it listen.
     *
     * @param ipAddress The address to listen on; relayed addresses are taken on it too.
     * @param port The UDP and TCP port, or 0 for a free one (see getPort).
     * @param realm The long-term credential realm.
     * @param passwordCallback Gives the password of a username, or null for an unknown user.
     */
    public Server(String ipAddress, int port, String realm, SingleFunction<String, String> passwordCallback) {
        _ipAddress = ipAddress;
        _port = port;
        _realm = realm;
        _passwordCallback = passwordCallback;
    }

    public String getIPAddress() {
        return _ipAddress;
    }

    /**
     * The port listened on; once started, the one picked when 0 was given.
     */
    public int getPort() {
        return _port;
    }

    /**
     * Adds a handler raised for each event (see ServerEventArgs.getEventType).
     */
    public synchronized void addOnEvent(SingleAction<ServerEventArgs> value) {
        _onEvent = Delegate.combine(_onEvent, value);
    }

    public synchronized void removeOnEvent(SingleAction<ServerEventArgs> value) {
        _onEvent = Delegate.remove(_onEvent, value);
    }

    /**
     * Binds the UDP socket and then the TCP socket on the same port, and starts serving.
     */
    public void start() throws Exception {
        BooleanHolder inUse = new BooleanHolder(false);
        // bind reports a busy port through inUse rather than by throwing, so each bind is followed
        // by a check of the holder.
        _udpSocket = new UdpSocket(isIPv6(_ipAddress));
        _udpSocket.bind(_ipAddress, _port, inUse);
        if (!inUse.getValue()) {
            // With port 0 the UDP bind picks the port. Copying it here makes TCP bind the same
            // number, and getPort reports it.
            _port = _udpSocket.getLocalPort();
            _tcpSocket = new TcpSocket(isIPv6(_ipAddress));
            _tcpSocket.bind(_ipAddress, _port, inUse);
        }
        if (inUse.getValue()) {
            // Closes whichever socket did bind, so a failed start leaves nothing open.
            stop();
            throw new Exception(fm.StringExtensions.format("Port {0} is in use.", String.valueOf(_port)));
        }
        receive(_udpSocket, new SingleAction<UdpReceiveSuccessArgs>() {
            public void invoke(UdpReceiveSuccessArgs e) {
                processUdp(e);
            }
        });
        Thread accept = new Thread(new Runnable() {
            public void run() {
                acceptTcp();
            }
        }, "Server TCP " + _port);
        // A daemon thread, so a blocked accept does not keep the process alive.
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Closes the sockets, TCP connections and allocations.
     */
    public void stop() {
        // Null checks let stop run before start, or after a start that failed part way.
        if (_udpSocket != null) {
            _udpSocket.close();
        }
        if (_tcpSocket != null) {
            _tcpSocket.close();
        }
        synchronized (_tcpConnections) {
            for (TURNTcpConnection connection : _tcpConnections) {
                connection.getSocket().close();
            }
            _tcpConnections.clear();
        }
        ArrayList<TURNAllocation> allocations;
        synchronized (_allocations) {
            // Copies and clears under the lock, then closes outside it, so the map's lock is not
            // held while each allocation closes.
            allocations = new ArrayList<TURNAllocation>(_allocations.values());
            _allocations.clear();
        }
        for (TURNAllocation allocation : allocations) {
            allocation.close();
        }
    }

    static boolean isIPv6(String ipAddress) {
        return LocalNetwork.getAddressType(ipAddress) == AddressType.IPv6;
    }

    /**
     * Hands each datagram that arrives on socket to onReceive, one at a time, until it closes.
     */
    static void receive(final UdpSocket socket, final SingleAction<UdpReceiveSuccessArgs> onReceive) {
        // One args object serves every receive on this socket. onSuccess handles a datagram that
        // completes later and then re-arms the receive.
        UdpReceiveArgs args = new UdpReceiveArgs(null);
        args.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>() {
            public void invoke(UdpReceiveSuccessArgs e) {
                onReceive.invoke(e);
                receive(socket, onReceive);
            }
        });
        Holder<UdpReceiveSuccessArgs> success = new Holder<UdpReceiveSuccessArgs>(null);
        try {
            // When receiveAsync fills success at once, the datagram is handled in this loop, and
            // the loop asks again, until a receive is left pending.
            while (socket.receiveAsync(args, success, new Holder<UdpReceiveFailureArgs>(null), new Holder<UdpReceiveCompleteArgs>(null)) && success.getValue() != null) {
                onReceive.invoke(success.getValue());
                // Cleared so the next pass only acts on a datagram that receive just delivered.
                success.setValue(null);
            }
        } catch (Exception ex) {
            // Any failure, including the socket closing, ends the receive chain on this socket.
            Log.debug("Could not receive on server UDP socket.", ex);
        }
    }

    // Gives each accepted TCP connection its own TURNTcpConnection, until the socket closes.
    private void acceptTcp() {
        // Kept in a local so the loop keeps watching the socket it started with.
        TcpSocket listener = _tcpSocket;
        while (!listener.getIsClosed()) {
            try {
                TURNTcpConnection connection = new TURNTcpConnection(this, listener.accept(), null);
                synchronized (_tcpConnections) {
                    // Walks backwards so removing by index does not skip the entry that shifts
                    // into place.
                    for (int i = _tcpConnections.size() - 1; i >= 0; i--) {
                        if (_tcpConnections.get(i).getIsClosed()) {
                            _tcpConnections.remove(i);
                        }
                    }
                    _tcpConnections.add(connection);
                }
                // Listening starts only after the connection is in the list, so requests it
                // handles can already find it by lookup.
                connection.startListening();
            } catch (Exception ex) {
                // accept fails when stop closes the listener, and that is not logged as an error.
                // Any failure ends this thread.
                if (!listener.getIsClosed()) {
                    Log.error("Could not accept on server TCP socket.", ex);
                }
                return;
            }
        }
    }

    private void processUdp(UdpReceiveSuccessArgs received) {
        TransportAddress client = new TransportAddress(received.getRemoteIPAddress(), received.getRemotePort());
        try {
            STUNMessage request = STUNMessage.parseBytes(received.getBuffer());
            // Unparsable datagrams and stray responses are dropped without a reply.
            if (request == null || request.getMessageType() == STUNMessageType.SuccessResponse || request.getMessageType() == STUNMessageType.ErrorResponse) {
                return;
            }
            // Set by authenticate, so only requests that passed authentication get a signed
            // response.
            Holder<byte[]> key = new Holder<byte[]>(null);
            STUNMessage response;
            try {
                response = processUdpRequest(request, client, key);
            } catch (Exception ex) {
                // Indications get no error response.
                response = (request.getMessageType() == STUNMessageType.Request) ? createExceptionResponse(request, client, ex) : null;
                // Error responses are never signed, even when authenticate set the key before a
                // later step failed.
                key.setValue(null);
            }
            if (response != null) {
                if (key.getValue() != null) {
                    // MESSAGE-INTEGRITY is added before FINGERPRINT, which RFC 5389 requires to be
                    // the last attribute.
                    response.setMessageIntegrity(new STUNMessageIntegrityAttribute(key.getValue()));
                    response.setFingerprint(new STUNFingerprintAttribute());
                }
                _udpSocket.send(response.getBytes(), client.getIPAddress(), client.getPort());
            }
        } catch (Exception ex) {
            Log.debug("Could not process server UDP datagram.", ex);
        }
    }

    // Serves a request or indication that came over UDP; gives the response, null for none.
    private STUNMessage processUdpRequest(STUNMessage request, TransportAddress client, Holder<byte[]> key) throws Exception {
        STUNMessage response = null;
        ServerEventArgs e = new ServerEventArgs(this, client);
        if (request instanceof STUNSendIndication) {
            processSendIndication(request, client, ProtocolType.Udp, e);
        } else if (request instanceof STUNBindingRequest) {
            if (raiseBeforeEvent(EventType.BeforeBinding, ProtocolType.Udp, e)) {
                // Binding needs no credentials. The XOR-MAPPED-ADDRESS is the address the datagram
                // came from.
                response = new STUNBindingResponse(request.getTransactionId(), true);
                response.setXorMappedAddress(new STUNXorMappedAddressAttribute(client.getIPAddress(), client.getPort(), request.getTransactionId()));
                raiseAfterEvent(EventType.AfterBinding, ProtocolType.Udp, e);
            } else {
                response = createErrorResponse(request, client, e.getCancelledError());
            }
        } else if (request instanceof STUNAllocateRequest) {
            // Before handlers see only the request. After handlers get the request with its
            // response.
            e.setAllocateInfo(new AllocateInfo(request));
            if (raiseBeforeEvent(EventType.BeforeAllocate, ProtocolType.Udp, e)) {
                // The UDP path has no use for the allocation itself, so its holder is discarded.
                response = processAllocateRequest((STUNAllocateRequest)request, ProtocolType.Udp, new TransportAddress(_ipAddress, _port), _udpSocket, null, client, key, new Holder<TURNAllocation>(null));
                e.setAllocateInfo(new AllocateInfo(request, response));
                raiseAfterEvent(EventType.AfterAllocate, ProtocolType.Udp, e);
            } else {
                response = createErrorResponse(request, client, e.getCancelledError());
            }
        } else if (request instanceof STUNRefreshRequest) {
            e.setRefreshInfo(new RefreshInfo(request));
            if (raiseBeforeEvent(EventType.BeforeRefresh, ProtocolType.Udp, e)) {
                response = processRefreshRequest((STUNRefreshRequest)request, client, key);
                e.setRefreshInfo(new RefreshInfo(request, response));
                raiseAfterEvent(EventType.AfterRefresh, ProtocolType.Udp, e);
            } else {
                response = createErrorResponse(request, client, e.getCancelledError());
            }
        } else if (request instanceof STUNCreatePermissionRequest) {
            e.setCreatePermissionInfo(new CreatePermissionInfo(request));
            if (raiseBeforeEvent(EventType.BeforeCreatePermission, ProtocolType.Udp, e)) {
                response = processCreatePermissionRequest((STUNCreatePermissionRequest)request, client, key);
                e.setCreatePermissionInfo(new CreatePermissionInfo(request, response));
                raiseAfterEvent(EventType.AfterCreatePermission, ProtocolType.Udp, e);
            } else {
                response = createErrorResponse(request, client, e.getCancelledError());
            }
        } else {
            // Connect and ConnectionBind need a TCP control connection; stray Data indications
            // are dropped by the caller.
            throw new STUNBadRequestException();
        }
        return response;
    }

    /**
     * Raises a Before event; false when the owner cancelled it.
     */
    boolean raiseBeforeEvent(EventType type, ProtocolType protocol, ServerEventArgs e) {
        raiseEvent(type, protocol, e);
        return !e.getCancelled();
    }

    void raiseAfterEvent(EventType type, ProtocolType protocol, ServerEventArgs e) {
        // TURNTcpConnection stops at binding the data connection to its control connection
        // (relayBufferToPeer forwards nothing), so the bytes are wired to the peer here.
        if (type == EventType.AfterConnectionBind && e.getConnectionBindInfo().getSuccess()) {
            // Runs before the handlers, so they see AfterConnectionBind with the data already
            // wired.
            relayTcp(e);
        }
        raiseEvent(type, protocol, e);
    }

    private void raiseEvent(EventType type, ProtocolType protocol, ServerEventArgs e) {
        e.setEventType(type);
        e.setProtocolType(protocol);
        SingleAction<ServerEventArgs> onEvent;
        // The handler is read under the same lock that add and remove take. It is invoked outside
        // the lock, so a handler may add or remove handlers.
        synchronized (this) {
            onEvent = _onEvent;
        }
        if (onEvent != null) {
            onEvent.invoke(e);
        }
    }

    /**
     * Makes an allocation (RFC 5766 section 6.2, RFC 6062 section 5.1 for TCP).
     *
     * @param socket The server socket the request came in on (or virtualSocket), null over TCP.
     */
    STUNMessage processAllocateRequest(STUNAllocateRequest request, ProtocolType protocol, TransportAddress serverAddress, UdpSocket socket, VirtualUdpSocket virtualSocket, TransportAddress clientAddress, Holder<byte[]> longTermKey, Holder<TURNAllocation> allocationHolder) throws Exception {
        // checkNonce must come first: it ensures MESSAGE-INTEGRITY and USERNAME are present, and
        // authenticate and the username lookup below read both without null checks.
        checkNonce(request, clientAddress, RelayOperation.Allocate);
        authenticate(request, clientAddress, RelayOperation.Allocate, longTermKey);
        STUNRequestedTransportAttribute transport = request.getRequestedTransport();
        if (transport == null) {
            throw new STUNBadRequestException();
        }
        // A TCP relay needs a TCP control connection; a UDP relay is served over either.
        if (transport.getProtocol() != UdpProtocol && (transport.getProtocol() != TcpProtocol || protocol != ProtocolType.Tcp)) {
            throw new STUNUnsupportedTransportProtocolException();
        }
        String username = request.getUsername().getValue();
        // The object is built outside the lock but opened only inside it, so a duplicate request
        // drops it unopened.
        TURNAllocation allocation = (transport.getProtocol() == TcpProtocol) ? new TURNTcpAllocation(this, clientAddress, username) : new TURNAllocation(this, clientAddress, username, socket, virtualSocket);
        synchronized (_allocations) {
            // A second Allocate from the same client address fails here while its first allocation
            // exists.
            if (_allocations.containsKey(clientAddress)) {
                throw new STUNAllocationMismatchException();
            }
            // Opening and inserting under one lock keeps the check and the insert atomic. If open
            // throws, nothing is stored.
            allocation.open(serverAddress.getIPAddress(), request.getEvenPort() != null);
            _allocations.put(clientAddress, allocation);
        }
        int lifetime = getLifetime(request);
        allocation.refresh(lifetime);
        // Lets a TCP caller reach the allocation it just made.
        allocationHolder.setValue(allocation);

        STUNAllocateResponse response = new STUNAllocateResponse(request.getTransactionId(), true);
        TransportAddress relayedAddress = allocation.getRelayedAddress();
        response.setXorRelayedAddress(new STUNXorRelayedAddressAttribute(relayedAddress.getIPAddress(), relayedAddress.getPort(), request.getTransactionId()));
        response.setXorMappedAddress(new STUNXorMappedAddressAttribute(clientAddress.getIPAddress(), clientAddress.getPort(), request.getTransactionId()));
        // The response carries the clamped lifetime, not the requested one.
        response.setLifetime(new STUNLifetimeAttribute(lifetime));
        Log.debugFormat("Allocated {0} for {1}.", relayedAddress.toString(), clientAddress.toString());
        return response;
    }

    /**
     * Refreshes an allocation, or deletes it for a LIFETIME of 0 (RFC 5766 section 7.2).
     */
    STUNMessage processRefreshRequest(STUNRefreshRequest request, TransportAddress clientAddress, Holder<byte[]> longTermKey) throws Exception {
        checkNonce(request, clientAddress, RelayOperation.Refresh);
        authenticate(request, clientAddress, RelayOperation.Refresh, longTermKey);
        TURNAllocation allocation = getAllocation(request, clientAddress);
        STUNLifetimeAttribute requested = request.getLifetime();
        // Only an explicit 0 deletes. A missing LIFETIME gives the default 600, and 1 is raised to
        // 600.
        int lifetime = (requested != null && requested.getLifetime() == 0) ? 0 : getLifetime(request);
        if (lifetime == 0) {
            removeAllocation(allocation);
        } else {
            allocation.refresh(lifetime);
        }
        STUNRefreshResponse response = new STUNRefreshResponse(request.getTransactionId(), true);
        // Echoes the lifetime applied, 0 when the allocation was deleted.
        response.setLifetime(new STUNLifetimeAttribute(lifetime));
        return response;
    }

    /**
     * Installs a permission for the peer's IP address (RFC 5766 section 9.2).
     */
    STUNMessage processCreatePermissionRequest(STUNCreatePermissionRequest request, TransportAddress clientAddress, Holder<byte[]> longTermKey) throws Exception {
        checkNonce(request, clientAddress, RelayOperation.CreatePermission);
        authenticate(request, clientAddress, RelayOperation.CreatePermission, longTermKey);
        TURNAllocation allocation = getAllocation(request, clientAddress);
        STUNXorPeerAddressAttribute peer = request.getXorPeerAddress();
        if (peer == null) {
            throw new STUNBadRequestException();
        }
        // Permissions are by IP address only, so every port of that peer is covered.
        allocation.addPermission(peer.getIPAddress());
        return new STUNCreatePermissionResponse(request.getTransactionId(), true);
    }

    /**
     * Relays a Send indication, over UDP or a TCP control connection, to a permitted peer; others
     * are dropped (RFC 5766 section 10.2).
     */
    void processSendIndication(STUNMessage indication, TransportAddress clientAddress, ProtocolType protocol, ServerEventArgs e) throws Exception {
        TURNAllocation allocation;
        // Indications are not authenticated. They are matched to an allocation only by the client
        // address they came from.
        synchronized (_allocations) {
            allocation = _allocations.get(clientAddress);
        }
        STUNXorPeerAddressAttribute peer = indication.getXorPeerAddress();
        // Any missing piece, a TCP allocation or a peer without permission drops the indication
        // silently, since indications get no response.
        if (allocation == null || allocation instanceof TURNTcpAllocation || peer == null || indication.getData() == null || !allocation.hasPermission(peer.getIPAddress())) {
            return;
        }
        e.setSendInfo(new SendInfo(indication));
        // A cancelled BeforeSend drops the data with no error, for the same reason.
        if (raiseBeforeEvent(EventType.BeforeSend, protocol, e)) {
            allocation.sendToPeer(indication.getData().getData(), peer.getIPAddress(), peer.getPort());
            raiseAfterEvent(EventType.AfterSend, protocol, e);
        }
    }

    /**
     * Passes a datagram a peer sent to a relayed address on to the client as a Data indication,
     * if the peer has a permission (RFC 5766 section 10.3).
     */
    void processPeerData(TURNAllocation allocation, UdpReceiveSuccessArgs received) {
        // Checked by IP address only, like the permissions installed by CreatePermission.
        if (!allocation.hasPermission(received.getRemoteIPAddress())) {
            return;
        }
        try {
            STUNDataIndication indication = new STUNDataIndication();
            indication.setXorPeerAddress(new STUNXorPeerAddressAttribute(received.getRemoteIPAddress(), received.getRemotePort(), indication.getTransactionId()));
            indication.setData(new STUNDataAttribute(received.getBuffer()));
            ServerEventArgs e = new ServerEventArgs(this, allocation.getClientAddress());
            e.setReceiveInfo(new ReceiveInfo(indication));
            raiseBeforeEvent(EventType.BeforeReceive, ProtocolType.Udp, e);
            allocation.sendToClient(indication.getBytes());
            raiseAfterEvent(EventType.AfterReceive, ProtocolType.Udp, e);
        } catch (Exception ex) {
            Log.debug("Could not relay peer data to client.", ex);
        }
    }

    // Wires the peer connection of a TCP allocation to the client data connection just bound.
    private void relayTcp(ServerEventArgs e) {
        Holder<TURNTcpConnection> control = new Holder<TURNTcpConnection>(null);
        // The CONNECTION-ID in the ConnectionBind identifies the control connection, and through
        // it the allocation.
        if (!tryGetTcpConnection(e.getConnectionBindInfo().getConnectionId(), control)) {
            return;
        }
        TURNTcpConnection data = null;
        synchronized (_tcpConnections) {
            // No break, so if several data connections match the remote address, the last one in
            // the list is used.
            for (TURNTcpConnection connection : _tcpConnections) {
                if (connection.getType() == TURNTcpConnectionType.ClientData && connection.getClientAddress().equals(e.getRemoteAddress())) {
                    data = connection;
                }
            }
        }
        TURNAllocation allocation;
        synchronized (_allocations) {
            // Allocations are keyed by the control connection's client address, not by the data
            // connection's address.
            allocation = _allocations.get(control.getValue().getClientAddress());
        }
        try {
            // When the data connection or a TCP allocation is not found, nothing is relayed and
            // nothing is reported.
            if (data != null && allocation instanceof TURNTcpAllocation) {
                ((TURNTcpAllocation)allocation).relay(data);
            }
        } catch (Exception ex) {
            Log.debug("Could not relay TCP data connection.", ex);
        }
    }

    /**
     * Sends a message to a client over its TCP control connection.
     */
    void sendToTcpClient(TransportAddress clientAddress, byte[] bytes) throws Exception {
        TURNTcpConnection control = null;
        synchronized (_tcpConnections) {
            // The last matching control connection wins. Unlike tryGetTcpConnection, closed ones
            // are not skipped here.
            for (TURNTcpConnection connection : _tcpConnections) {
                if (connection.getType() == TURNTcpConnectionType.Control && connection.getClientAddress().equals(clientAddress)) {
                    control = connection;
                }
            }
        }
        if (control == null) {
            throw new Exception("Client has no control connection.");
        }
        // Sent after releasing the list lock, so a slow send does not block accepts or lookups.
        control.getSocket().send(bytes);
    }

    /**
     * Finds the control connection that holds a peer connection with this CONNECTION-ID.
     */
    boolean tryGetTcpConnection(long connectionId, Holder<TURNTcpConnection> connection) {
        synchronized (_tcpConnections) {
            for (TURNTcpConnection c : _tcpConnections) {
                // Closed connections are skipped, so a stale CONNECTION-ID does not match.
                if (c.getType() == TURNTcpConnectionType.Control && c.getConnectionId() == connectionId && !c.getIsClosed()) {
                    connection.setValue(c);
                    return true;
                }
            }
        }
        return false;
    }

    // The allocation of a client, made with the request's username (437, 441).
    private TURNAllocation getAllocation(STUNMessage request, TransportAddress clientAddress) throws Exception {
        TURNAllocation allocation;
        synchronized (_allocations) {
            allocation = _allocations.get(clientAddress);
        }
        if (allocation == null) {
            throw new STUNAllocationMismatchException();
        }
        // Only the username that made the allocation may refresh it or add permissions to it.
        // USERNAME is non-null here because checkNonce ran first.
        if (!allocation.getUsername().equals(request.getUsername().getValue())) {
            throw new STUNWrongCredentialsException();
        }
        return allocation;
    }

    /**
     * Deletes an allocation, when refreshed with lifetime 0 or when it expires.
     */
    void removeAllocation(TURNAllocation allocation) {
        synchronized (_allocations) {
            // Removes the entry only if it still maps to this very allocation, so expiry of an old
            // one cannot delete a newer allocation for the same client address.
            if (_allocations.get(allocation.getClientAddress()) == allocation) {
                _allocations.remove(allocation.getClientAddress());
            }
        }
        // Closes even when the entry was already gone.
        allocation.close();
    }

    // The requested lifetime, within the default and the maximum.
    private static int getLifetime(STUNMessage request) {
        STUNLifetimeAttribute lifetime = request.getLifetime();
        // With no LIFETIME the result is the default. Values below 600 are raised to 600, so this
        // never returns 0.
        return (lifetime == null) ? DefaultLifetime : Math.max(Math.min(lifetime.getLifetime(), MaxLifetime), DefaultLifetime);
    }

    /**
     * Checks that a request carries long-term credentials with a nonce this server handed out
     * and that has not expired (RFC 5389 section 10.2.2): 401 with a realm and nonce when it has
     * no MESSAGE-INTEGRITY, 400 when USERNAME, REALM or NONCE is missing, 438 for another nonce.
     */
    void checkNonce(STUNMessage request, TransportAddress clientAddress, RelayOperation operation) throws Exception {
        // The first request of a client normally has no MESSAGE-INTEGRITY, and gets the realm and
        // a fresh nonce to retry with.
        if (request.getMessageIntegrity() == null) {
            throw refuse(new STUNUnauthorizedException(new STUNNonceAttribute(createNonce()), new STUNRealmAttribute(_realm)), operation, clientAddress);
        }
        if (request.getUsername() == null || request.getRealm() == null || request.getNonce() == null) {
            throw refuse(new STUNBadRequestException(), operation, clientAddress);
        }
        Long expires;
        synchronized (_nonces) {
            // A nonce is not tied to a client or username, and stays usable for any number of
            // requests until it expires.
            expires = _nonces.get(request.getNonce().getValue());
        }
        // An unknown nonce and an expired one both get 438 with a fresh nonce.
        if (expires == null || expires < System.currentTimeMillis()) {
            throw refuse(new STUNStaleNonceException(new STUNNonceAttribute(createNonce()), new STUNRealmAttribute(_realm)), operation, clientAddress);
        }
    }

    /**
     * Checks MESSAGE-INTEGRITY against the long-term key of the username's password (401 for an
     * unknown user or a wrong password) and gives the key, to sign the response with.
     */
    void authenticate(STUNMessage request, TransportAddress clientAddress, RelayOperation operation, Holder<byte[]> longTermKey) throws Exception {
        String username = request.getUsername().getValue();
        // No callback, or a null password, counts as an unknown user and gets the same 401 as a
        // wrong password.
        String password = (_passwordCallback == null) ? null : _passwordCallback.invoke(username);
        byte[] key = (password == null) ? null : STUN.createLongTermKey(username, _realm, password);
        if (key == null || !request.getMessageIntegrity().isValid(key)) {
            throw refuse(new STUNUnauthorizedException(new STUNNonceAttribute(createNonce()), new STUNRealmAttribute(_realm)), operation, clientAddress);
        }
        // Set only after the check passes, so a failed request leaves the holder untouched.
        longTermKey.setValue(key);
    }

    private static STUNException refuse(STUNException ex, RelayOperation operation, TransportAddress clientAddress) {
        Log.debugFormat("Refused {0} request from {1} ({2}).", operation.toString(), clientAddress.toString(), ex.getMessage());
        return ex;
    }

    // Hands out a new nonce, and forgets the expired ones.
    private String createNonce() {
        // 16 random bytes give a 32-character hex nonce.
        String nonce = BitAssistant.getHexString(Crypto.secureRandom(16));
        long now = System.currentTimeMillis();
        synchronized (_nonces) {
            // Expired nonces are dropped only here, so the map shrinks only when new nonces are
            // handed out.
            for (String key : fm.HashMapExtensions.getKeys(_nonces)) {
                if (_nonces.get(key) < now) {
                    _nonces.remove(key);
                }
            }
            // Valid for NonceLifetime, 3600000 ms, one hour from now.
            _nonces.put(nonce, now + NonceLifetime);
        }
        return nonce;
    }

    /**
     * The error response for a request whose Before event the owner cancelled: 403 (Forbidden),
     * with the owner's error as the reason.
     */
    STUNMessage createErrorResponse(STUNMessage request, TransportAddress clientAddress, String error) throws Exception {
        Log.debugFormat("Request from {0} was cancelled ({1}).", clientAddress.toString(), error);
        STUNMessage response = createResponse(request, false);
        // Without an error from the owner, the reason phrase is "Forbidden".
        response.setErrorCode(new STUNErrorCodeAttribute(403, (error == null) ? "Forbidden" : error));
        return response;
    }

    /**
     * The error response for a failed request: the code of a STUNException (with its realm and
     * nonce for 401 and 438), or 500 (Server Error) for any other exception.
     */
    STUNMessage createExceptionResponse(STUNMessage request, TransportAddress clientAddress, Exception exception) throws Exception {
        // A negative code means the exception is not a known STUNException. Only these are logged
        // as errors, since refusals were already logged by refuse.
        int code = STUNException.getCode(exception.getClass());
        if (code < 0) {
            Log.error(fm.StringExtensions.format("Could not process request from {0}.", clientAddress.toString()), exception);
            code = 500;
        }
        STUNMessage response = createResponse(request, false);
        response.setErrorCode(new STUNErrorCodeAttribute(code, exception.getMessage()));
        if (exception instanceof STUNUnauthorizedException) {
            response.setNonce(((STUNUnauthorizedException)exception).getNonce());
            response.setRealm(((STUNUnauthorizedException)exception).getRealm());
        } else if (exception instanceof STUNStaleNonceException) {
            response.setNonce(((STUNStaleNonceException)exception).getNonce());
            response.setRealm(((STUNStaleNonceException)exception).getRealm());
        }
        return response;
    }

    private static STUNMessage createResponse(STUNMessage request, boolean success) throws Exception {
        byte[] id = request.getTransactionId();
        if (request instanceof STUNBindingRequest) {
            return new STUNBindingResponse(id, success);
        } else if (request instanceof STUNAllocateRequest) {
            return new STUNAllocateResponse(id, success);
        } else if (request instanceof STUNRefreshRequest) {
            return new STUNRefreshResponse(id, success);
        } else if (request instanceof STUNCreatePermissionRequest) {
            return new STUNCreatePermissionResponse(id, success);
        } else if (request instanceof STUNConnectRequest) {
            return new STUNConnectResponse(id, success);
        }
        // Any other request type gets a ConnectionBind response.
        return new STUNConnectionBindResponse(id, success);
    }
}
