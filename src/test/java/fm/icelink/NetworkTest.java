/*
 * Exercises the socket layer over loopback and over in-memory virtual adapters, and checks the
 * address helpers. UDP and TCP calls are asynchronous: results come through success, failure and
 * complete callbacks, or for a UDP receive also through holders when it finishes at once, and each
 * helper turns these into a CompletableFuture awaited for at most wait seconds. The tests cover
 * binding and port conflicts, state objects handed back, the receive queue's drop-oldest limit,
 * failure of pending receives on close and on the peer's close, IPv6 loopback when the machine has
 * it, address classification, subnet tests, NTP time conversion and DNS lookups.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.BooleanHolder;
import fm.Dns;
import fm.Holder;
import fm.TcpConnectArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSendArgs;
import fm.TcpSocket;
import fm.UdpReceiveArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSocket;

import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

public class NetworkTest {
    /**
     * Seconds for every future wait; the TCP connect timeout and the drop-count poll loop are
     * scaled from it too.
     */
    private static final int wait = 5;

    // One receive through the holders (when it finishes at once) or the callbacks.
    private static UdpReceiveSuccessArgs receive(UdpSocket socket, Object state) throws Exception {
        CompletableFuture<UdpReceiveSuccessArgs> result = new CompletableFuture<UdpReceiveSuccessArgs>();
        UdpReceiveArgs args = new UdpReceiveArgs(state);
        args.setOnSuccess(e -> result.complete(e));
        args.setOnFailure(e -> result.completeExceptionally(e.getException()));
        Holder<UdpReceiveSuccessArgs> success = new Holder<UdpReceiveSuccessArgs>();
        Holder<fm.UdpReceiveFailureArgs> failure = new Holder<fm.UdpReceiveFailureArgs>();
        Holder<fm.UdpReceiveCompleteArgs> complete = new Holder<fm.UdpReceiveCompleteArgs>();
        // A true return means the receive finished at once and filled the holders, so the future
        // is not awaited; false means the callbacks complete it later.
        if (socket.receiveAsync(args, success, failure, complete)) {
            assertNull(failure.getValue());
            assertNotNull(complete.getValue());
            return success.getValue();
        }
        return result.get(wait, TimeUnit.SECONDS);
    }

    private static UdpSocket bindUdp(boolean ipv6, String ipAddress, int port) throws Exception {
        UdpSocket socket = new UdpSocket(ipv6);
        // The flag starts true so the assert proves bind cleared it.
        BooleanHolder inUse = new BooleanHolder(true);
        socket.bind(ipAddress, port, inUse);
        assertFalse(inUse.getValue());
        return socket;
    }

    @Test
    public void udpSendsReceivesQueuesAndCloses() throws Exception {
        // Port 0 lets the system pick a free port; getLocalPort reads it back.
        UdpSocket a = bindUdp(false, "127.0.0.1", 0);
        UdpSocket b = bindUdp(false, "127.0.0.1", 0);

        // A taken port is reported through the flag, and the socket can bind again elsewhere.
        UdpSocket c = new UdpSocket(false);
        // The flag starts false here, the reverse of bindUdp, so each of the two asserts shows
        // bind wrote it.
        BooleanHolder inUse = new BooleanHolder(false);
        c.bind("127.0.0.1", b.getLocalPort(), inUse);
        assertTrue(inUse.getValue());
        c.bind("127.0.0.1", 0, inUse);
        assertFalse(inUse.getValue());
        c.close();

        CompletableFuture<Object> sent = new CompletableFuture<Object>();
        UdpSendArgs sendArgs = new UdpSendArgs(new byte[] { 1, 2, 3 }, "127.0.0.1", b.getLocalPort(), "send state");
        // The state given to the send args must come back on the success event; completing the
        // future with it lets the assert check that.
        sendArgs.setOnSuccess(e -> sent.complete(e.getState()));
        sendArgs.setOnFailure(e -> sent.completeExceptionally(e.getException()));
        a.sendAsync(sendArgs);
        assertEquals("send state", sent.get(wait, TimeUnit.SECONDS));

        UdpReceiveSuccessArgs received = receive(b, "receive state");
        assertArrayEquals(new byte[] { 1, 2, 3 }, received.getBuffer());
        assertEquals("127.0.0.1", received.getRemoteIPAddress());
        // The sender's port, since a was bound before sending and sends from it.
        assertEquals(a.getLocalPort(), received.getRemotePort());
        assertEquals("receive state", received.getState());
        assertSame(b, received.getSocket());

        // Beyond the queue limit the oldest datagrams are dropped and counted.
        b.setMaxQueuedPackets(2);
        // Five one-byte datagrams into a queue of two: the three oldest (1, 2, 3) are dropped,
        // leaving 4 and 5.
        for (byte i = 1; i <= 5; i++) {
            a.send(new byte[] { i }, "127.0.0.1", b.getLocalPort());
        }
        // The reader thread has queued all five once it has dropped three.
        java.lang.reflect.Field discarded = UdpSocket.class.getDeclaredField("discardedPacketCount");
        discarded.setAccessible(true);
        // Polls every 10 ms, at most wait * 100 = 500 times, about five seconds; if three drops
        // never appear the asserts below fail instead of the loop hanging.
        for (int i = 0; i < wait * 100 && discarded.getInt(b) < 3; i++) {
            Thread.sleep(10);
        }
        UdpReceiveSuccessArgs first = receive(b, null);
        assertEquals(4, first.getBuffer()[0]);
        // The drop count rides on the next delivered datagram and then resets, as the second
        // receive's 0 shows.
        assertEquals(3, first.getDiscardedPacketCount());
        UdpReceiveSuccessArgs second = receive(b, null);
        assertEquals(5, second.getBuffer()[0]);
        assertEquals(0, second.getDiscardedPacketCount());

        // Closing fails the pending receive, then completes it.
        CompletableFuture<String> closed = new CompletableFuture<String>();
        UdpReceiveArgs pending = new UdpReceiveArgs("pending");
        pending.setOnSuccess(e -> closed.complete("success"));
        pending.setOnFailure(e -> closed.complete("failure " + e.getState()));
        pending.setOnComplete(e -> closed.complete("complete first"));
        // Nothing is queued now, so receiveAsync returns false and the receive stays pending until
        // close.
        assertFalse(b.receiveAsync(pending, new Holder<UdpReceiveSuccessArgs>(), new Holder<fm.UdpReceiveFailureArgs>(), new Holder<fm.UdpReceiveCompleteArgs>()));
        b.close();
        // A CompletableFuture keeps its first value, so a later complete callback's text is
        // ignored; the expected string shows failure fired first and carried the receive's own
        // state.
        assertEquals("failure pending", closed.get(wait, TimeUnit.SECONDS));
        assertTrue(b.getIsClosed());
        a.close();
    }

    @Test
    public void udpOverIPv6Loopback() throws Exception {
        UdpSocket a = new UdpSocket(true);
        BooleanHolder inUse = new BooleanHolder(false);
        // If binding to the IPv6 loopback throws, the test is skipped, not failed.
        try {
            a.bind("::1", 0, inUse);
        } catch (Exception ex) {
            Assume.assumeNoException("no IPv6 loopback here", ex);
        }
        UdpSocket b = bindUdp(true, "::1", 0);
        // send reports 2 here, the payload's length.
        assertEquals(2, a.send(new byte[] { 9, 8 }, "::1", b.getLocalPort()));
        UdpReceiveSuccessArgs received = receive(b, null);
        assertArrayEquals(new byte[] { 9, 8 }, received.getBuffer());
        assertEquals("::1", received.getRemoteIPAddress());
        assertEquals(a.getLocalPort(), received.getRemotePort());
        a.close();
        b.close();
    }

    @Test
    public void tcpConnectsSendsReceivesAndEnds() throws Exception {
        TcpSocket listener = new TcpSocket(false);
        BooleanHolder inUse = new BooleanHolder(false);
        listener.bind("127.0.0.1", 0, inUse);
        assertFalse(inUse.getValue());

        TcpSocket client = new TcpSocket(false);
        CompletableFuture<Object> connected = new CompletableFuture<Object>();
        TcpConnectArgs connectArgs = new TcpConnectArgs("127.0.0.1", listener.getLocalPort(), "connect state");
        connectArgs.setTimeout(wait * 1000);
        connectArgs.setOnSuccess(e -> connected.complete(e.getState()));
        connectArgs.setOnFailure(e -> connected.completeExceptionally(e.getException()));
        client.connectAsync(connectArgs);
        // accept blocks until the pending connect arrives, which is why connectAsync was issued
        // first.
        TcpSocket server = listener.accept();
        assertEquals("connect state", connected.get(wait, TimeUnit.SECONDS));
        // The server's view of its peer matches the client's own port and the loopback address.
        assertEquals(client.getLocalPort(), server.getRemotePort());
        assertEquals("127.0.0.1", server.getRemoteIPAddress());

        CompletableFuture<Object> sent = new CompletableFuture<Object>();
        TcpSendArgs sendArgs = new TcpSendArgs(new byte[] { 7, 7, 7 }, "send state");
        sendArgs.setOnSuccess(e -> sent.complete(e.getState()));
        sendArgs.setOnFailure(e -> sent.completeExceptionally(e.getException()));
        client.sendAsync(sendArgs);
        assertEquals("send state", sent.get(wait, TimeUnit.SECONDS));
        // The method reference fits TcpReceiver, so one helper serves every socket type.
        TcpReceiveSuccessArgs received = receiveTcp(server::receiveAsync).get(wait, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] { 7, 7, 7 }, received.getBuffer());

        // The peer closing ends the stream: the receive fails and the socket closes.
        CompletableFuture<TcpReceiveSuccessArgs> end = receiveTcp(client::receiveAsync);
        server.close();
        try {
            end.get(wait, TimeUnit.SECONDS);
            fail("receive after the peer closed succeeded");
        } catch (java.util.concurrent.ExecutionException ex) {
            assertEquals("Connection closed.", ex.getCause().getMessage());
        }
        assertTrue(client.getIsClosed());

        // Nothing listening: refused, not timed out.
        listener.close();
        CompletableFuture<Boolean> refused = new CompletableFuture<Boolean>();
        TcpConnectArgs refusedArgs = new TcpConnectArgs("127.0.0.1", listener.getLocalPort(), null);
        // Success completes with null, which would fail the FALSE assert below.
        refusedArgs.setOnSuccess(e -> refused.complete(null));
        refusedArgs.setOnFailure(e -> refused.complete(e.getTimedOut()));
        new TcpSocket(false).connectAsync(refusedArgs);
        assertEquals(Boolean.FALSE, refused.get(wait, TimeUnit.SECONDS));
    }

    /**
     * Matches the shape of both TcpSocket.receiveAsync and VirtualTcpSocket.receiveAsync, so
     * receiveTcp takes either as a method reference.
     */
    interface TcpReceiver {
        void receiveAsync(TcpReceiveArgs args) throws Exception;
    }

    // Completes with the received bytes, or exceptionally with the failure's exception; the
    // complete callback must follow either.
    private static CompletableFuture<TcpReceiveSuccessArgs> receiveTcp(TcpReceiver socket) throws Exception {
        CompletableFuture<TcpReceiveSuccessArgs> result = new CompletableFuture<TcpReceiveSuccessArgs>();
        Holder<TcpReceiveSuccessArgs> success = new Holder<TcpReceiveSuccessArgs>();
        Holder<TcpReceiveFailureArgs> failure = new Holder<TcpReceiveFailureArgs>();
        TcpReceiveArgs args = new TcpReceiveArgs("state");
        // The success and failure callbacks only record; if complete ran with neither holder set,
        // failure.getValue() would be null, the lambda would throw, and the future would stay open
        // until the caller's wait ran out.
        args.setOnSuccess(e -> success.setValue(e));
        args.setOnFailure(e -> failure.setValue(e));
        args.setOnComplete(e -> {
            if (success.getValue() != null) {
                result.complete(success.getValue());
            } else {
                result.completeExceptionally(failure.getValue().getException());
            }
        });
        socket.receiveAsync(args);
        return result;
    }

    // The virtual socket's next datagram, or the failure when it closes.
    private static CompletableFuture<UdpReceiveSuccessArgs> receiveVirtual(VirtualUdpSocket socket) throws Exception {
        CompletableFuture<UdpReceiveSuccessArgs> result = new CompletableFuture<UdpReceiveSuccessArgs>();
        UdpReceiveArgs args = new UdpReceiveArgs(null);
        args.setOnSuccess(e -> result.complete(e));
        args.setOnFailure(e -> result.completeExceptionally(e.getException()));
        socket.receiveAsync(args);
        return result;
    }

    @Test
    public void virtualSocketsReachOnlyTheBoundAddress() throws Exception {
        // Each adapter holds one address; c exists as a bystander that must receive nothing.
        VirtualAdapter adapterA = new VirtualAdapter("10.99.0.1");
        VirtualAdapter adapterB = new VirtualAdapter("10.99.0.2");
        VirtualAdapter adapterC = new VirtualAdapter("10.99.0.3");
        VirtualUdpSocket a = new VirtualUdpSocket(adapterA);
        // Port 0 leaves the choice of port to the socket; getLocalPort reports the one chosen, as
        // the remote-port check below relies on.
        a.bind("10.99.0.1", 0);
        VirtualUdpSocket b = new VirtualUdpSocket(adapterB);
        b.bind("10.99.0.2", 40000);
        VirtualUdpSocket c = new VirtualUdpSocket(adapterC);
        // c takes the same port as b on a different address, so a port is taken per address, not
        // across the whole network.
        c.bind("10.99.0.3", 40000);

        // Only the adapter's own address binds, and a port binds once.
        try {
            new VirtualUdpSocket(adapterA).bind("10.99.0.2", 40001);
            fail("bound to another adapter's address");
        } catch (Exception ex) {
        }
        try {
            new VirtualUdpSocket(adapterB).bind("10.99.0.2", 40000);
            fail("bound a taken port");
        } catch (Exception ex) {
        }

        // c's receive starts before any send so that a datagram wrongly delivered to it would
        // complete this future.
        CompletableFuture<UdpReceiveSuccessArgs> atC = receiveVirtual(c);
        a.send(new byte[] { 1 }, "10.99.0.2", 40000);
        a.send(new byte[] { 2 }, "10.99.0.2", 40000);
        // Two datagrams to the same port arrive in send order.
        UdpReceiveSuccessArgs first = receiveVirtual(b).get(wait, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] { 1 }, first.getBuffer());
        assertEquals("10.99.0.1", first.getRemoteIPAddress());
        assertEquals(a.getLocalPort(), first.getRemotePort());
        assertArrayEquals(new byte[] { 2 }, receiveVirtual(b).get(wait, TimeUnit.SECONDS).getBuffer());

        // C saw neither datagram: its receive ends only by closing.
        c.close();
        try {
            atC.get(wait, TimeUnit.SECONDS);
            fail("the third address received a datagram");
        } catch (java.util.concurrent.ExecutionException ex) {
            // The text is the failure's exception message, which receiveVirtual passes on through
            // completeExceptionally.
            assertEquals("Socket closed.", ex.getCause().getMessage());
        }
        a.close();
        b.close();

        // TCP: connect, accept, exchange, and the end of the stream.
        VirtualTcpSocket listener = new VirtualTcpSocket(adapterB);
        listener.bind("10.99.0.2", 3478);
        VirtualTcpSocket client = new VirtualTcpSocket(adapterA);
        CompletableFuture<Object> connected = new CompletableFuture<Object>();
        TcpConnectArgs connectArgs = new TcpConnectArgs("10.99.0.2", 3478, "connect state");
        connectArgs.setOnSuccess(e -> connected.complete(e.getState()));
        connectArgs.setOnFailure(e -> connected.completeExceptionally(e.getException()));
        client.connectAsync(connectArgs);
        // Here the connect's success is awaited before accept runs, so the connect completes on
        // its own and accept then returns the waiting connection.
        assertEquals("connect state", connected.get(wait, TimeUnit.SECONDS));
        VirtualTcpSocket server = listener.accept();
        assertEquals("10.99.0.1", server.getRemoteIPAddress());
        assertEquals(client.getLocalPort(), server.getRemotePort());
        client.send(new byte[] { 5, 6 });
        assertArrayEquals(new byte[] { 5, 6 }, receiveTcp(server::receiveAsync).get(wait, TimeUnit.SECONDS).getBuffer());
        client.close();
        try {
            // Closing the client ends the server's stream as with real sockets: the receive fails
            // and the server socket closes.
            receiveTcp(server::receiveAsync).get(wait, TimeUnit.SECONDS);
            fail("receive after the peer closed succeeded");
        } catch (java.util.concurrent.ExecutionException ex) {
            assertEquals("Connection closed.", ex.getCause().getMessage());
        }
        assertTrue(server.getIsClosed());
        listener.close();
    }

    @Test
    public void addressTypesLocalNetworksAndLookups() throws Exception {
        assertEquals(AddressType.IPv4, LocalNetwork.getAddressType("127.0.0.1"));
        // A mask is still a dotted IPv4 address, so it classifies as one.
        assertEquals(AddressType.IPv4, LocalNetwork.getAddressType("255.255.255.0"));
        assertEquals(AddressType.IPv6, LocalNetwork.getAddressType("::1"));
        assertEquals(AddressType.IPv6, LocalNetwork.getAddressType("2001:DB8::8:800:200c:417a"));
        // A zone suffix after % and an embedded IPv4 tail are both accepted as IPv6 forms.
        assertEquals(AddressType.IPv6, LocalNetwork.getAddressType("fe80::1%eth0"));
        assertEquals(AddressType.IPv6, LocalNetwork.getAddressType("::ffff:192.0.2.1"));
        // Each entry must give null: host names, an octet over 255, a leading zero, too few parts,
        // two :: runs, a five-digit group, brackets and a port suffix.
        for (String junk : new String[] { null, "", "localhost", "example.com", "256.1.1.1", "1.2.3", "01.2.3.4", "1::2::3", "12345::1", "[::1]", "::1]/x", "1.2.3.4:80" }) {
            assertNull(junk, LocalNetwork.getAddressType(junk));
        }

        ICELocalAddress local = new ICELocalAddress("192.168.1.5", "255.255.255.0", 0);
        assertTrue(local.isLocalAddress("192.168.1.200"));
        assertFalse(local.isLocalAddress("192.168.2.1"));
        // An address of the other family is not local.
        assertFalse(local.isLocalAddress("::1"));
        // The mask's first four groups select a 64-bit prefix, which both addresses share.
        assertTrue(new ICELocalAddress("2001:db8::1", "ffff:ffff:ffff:ffff::", 0).isLocalAddress("2001:db8::abcd"));

        // Loopback is listed, after the other addresses.
        ICELocalAddress[] addresses = LocalNetwork.getLocalAddresses(AddressType.IPv4);
        assertEquals("127.0.0.1", addresses[addresses.length - 1].getIPAddress());
        assertEquals("255.0.0.0", addresses[addresses.length - 1].getMask());

        // NTP: 1970 is 2208988800 s after 1900; half a second is 2^31 in the fraction.
        assertEquals(2208988800L << 32, NetworkTimeProtocol.dateTimeToNTP(new Date(0)));
        // 1500 ms is one second past the epoch plus half a second: the high 32 bits become
        // 2208988801 and the half second sets the fraction's top bit.
        assertEquals((2208988801L << 32) | 0x80000000L, NetworkTimeProtocol.dateTimeToNTP(new Date(1500)));

        CompletableFuture<Object[]> resolved = new CompletableFuture<Object[]>();
        // An IP literal resolves to itself, and the state object is handed back to the callback.
        Dns.resolve("::1", (ips, state) -> resolved.complete(new Object[] { ips, state }), "dns state");
        Object[] result = resolved.get(wait, TimeUnit.SECONDS);
        assertArrayEquals(new String[] { "::1" }, (String[])result[0]);
        assertEquals("dns state", result[1]);
        CompletableFuture<Object[]> none = new CompletableFuture<Object[]>();
        // A null name still calls the callback, with null addresses, rather than never answering.
        Dns.resolve(null, (ips, state) -> none.complete(new Object[] { ips, state }), "x");
        assertNull(none.get(wait, TimeUnit.SECONDS)[0]);
    }
}
