package fm.icelink;

import fm.BooleanHolder;
import fm.SingleAction;
import fm.TimeoutTimer;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSocket;

import java.util.HashMap;

/**
 * A TURN allocation (RFC 5766 section 5): the relayed transport address given to one client, the
 * permissions installed on it, and its time to expiry. This class relays over UDP;
 * TURNTcpAllocation relays over TCP.
 */
class TURNAllocation {
    /**
     * Milliseconds a permission lasts unless renewed (RFC 5766 section 8).
     */
    static final int PermissionLifetime = 300000;

    private Server _server;
    private TransportAddress _clientAddress;
    private String _username;
    private UdpSocket _socket;
    private VirtualUdpSocket _virtualSocket;
    private UdpSocket _relaySocket;
    private TransportAddress _relayedAddress;
    /**
     * Peer IP address mapped to the wall-clock millisecond at which its permission ends.
     */
    private HashMap<String, Long> _permissions = new HashMap<String, Long>();
    private TimeoutTimer _expiryTimer;

    /**
     * @param socket The server socket the client reached (or virtualSocket), through which Data
     * indications go back to the client; both null when the client is on a TCP connection.
     */
    TURNAllocation(Server server, TransportAddress clientAddress, String username, UdpSocket socket, VirtualUdpSocket virtualSocket) {
        _server = server;
        _clientAddress = clientAddress;
        _username = username;
        _socket = socket;
        _virtualSocket = virtualSocket;
    }

    Server getServer() {
        return _server;
    }

    TransportAddress getClientAddress() {
        return _clientAddress;
    }

    /**
     * The username the allocation was made with; later requests must use the same (441).
     */
    String getUsername() {
        return _username;
    }

    TransportAddress getRelayedAddress() {
        return _relayedAddress;
    }

    void setRelayedAddress(TransportAddress value) {
        _relayedAddress = value;
    }

    /**
     * Binds the relayed transport address on ipAddress, at an even port when even is set
     * (EVEN-PORT), and starts relaying what peers send to it.
     */
    void open(String ipAddress, boolean even) throws Exception {
        UdpSocket socket;
        // Rebinds until the system hands out an even port when one is required. Each odd port is
        // closed before retrying, so it is not held.
        do {
            socket = new UdpSocket(Server.isIPv6(ipAddress));
            // Port 0 lets the system pick a free port.
            socket.bind(ipAddress, 0, new BooleanHolder(false));
            if (even && socket.getLocalPort() % 2 != 0) {
                socket.close();
                socket = null;
            }
        } while (socket == null);
        _relaySocket = socket;
        setRelayedAddress(new TransportAddress(ipAddress, socket.getLocalPort()));
        // Inside the anonymous class, this refers to the callback, so the allocation is captured
        // here.
        final TURNAllocation allocation = this;
        Server.receive(socket, new SingleAction<UdpReceiveSuccessArgs>() {
            public void invoke(UdpReceiveSuccessArgs e) {
                _server.processPeerData(allocation, e);
            }
        });
    }

    /**
     * Sets the time to expiry to lifetime seconds from now.
     */
    synchronized void refresh(int lifetime) {
        // The old timer is stopped first, so only the latest refresh can remove the allocation.
        if (_expiryTimer != null) {
            _expiryTimer.stop();
        }
        final TURNAllocation allocation = this;
        _expiryTimer = new TimeoutTimer(new SingleAction<Object>() {
            public void invoke(Object state) {
                _server.removeAllocation(allocation);
            }
        }, null);
        // Lifetime is in seconds and the timer takes milliseconds: 600 becomes 600000.
        _expiryTimer.start(lifetime * 1000);
    }

    /**
     * Installs or renews the permission for a peer IP address (ports do not count).
     */
    synchronized void addPermission(String ipAddress) {
        // A renewal restarts the full 300000 ms, whatever time was left.
        _permissions.put(ipAddress, System.currentTimeMillis() + PermissionLifetime);
    }

    synchronized boolean hasPermission(String ipAddress) {
        Long expires = _permissions.get(ipAddress);
        // An expired entry stays in the map but counts as no permission.
        return expires != null && expires > System.currentTimeMillis();
    }

    /**
     * Sends data from the relayed address to a peer.
     */
    void sendToPeer(byte[] data, String ipAddress, int port) throws Exception {
        _relaySocket.send(data, ipAddress, port);
    }

    /**
     * Sends a message to the client through the server socket it reached, or over its TCP control
     * connection when it asked for this UDP relay over TCP.
     */
    void sendToClient(byte[] bytes) throws Exception {
        // The server socket is tried first, then the virtual socket. With neither, the client is
        // on a TCP connection.
        if (_socket != null) {
            _socket.send(bytes, _clientAddress.getIPAddress(), _clientAddress.getPort());
        } else if (_virtualSocket != null) {
            _virtualSocket.send(bytes, _clientAddress.getIPAddress(), _clientAddress.getPort());
        } else {
            _server.sendToTcpClient(_clientAddress, bytes);
        }
    }

    /**
     * Stops the expiry timer and frees the relayed address.
     */
    synchronized void close() {
        if (_expiryTimer != null) {
            _expiryTimer.stop();
        }
        if (_relaySocket != null) {
            _relaySocket.close();
        }
    }
}
