package fm.icelink;

import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;

import java.util.ArrayDeque;

/**
 * A UDP socket on a VirtualAdapter. Datagrams go to the virtual socket bound to the destination
 * address and port, or nowhere. Receive callbacks always run on another thread; the socket
 * reported in the callback args is null.
 */
class VirtualUdpSocket {
    private VirtualAdapter adapter;
    private String localIPAddress;
    private int localPort;
    private boolean closed;
    /**
     * Datagrams that arrived while no receive was pending. The queue has no size limit.
     */
    private ArrayDeque<UdpReceiveSuccessArgs> queue = new ArrayDeque<UdpReceiveSuccessArgs>();
    private UdpReceiveArgs pendingReceive;

    public VirtualUdpSocket(VirtualAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Binds to the adapter's address; port 0 takes a free port. Throws when the port is taken.
     */
    public void bind(String ipAddress, int port) throws Exception {
        if (!adapter.getIPAddress().equals(ipAddress)) {
            throw new Exception("The address is not the virtual adapter's address.");
        }
        localPort = VirtualAdapter.bind(ProtocolType.Udp, ipAddress, port, this);
        localIPAddress = ipAddress;
    }

    public String getLocalIPAddress() {
        return localIPAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    public synchronized boolean getIsClosed() {
        return closed;
    }

    /**
     * Closes the socket. A pending receive fails with "Socket closed.", then completes.
     */
    public void close() {
        UdpReceiveArgs receive;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            receive = pendingReceive;
            pendingReceive = null;
        }
        VirtualAdapter.unbind(ProtocolType.Udp, localIPAddress, localPort, this);
        if (receive != null) {
            raise(receive, null);
        }
    }

    /**
     * Hands a copy of buffer to the virtual socket at the address and port, if one is bound there,
     * and returns the number of bytes sent.
     */
    public int send(byte[] buffer, String ipAddress, int port) throws Exception {
        // localIPAddress stays null until bind, so a socket that is not bound cannot send.
        if (getIsClosed() || localIPAddress == null) {
            throw new Exception("Socket closed.");
        }
        // With nothing bound at the destination the datagram is dropped, yet its full length is
        // still returned, as with UDP.
        Object target = VirtualAdapter.find(ProtocolType.Udp, ipAddress, port);
        if (target != null) {
            ((VirtualUdpSocket)target).deliver(buffer.clone(), localIPAddress, localPort);
        }
        return buffer.length;
    }

    /**
     * Sends, then raises the success or failure callback of args on this thread.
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
                args.getOnSuccess().invoke(new UdpSendSuccessArgs(null, args.getState()));
            }
        } else if (args.getOnFailure() != null) {
            args.getOnFailure().invoke(new UdpSendFailureArgs(null, args.getState(), error));
        }
    }

    /**
     * Receives one datagram; the callbacks of args run on another thread when it is there (or the
     * socket is closed). One receive at a time.
     */
    public void receiveAsync(UdpReceiveArgs args) throws Exception {
        UdpReceiveSuccessArgs packet;
        synchronized (this) {
            if (pendingReceive != null) {
                throw new Exception("A receive is already pending.");
            }
            // A closed socket yields null, which fails the receive. Datagrams still queued are not
            // returned.
            packet = closed ? null : queue.poll();
            if (packet == null && !closed) {
                pendingReceive = args;
                return;
            }
        }
        raise(args, packet);
    }

    private void deliver(byte[] buffer, String remoteIPAddress, int remotePort) {
        UdpReceiveArgs receive;
        // Built outside the lock with a null socket and state; raise copies it with the receiving
        // args' state.
        UdpReceiveSuccessArgs packet = new UdpReceiveSuccessArgs(null, null, buffer, remoteIPAddress, remotePort, 0);
        synchronized (this) {
            // Datagrams for a closed socket are dropped.
            if (closed) {
                return;
            }
            receive = pendingReceive;
            pendingReceive = null;
            if (receive == null) {
                queue.add(packet);
                return;
            }
        }
        raise(receive, packet);
    }

    // Raises success with the packet (failure when it is null), then complete, on another thread.
    private void raise(final UdpReceiveArgs args, final UdpReceiveSuccessArgs packet) {
        VirtualAdapter.dispatch(new Runnable() {
            public void run() {
                if (packet == null) {
                    if (args.getOnFailure() != null) {
                        args.getOnFailure().invoke(new UdpReceiveFailureArgs(null, args.getState(), new Exception("Socket closed.")));
                    }
                } else if (args.getOnSuccess() != null) {
                    // Rebuilt, so the callback gets this receive's state rather than the null
                    // state the packet was queued with.
                    args.getOnSuccess().invoke(new UdpReceiveSuccessArgs(null, args.getState(), packet.getBuffer(), packet.getRemoteIPAddress(), packet.getRemotePort(), 0));
                }
                if (args.getOnComplete() != null) {
                    args.getOnComplete().invoke(new UdpReceiveCompleteArgs(args.getState()));
                }
            }
        });
    }
}
