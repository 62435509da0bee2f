package fm;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * A TCP socket: either listening (bind, then accept) or connected (connectAsync, or returned by
 * accept). Receives read whatever bytes have arrived; the stream keeps no message boundaries.
 */
public class TcpSocket {
    /**
     * Chooses the protocol family in bind and connectAsync; sockets made by accept never read it.
     */
    private boolean ipv6;
    private volatile ServerSocketChannel listener;
    private volatile SocketChannel channel;
    /**
     * Volatile because dispatcher threads read it without a lock.
     */
    private volatile boolean closed;
    private String localIPAddress;
    private int localPort;
    private String remoteIPAddress;
    private int remotePort;

    /**
     * Creates an unbound, unconnected socket of the IPv6 family, or else of the IPv4 family.
     */
    public TcpSocket(boolean ipv6) {
        this.ipv6 = ipv6;
    }

    /**
     * A socket from accept is already connected, so its addresses are read at once.
     */
    private TcpSocket(SocketChannel channel) throws IOException {
        this.channel = channel;
        readAddresses();
    }

    /**
     * Needs a connected channel; both addresses are null until this succeeds.
     */
    private void readAddresses() throws IOException {
        InetSocketAddress local = (InetSocketAddress)channel.getLocalAddress();
        InetSocketAddress remote = (InetSocketAddress)channel.getRemoteAddress();
        localIPAddress = Dns.format(local.getAddress());
        localPort = local.getPort();
        remoteIPAddress = Dns.format(remote.getAddress());
        remotePort = remote.getPort();
    }

    /**
     * Listens on ipAddress and port (0 picks a free port). When the address is in use,
     * addressInUse is set to true and the socket stays unbound, so bind may be called again with
     * another port; other errors are thrown.
     */
    public void bind(String ipAddress, int port, BooleanHolder addressInUse) throws Exception {
        // Reset first, so a true left from an earlier call is never seen after a successful bind.
        addressInUse.setValue(false);
        ServerSocketChannel ch = ServerSocketChannel.open(ipv6 ? StandardProtocolFamily.INET6 : StandardProtocolFamily.INET);
        try {
            ch.bind(new InetSocketAddress(InetAddress.getByName(ipAddress), port));
        } catch (BindException ex) {
            // The channel is closed and listener stays null, so the socket can be bound again.
            ch.close();
            addressInUse.setValue(true);
            return;
        } catch (Exception ex) {
            ch.close();
            throw ex;
        }
        listener = ch;
        // The given string is kept, but the port is read back so that 0 reports the port chosen.
        localIPAddress = ipAddress;
        localPort = ((InetSocketAddress)ch.getLocalAddress()).getPort();
    }

    /**
     * Waits for the next connection to this listening socket and returns it, connected. Throws
     * once the socket is closed.
     */
    public TcpSocket accept() throws Exception {
        if (listener == null) {
            throw new Exception("Socket is not listening.");
        }
        // Blocks until a peer connects; the returned socket owns its own channel.
        return new TcpSocket(listener.accept());
    }

    /**
     * Connects to the address in args on another thread, waiting at most its timeout, then raises
     * its success or failure callback there.
     */
    public void connectAsync(final TcpConnectArgs args) {
        UdpSocket.dispatcher.execute(new Runnable() {
            public void run() {
                Exception error = null;
                boolean timedOut = false;
                try {
                    // The check and the channel open happen under the lock, so two connects cannot
                    // both open a channel.
                    synchronized (TcpSocket.this) {
                        if (closed || channel != null || listener != null) {
                            throw new Exception(closed ? "Socket closed." : "Socket is already in use.");
                        }
                        channel = SocketChannel.open(ipv6 ? StandardProtocolFamily.INET6 : StandardProtocolFamily.INET);
                    }
                    // Outside the lock because it can block for up to the timeout.
                    channel.socket().connect(new InetSocketAddress(InetAddress.getByName(args.getIPAddress()), args.getPort()), args.getTimeout());
                    readAddresses();
                } catch (Exception ex) {
                    error = ex;
                    timedOut = (ex instanceof SocketTimeoutException);
                    // Any failure closes the socket, so later connects on it fail with "Socket
                    // closed."
                    close();
                }
                // The callbacks run outside the try, so an exception from a callback is not
                // reported as a connect failure.
                if (error == null) {
                    if (args.getOnSuccess() != null) {
                        args.getOnSuccess().invoke(new TcpConnectSuccessArgs(args.getState()));
                    }
                } else if (args.getOnFailure() != null) {
                    args.getOnFailure().invoke(new TcpConnectFailureArgs(args.getState(), error, timedOut));
                }
            }
        });
    }

    public String getLocalIPAddress() {
        return localIPAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    /**
     * The peer's address; null until connected.
     */
    public String getRemoteIPAddress() {
        return remoteIPAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public boolean getIsClosed() {
        return closed;
    }

    /**
     * Closes the socket; a pending receive then fails and completes.
     */
    public void close() {
        // Set before the channels close, so a read that fails because of this close sees closed as
        // true.
        closed = true;
        try {
            if (listener != null) {
                // Errors while closing are ignored, so close may be called more than once.
                listener.close();
            }
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Writes all of buffer to the stream.
     */
    public void send(byte[] buffer) throws Exception {
        if (closed || channel == null) {
            throw new Exception("Socket closed.");
        }
        ByteBuffer data = ByteBuffer.wrap(buffer);
        // One write may take only part of the bytes, so it loops until none remain; an empty
        // buffer writes nothing.
        while (data.hasRemaining()) {
            channel.write(data);
        }
    }

    /**
     * Writes the bytes of args, then raises its success or failure callback on this thread.
     */
    public void sendAsync(TcpSendArgs args) {
        Exception error = null;
        try {
            // Runs on the caller's thread, so the callbacks have run by the time sendAsync
            // returns.
            send(args.getBuffer());
        } catch (Exception ex) {
            error = ex;
        }
        if (error == null) {
            if (args.getOnSuccess() != null) {
                args.getOnSuccess().invoke(new TcpSendSuccessArgs(args.getState()));
            }
        } else if (args.getOnFailure() != null) {
            args.getOnFailure().invoke(new TcpSendFailureArgs(args.getState(), error));
        }
    }

    /**
     * Reads the next bytes on another thread, then raises success (or failure), then complete.
     * The end of the stream or a read error closes the socket and fails the receive.
     */
    public void receiveAsync(final TcpReceiveArgs args) {
        UdpSocket.dispatcher.execute(new Runnable() {
            public void run() {
                byte[] bytes = null;
                Exception error = null;
                try {
                    if (closed || channel == null) {
                        throw new Exception("Socket closed.");
                    }
                    // A new 64 KiB buffer per receive, so the bytes handed out are never
                    // overwritten.
                    ByteBuffer buffer = ByteBuffer.allocate(65536);
                    // One read takes whatever has arrived; -1 means the peer closed its side.
                    if (channel.read(buffer) < 0) {
                        throw new Exception("Connection closed.");
                    }
                    buffer.flip();
                    bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                } catch (Exception ex) {
                    // An IOException after close is reported as "Socket closed.", keeping the
                    // original as its cause.
                    error = (closed && ex instanceof IOException) ? new Exception("Socket closed.", ex) : ex;
                    // Every failed receive closes the socket, so later sends and receives fail
                    // too.
                    close();
                }
                if (error == null) {
                    if (args.getOnSuccess() != null) {
                        args.getOnSuccess().invoke(new TcpReceiveSuccessArgs(args.getState(), bytes));
                    }
                } else if (args.getOnFailure() != null) {
                    args.getOnFailure().invoke(new TcpReceiveFailureArgs(args.getState(), error));
                }
                // Raised after success or failure in every case.
                if (args.getOnComplete() != null) {
                    args.getOnComplete().invoke(new TcpReceiveCompleteArgs(args.getState()));
                }
            }
        });
    }
}
