package fm;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A UDP socket. Once bound, a background thread reads datagrams into a queue (holding at most
 * maxQueuedPackets, dropping the oldest beyond that and counting the drops); receiveAsync takes
 * from the queue, or waits for the next datagram when it is empty.
 */
public class UdpSocket {
    /**
     * Runs the callbacks of receives that complete later, and TcpSocket's receives and connects.
     */
    static final ExecutorService dispatcher = Executors.newCachedThreadPool(new ThreadFactory() {
        // Daemon threads, so pending callbacks never keep the program running.
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "fm socket callbacks");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * One datagram: its own copy of the bytes and its sender.
     */
    private static class Packet {
        byte[] buffer;
        InetSocketAddress remote;
    }

    private boolean ipv6;
    /**
     * Volatile because send and the reader thread read it without the lock.
     */
    private volatile DatagramChannel channel;
    private String localIPAddress;
    private int localPort;
    /**
     * Unbounded until setMaxQueuedPackets is called with a positive value.
     */
    private int maxQueuedPackets = -1;

    /**
     * Guards closed, queue, discardedPacketCount and pendingReceive.
     */
    private final Object lock = new Object();
    private boolean closed;
    private ArrayDeque<Packet> queue = new ArrayDeque<Packet>();
    private int discardedPacketCount;
    private UdpReceiveArgs pendingReceive;

    /**
     * Creates an unbound socket of the IPv6 family, or else of the IPv4 family.
     */
    public UdpSocket(boolean ipv6) {
        this.ipv6 = ipv6;
    }

    /**
     * Binds to ipAddress and port (0 picks a free port) and starts reading. When the address is in
     * use, addressInUse is set to true and the socket stays unbound, so bind may be called again
     * with another port; other errors are thrown.
     */
    public void bind(String ipAddress, int port, BooleanHolder addressInUse) throws Exception {
        addressInUse.setValue(false);
        DatagramChannel ch = DatagramChannel.open(ipv6 ? StandardProtocolFamily.INET6 : StandardProtocolFamily.INET);
        try {
            ch.bind(new InetSocketAddress(InetAddress.getByName(ipAddress), port));
        } catch (BindException ex) {
            ch.close();
            addressInUse.setValue(true);
            return;
        } catch (Exception ex) {
            ch.close();
            throw ex;
        }
        channel = ch;
        localIPAddress = ipAddress;
        localPort = ((InetSocketAddress)ch.getLocalAddress()).getPort();
        // Started only after channel is set, because read uses it without checking for null.
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read();
            }
        }, "UdpSocket " + localPort);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The address given to bind.
     */
    public String getLocalIPAddress() {
        return localIPAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    /**
     * The most datagrams held for receiveAsync; 0 or less holds any number.
     */
    public void setMaxQueuedPackets(int value) {
        maxQueuedPackets = value;
    }

    public boolean getIsClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    /**
     * Closes the socket. A pending receive fails with "Socket closed.", then completes.
     */
    public void close() {
        UdpReceiveArgs receive;
        synchronized (lock) {
            // A second close returns here, so a pending receive fails only once.
            if (closed) {
                return;
            }
            closed = true;
            // Queued datagrams are dropped; receives after this fail.
            queue.clear();
            receive = pendingReceive;
            pendingReceive = null;
        }
        try {
            if (channel != null) {
                // Outside the lock; closing ends the reader's blocked receive.
                channel.close();
            }
        } catch (IOException ex) {
        }
        if (receive != null) {
            final UdpReceiveArgs args = receive;
            // On the dispatcher, so the caller of close never runs the receive callbacks.
            dispatcher.execute(new Runnable() {
                public void run() {
                    raiseFailure(args, new Exception("Socket closed."));
                }
            });
        }
    }

    /**
     * Sends a datagram and returns the number of bytes sent.
     */
    public int send(byte[] buffer, String ipAddress, int port) throws Exception {
        if (getIsClosed() || channel == null) {
            throw new Exception("Socket closed.");
        }
        return channel.send(ByteBuffer.wrap(buffer), new InetSocketAddress(InetAddress.getByName(ipAddress), port));
    }

    /**
     * Sends a datagram, then raises the success or failure callback of args on this thread.
     */
    public void sendAsync(UdpSendArgs args) {
        Exception error = null;
        try {
            send(args.getBuffer(), args.getIPAddress(), args.getPort());
        } catch (Exception ex) {
            error = ex;
        }
        if (error == null) {
            if (args.getOnSuccess() != null) {
                args.getOnSuccess().invoke(new UdpSendSuccessArgs(this, args.getState()));
            }
        } else if (args.getOnFailure() != null) {
            args.getOnFailure().invoke(new UdpSendFailureArgs(this, args.getState(), error));
        }
    }

    /**
     * Receives one datagram. When one is queued (or the socket is closed) the receive finishes
     * here: the holders get the success (or failure) and complete args, the callbacks of args are
     * not raised, and true is returned. Otherwise false is returned and the callbacks of args are
     * raised on another thread when a datagram arrives or the socket closes. One receive at a time.
     */
    public boolean receiveAsync(UdpReceiveArgs args, Holder<UdpReceiveSuccessArgs> success, Holder<UdpReceiveFailureArgs> failure, Holder<UdpReceiveCompleteArgs> complete) throws Exception {
        synchronized (lock) {
            // A second receive throws rather than replacing the pending one.
            if (pendingReceive != null) {
                throw new Exception("A receive is already pending.");
            }
            if (closed || channel == null) {
                // An unbound socket has no channel, so it fails at once with "Socket not bound."
                failure.setValue(new UdpReceiveFailureArgs(this, args.getState(), new Exception(closed ? "Socket closed." : "Socket not bound.")));
            } else if (!queue.isEmpty()) {
                success.setValue(takeSuccess(args, queue.poll()));
            } else {
                // The reader thread or close hands this receive its result later.
                pendingReceive = args;
                return false;
            }
        }
        complete.setValue(new UdpReceiveCompleteArgs(args.getState()));
        return true;
    }

    // Called with the lock held; hands over and resets the count of discarded datagrams.
    private UdpReceiveSuccessArgs takeSuccess(UdpReceiveArgs args, Packet packet) {
        // Example: after 3 drops the next receive reports 3, and the one after reports 0 unless
        // more were dropped.
        int discarded = discardedPacketCount;
        discardedPacketCount = 0;
        return new UdpReceiveSuccessArgs(this, args.getState(), packet.buffer, Dns.format(packet.remote.getAddress()), packet.remote.getPort(), discarded);
    }

    private void read() {
        // One buffer for every datagram, so each is copied out before the next receive.
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        while (true) {
            Packet packet = new Packet();
            try {
                buffer.clear();
                // Blocks until a datagram arrives or the channel is closed.
                packet.remote = (InetSocketAddress)channel.receive(buffer);
            } catch (IOException ex) {
                // Closing the channel ends a blocked receive; any other error closes the socket.
                if (!getIsClosed()) {
                    Log.debug("Could not receive on UDP socket.", ex);
                    close();
                }
                return;
            }
            buffer.flip();
            packet.buffer = new byte[buffer.remaining()];
            buffer.get(packet.buffer);

            final UdpReceiveArgs args;
            final UdpReceiveSuccessArgs success;
            synchronized (lock) {
                if (pendingReceive == null) {
                    queue.add(packet);
                    // The newest is added before the oldest is dropped: with a limit of 2 and A, B
                    // queued, C arriving drops A and counts 1.
                    if (maxQueuedPackets > 0 && queue.size() > maxQueuedPackets) {
                        queue.poll();
                        discardedPacketCount++;
                    }
                    // No receive is waiting, so the datagram waits in the queue for receiveAsync.
                    continue;
                }
                args = pendingReceive;
                pendingReceive = null;
                success = takeSuccess(args, packet);
            }
            // The callbacks run on the dispatcher, outside the lock, so reading goes on while they
            // run.
            dispatcher.execute(new Runnable() {
                public void run() {
                    if (args.getOnSuccess() != null) {
                        args.getOnSuccess().invoke(success);
                    }
                    raiseComplete(args);
                }
            });
        }
    }

    private void raiseFailure(UdpReceiveArgs args, Exception ex) {
        if (args.getOnFailure() != null) {
            args.getOnFailure().invoke(new UdpReceiveFailureArgs(this, args.getState(), ex));
        }
        raiseComplete(args);
    }

    private void raiseComplete(UdpReceiveArgs args) {
        if (args.getOnComplete() != null) {
            args.getOnComplete().invoke(new UdpReceiveCompleteArgs(args.getState()));
        }
    }
}
