/*
 * Runs the STUN/TURN server on an OS-chosen loopback port before each test, with a credential
 * lookup that knows two usernames, records every event type it raises, and stops it afterwards.
 * Clients speak STUN over UDP through exchange, which sends one message and parses the one reply,
 * or over TCP through the socket overload, which frames replies by their header length. sign adds
 * long-term credentials, so each flow first sends an unsigned request to get a 401 carrying the
 * nonce, then signs later requests with it. Allocations belong to the client address and port, so
 * every step of a flow reuses the same client socket.
 */
package fm.icelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fm.Holder;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the STUN/TURN server on 127.0.0.1 with the project's own STUN messages as the client.
 */
public class ServerTest {
    /**
     * The server and sign must use the same realm because the long-term key hashes it; a mismatch
     * would fail every signed request.
     */
    private static final String Realm = "test";
    private static final InetAddress Loopback = InetAddress.getLoopbackAddress();

    private Server server;
    /**
     * Filled from server event callbacks while the test thread reads it, so access is
     * synchronized.
     */
    private final List<EventType> events = Collections.synchronizedList(new ArrayList<EventType>());
    /**
     * UDP sockets are closed in stop; TCP sockets are closed by their try-with-resources blocks
     * instead.
     */
    private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS choose, and server.getPort() reports it. The lookup returns null for
        // any other username.
        server = new Server("127.0.0.1", 0, Realm, username -> username.equals("alice") ? "secret" : username.equals("bob") ? "other" : null);
        server.addOnEvent(e -> events.add(e.getEventType()));
        server.start();
    }

    @After
    public void stop() {
        // The server stops first, then the client sockets it served are closed.
        server.stop();
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
    }

    @Test(timeout = 10000)
    public void bindingIsAnsweredWithTheClientAddress() throws Exception {
        DatagramSocket client = udpSocket();
        STUNMessage response = exchange(client, new STUNBindingRequest());
        assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
        // The mapped address is the client's own loopback address and port, as seen by the server.
        assertEquals("127.0.0.1", response.getXorMappedAddress().getIPAddress());
        assertEquals(client.getLocalPort(), response.getXorMappedAddress().getPort());
    }

    @Test(timeout = 10000)
    public void udpAllocationRelaysToPermittedPeersBothWays() throws Exception {
        DatagramSocket client = udpSocket();
        DatagramSocket peer = udpSocket();

        STUNMessage challenge = exchange(client, allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()));
        // The first unsigned Allocate is challenged with 401 and carries the realm and a nonce for
        // the signed retry.
        assertEquals(401, challenge.getErrorCode().getCode());
        assertEquals(Realm, challenge.getRealm().getValue());
        String nonce = challenge.getNonce().getValue();

        STUNMessage allocated = exchange(client, sign(allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()), "alice", "secret", nonce));
        assertEquals(STUNMessageType.SuccessResponse, allocated.getMessageType());
        // The success response is signed with the same long-term key the request used.
        assertTrue(allocated.getMessageIntegrity().isValid(STUN.createLongTermKey("alice", Realm, "secret")));
        // With no LIFETIME in the request the server grants 600 seconds.
        assertEquals(600, allocated.getLifetime().getLifetime());
        assertEquals(client.getLocalPort(), allocated.getXorMappedAddress().getPort());
        STUNXorRelayedAddressAttribute relayed = allocated.getXorRelayedAddress();
        assertEquals("127.0.0.1", relayed.getIPAddress());

        // Without a permission the Send indication is dropped; with one it reaches the peer.
        client.send(packet(sendIndication(peer.getLocalPort(), "dropped").getBytes(), server.getPort()));
        STUNMessage permission = new STUNCreatePermissionRequest();
        // The permission names port 0, yet the relay then reaches the peer on its real port, so
        // permissions are checked by IP address only.
        permission.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", 0, permission.getTransactionId()));
        assertEquals(STUNMessageType.SuccessResponse, exchange(client, sign(permission, "alice", "secret", nonce)).getMessageType());
        client.send(packet(sendIndication(peer.getLocalPort(), "hello").getBytes(), server.getPort()));
        DatagramPacket relayedPacket = receive(peer);
        assertEquals("hello", new String(relayedPacket.getData(), 0, relayedPacket.getLength(), "UTF-8"));
        // The peer sees the data coming from the relayed port, not from the client.
        assertEquals(relayed.getPort(), relayedPacket.getPort());

        // Data the peer sends to the relayed port reaches the client wrapped in a Data indication
        // carrying the peer's address.
        peer.send(packet("pong".getBytes("UTF-8"), relayed.getPort()));
        DatagramPacket dataPacket = receive(client);
        STUNMessage data = STUNMessage.parseBytes(java.util.Arrays.copyOf(dataPacket.getData(), dataPacket.getLength()));
        assertTrue(data instanceof STUNDataIndication);
        assertEquals("pong", new String(data.getData().getData(), "UTF-8"));
        assertEquals(peer.getLocalPort(), data.getXorPeerAddress().getPort());
        // containsAll checks that each event was raised, not their order.
        assertTrue(events.containsAll(java.util.Arrays.asList(EventType.BeforeAllocate, EventType.AfterAllocate, EventType.AfterCreatePermission, EventType.BeforeSend, EventType.BeforeReceive)));
    }

    @Test(timeout = 10000)
    public void refreshChecksCredentialsAndDeletesAtLifetimeZero() throws Exception {
        DatagramSocket client = udpSocket();
        String nonce = exchange(client, allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol())).getNonce().getValue();
        exchange(client, sign(allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()), "alice", "secret", nonce));

        // refreshRequest(-1) leaves out LIFETIME. An unknown nonce gives 438 along with a fresh
        // nonce for retrying.
        STUNMessage stale = exchange(client, sign(refreshRequest(-1), "alice", "secret", "not-a-nonce"));
        assertEquals(438, stale.getErrorCode().getCode());
        assertNotNull(stale.getNonce());
        // A wrong password gives 401, while valid credentials for the other user give 441 because
        // the allocation on this address belongs to the first user.
        assertEquals(401, exchange(client, sign(refreshRequest(-1), "alice", "wrong", nonce)).getErrorCode().getCode());
        assertEquals(441, exchange(client, sign(refreshRequest(-1), "bob", "other", nonce)).getErrorCode().getCode());

        STUNMessage refreshed = exchange(client, sign(refreshRequest(1200), "alice", "secret", nonce));
        assertEquals(1200, refreshed.getLifetime().getLifetime());
        // A lifetime of 0 deletes the allocation and is answered with success and lifetime 0; any
        // later refresh then gets 437 because nothing is allocated.
        STUNMessage deleted = exchange(client, sign(refreshRequest(0), "alice", "secret", nonce));
        assertEquals(STUNMessageType.SuccessResponse, deleted.getMessageType());
        assertEquals(0, deleted.getLifetime().getLifetime());
        assertEquals(437, exchange(client, sign(refreshRequest(-1), "alice", "secret", nonce)).getErrorCode().getCode());
    }

    @Test(timeout = 10000)
    public void tcpAllocationConnectsAndRelaysBytesRaw() throws Exception {
        // The first Allocate makes a TCP connection a control connection even when it is
        // refused, so the challenged client retries on a new connection.
        String nonce;
        try (Socket challenged = tcpSocket()) {
            // 6 is the IP protocol number for TCP. The nonce from this closed connection is
            // accepted on the next one, so nonces are not tied to a connection.
            nonce = exchange(challenged, allocateRequest(6)).getNonce().getValue();
        }
        // The peer listener takes one pending connection, which is all the relay opens.
        try (ServerSocket peerListener = new ServerSocket(0, 1, Loopback);
             Socket control = tcpSocket()) {
            STUNMessage allocated = exchange(control, sign(allocateRequest(6), "alice", "secret", nonce));
            assertEquals(STUNMessageType.SuccessResponse, allocated.getMessageType());
            assertEquals("127.0.0.1", allocated.getXorRelayedAddress().getIPAddress());

            STUNMessage connect = new STUNConnectRequest();
            connect.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", peerListener.getLocalPort(), connect.getTransactionId()));
            STUNMessage connected = exchange(control, sign(connect, "alice", "secret", nonce));
            assertEquals(STUNMessageType.SuccessResponse, connected.getMessageType());
            // The relay connects to the peer after the Connect succeeds, so accept waits up to two
            // seconds instead of blocking forever.
            peerListener.setSoTimeout(2000);
            // The data connection is a second TCP connection to the server. After its
            // ConnectionBind, naming the id from the Connect response, succeeds, it carries raw
            // bytes with no STUN framing in either direction.
            try (Socket peer = peerListener.accept(); Socket data = tcpSocket()) {
                peer.setSoTimeout(2000);
                STUNMessage bind = new STUNConnectionBindRequest();
                bind.setConnectionId(connected.getConnectionId());
                assertEquals(STUNMessageType.SuccessResponse, exchange(data, sign(bind, "alice", "secret", nonce)).getMessageType());

                data.getOutputStream().write("hello".getBytes("UTF-8"));
                assertEquals("hello", read(peer.getInputStream(), 5));
                peer.getOutputStream().write("world".getBytes("UTF-8"));
                assertEquals("world", read(data.getInputStream(), 5));
            }
        }
    }

    @Test(timeout = 10000)
    public void cancelledAllocateIsRefusedAndAllocatesNothing() throws Exception {
        // This handler is added alongside the recording one and cancels every Allocate, which the
        // server answers with 403 and the given reason text.
        server.addOnEvent(e -> {
            if (e.getEventType() == EventType.BeforeAllocate) {
                e.cancel("No relays today");
            }
        });
        DatagramSocket client = udpSocket();
        STUNMessage refused = exchange(client, allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()));
        assertEquals(STUNMessageType.ErrorResponse, refused.getMessageType());
        assertEquals(403, refused.getErrorCode().getCode());
        assertTrue(refused.getErrorCode().toString().contains("No relays today"));
        // AfterAllocate is never raised for a cancelled request.
        assertFalse(events.contains(EventType.AfterAllocate));

        // An unsigned Refresh is challenged too, which is a way to get a nonce without allocating.
        String nonce = exchange(client, refreshRequest(-1)).getNonce().getValue();
        // 437 shows the cancelled Allocate left nothing behind.
        assertEquals(437, exchange(client, sign(refreshRequest(-1), "alice", "secret", nonce)).getErrorCode().getCode());
    }

    @Test(timeout = 20000)
    public void serverCheckReportsThePublicAddressOrTheFailure() throws Exception {
        // ServerCheck sends from every local address of the family and offers no way to narrow
        // them, so it may run only where they are all loopback.
        for (String address : LocalNetwork.getIPAddresses(false)) {
            // assumeTrue skips the test instead of failing it on hosts with a non-loopback
            // address.
            Assume.assumeTrue("ServerCheck would send from " + address, address.startsWith("127."));
        }
        CheckServerArgs args = new CheckServerArgs("127.0.0.1", server.getPort());
        args.setRelayUsername("alice");
        args.setRelayPassword("secret");
        Holder<CheckServerSuccessArgs> success = new Holder<CheckServerSuccessArgs>(null);
        check(args, success, new Holder<CheckServerFailureArgs>(null));
        assertEquals("127.0.0.1", success.getValue().getPublicIPAddress());

        // Binding then closing a socket gives a port that likely has no listener, so the check
        // should time out after the one second set below.
        DatagramSocket closed = udpSocket();
        CheckServerArgs closedArgs = new CheckServerArgs("127.0.0.1", closed.getLocalPort());
        closed.close();
        closedArgs.setTimeout(1000);
        Holder<CheckServerFailureArgs> failure = new Holder<CheckServerFailureArgs>(null);
        check(closedArgs, new Holder<CheckServerSuccessArgs>(null), failure);
        assertNotNull(failure.getValue().getException());
    }

    private static void check(CheckServerArgs args, Holder<CheckServerSuccessArgs> success, Holder<CheckServerFailureArgs> failure) throws Exception {
        // One count, so whichever callback runs first releases the wait.
        CountDownLatch done = new CountDownLatch(1);
        args.setOnSuccess(e -> { success.setValue(e); done.countDown(); });
        args.setOnFailure(e -> { failure.setValue(e); done.countDown(); });
        new ServerCheck(args).check();
        // The five-second wait is longer than the one-second check timeout, so a failure callback
        // arrives before this assertion gives up.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private DatagramSocket udpSocket() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, Loopback);
        // Every receive on these sockets times out after two seconds, so a lost datagram fails the
        // test instead of hanging it.
        socket.setSoTimeout(2000);
        sockets.add(socket);
        return socket;
    }

    private Socket tcpSocket() throws Exception {
        // Connects to the same port number the UDP tests use; the server listens for TCP on it
        // too.
        Socket socket = new Socket(Loopback, server.getPort());
        socket.setSoTimeout(2000);
        return socket;
    }

    private static STUNMessage allocateRequest(int protocol) throws Exception {
        STUNMessage request = new STUNAllocateRequest();
        request.setRequestedTransport(new STUNRequestedTransportAttribute(protocol));
        return request;
    }

    private static STUNMessage refreshRequest(int lifetime) throws Exception {
        STUNMessage request = new STUNRefreshRequest();
        // A negative lifetime means the LIFETIME attribute is left out, so the server applies its
        // own value.
        if (lifetime >= 0) {
            request.setLifetime(new STUNLifetimeAttribute(lifetime));
        }
        return request;
    }

    private static STUNMessage sendIndication(int peerPort, String text) throws Exception {
        STUNMessage indication = new STUNSendIndication();
        indication.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", peerPort, indication.getTransactionId()));
        indication.setData(new STUNDataAttribute(text.getBytes("UTF-8")));
        return indication;
    }

    private static STUNMessage sign(STUNMessage request, String username, String password, String nonce) throws Exception {
        request.setUsername(new STUNUsernameAttribute(username));
        request.setRealm(new STUNRealmAttribute(Realm));
        request.setNonce(new STUNNonceAttribute(nonce));
        // MESSAGE-INTEGRITY is set after USERNAME, REALM and NONCE, and its key comes from
        // username, realm and password, so the server can rebuild it from the lookup's password.
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(username, Realm, password)));
        return request;
    }

    private static DatagramPacket packet(byte[] bytes, int port) {
        return new DatagramPacket(bytes, bytes.length, Loopback, port);
    }

    private static DatagramPacket receive(DatagramSocket socket) throws Exception {
        // Datagrams over 2048 bytes would be cut short; every message here is smaller.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return packet;
    }

    private STUNMessage exchange(DatagramSocket client, STUNMessage request) throws Exception {
        client.send(packet(request.getBytes(), server.getPort()));
        DatagramPacket packet = receive(client);
        // The packet's buffer is trimmed to the received length, because parseBytes reads the
        // message size from the header and treats a shorter buffer as incomplete.
        return STUNMessage.parseBytes(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
    }

    private static STUNMessage exchange(Socket socket, STUNMessage request) throws Exception {
        socket.getOutputStream().write(request.getBytes());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[20];
        in.readFully(header);
        // Header bytes 2 and 3 hold the big-endian body length after the 20-byte header. For
        // example 0x003c is 60, giving an 80-byte message.
        byte[] message = java.util.Arrays.copyOf(header, 20 + (((header[2] & 0xff) << 8) | (header[3] & 0xff)));
        in.readFully(message, 20, message.length - 20);
        return STUNMessage.parseBytes(message);
    }

    private static String read(InputStream in, int length) throws Exception {
        byte[] bytes = new byte[length];
        // readFully blocks until exactly length bytes arrive or the socket's two-second timeout
        // throws.
        new DataInputStream(in).readFully(bytes);
        return new String(bytes, "UTF-8");
    }
}
