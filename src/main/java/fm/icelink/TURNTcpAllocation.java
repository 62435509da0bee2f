package fm.icelink;

import fm.BooleanHolder;
import fm.SingleAction;
import fm.TcpConnectArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSocket;

/**
 * A TCP allocation (RFC 6062). A listening socket holds the relayed port; the control connection
 * opens one peer connection at a time with Connect, and once a client data connection is bound
 * to it with ConnectionBind, bytes are relayed raw both ways. Peers cannot connect in: the
 * project has no ConnectionAttempt indication.
 */
class TURNTcpAllocation extends TURNAllocation {
    private TcpSocket _listener;
    private TcpSocket _peerSocket;

    TURNTcpAllocation(Server server, TransportAddress clientAddress, String username) {
        // There is no UDP server socket, so sendToClient always takes its TCP branch for this
        // allocation.
        super(server, clientAddress, username, null, null);
    }

    @Override
    void open(String ipAddress, boolean even) throws Exception {
        _listener = new TcpSocket(Server.isIPv6(ipAddress));
        _listener.bind(ipAddress, 0, new BooleanHolder(false));
        setRelayedAddress(new TransportAddress(ipAddress, _listener.getLocalPort()));
    }

    /**
     * Opens the peer connection; args carries the callbacks of the control connection.
     */
    void connect(TcpConnectArgs args) {
        TcpSocket socket = new TcpSocket(Server.isIPv6(args.getIPAddress()));
        // The socket is stored before connecting, so close() can close it while the connect is
        // still in progress.
        synchronized (this) {
            _peerSocket = socket;
        }
        socket.connectAsync(args);
    }

    /**
     * Relays between the peer connection and a client data connection just bound to it.
     */
    void relay(final TURNTcpConnection dataConnection) throws Exception {
        final TcpSocket peer;
        synchronized (this) {
            peer = _peerSocket;
        }
        final TcpSocket client = dataConnection.getSocket();
        // Client-to-peer direction. A failed send to the peer closes the client data connection.
        dataConnection.updateWithClientDataCallback(new SingleAction<byte[]>() {
            public void invoke(byte[] buffer) {
                try {
                    peer.send(buffer);
                } catch (Exception ex) {
                    client.close();
                }
            }
        });
        // Peer-to-client direction; it runs on receive callbacks, so this method returns without
        // waiting.
        relay(peer, client);
    }

    // Copies what arrives on from to to, until either closes; then closes the other.
    private static void relay(final TcpSocket from, final TcpSocket to) {
        TcpReceiveArgs args = new TcpReceiveArgs(null);
        args.setOnSuccess(new SingleAction<TcpReceiveSuccessArgs>() {
            public void invoke(TcpReceiveSuccessArgs e) {
                try {
                    to.send(e.getBuffer());
                } catch (Exception ex) {
                    from.close();
                }
            }
        });
        args.setOnFailure(new SingleAction<TcpReceiveFailureArgs>() {
            public void invoke(TcpReceiveFailureArgs e) {
                // A failed receive, including the end of the stream, closes the other side.
                to.close();
            }
        });
        args.setOnComplete(new SingleAction<TcpReceiveCompleteArgs>() {
            public void invoke(TcpReceiveCompleteArgs e) {
                // Receives again only while the source is open, so one receive is pending at a
                // time and the loop ends after close.
                if (!from.getIsClosed()) {
                    relay(from, to);
                }
            }
        });
        from.receiveAsync(args);
    }

    @Override
    synchronized void close() {
        super.close();
        _listener.close();
        if (_peerSocket != null) {
            _peerSocket.close();
        }
    }
}
