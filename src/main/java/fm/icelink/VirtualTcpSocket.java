package fm.icelink;

import fm.TcpConnectArgs;
import fm.TcpConnectFailureArgs;
import fm.TcpConnectSuccessArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSendArgs;
import fm.TcpSendFailureArgs;
import fm.TcpSendSuccessArgs;

import java.util.ArrayDeque;

/**
 * A TCP socket on a VirtualAdapter: listening (bind, then accept) or connected to another virtual
 * socket (connectAsync, or returned by accept). Receive and connect callbacks run on another
 * thread. Closing one end ends the stream at the other once it has read what was sent.
 */
class VirtualTcpSocket {
    private VirtualAdapter adapter;
    private String localIPAddress;
    private int localPort;
    private String remoteIPAddress;
    private int remotePort;
    private boolean listening;
    private boolean closed;
    private VirtualTcpSocket peer;
    private ArrayDeque<VirtualTcpSocket> accepted = new ArrayDeque<VirtualTcpSocket>();
    // Bytes from the peer; an empty array marks the end of the stream.
    private ArrayDeque<byte[]> received = new ArrayDeque<byte[]>();
    /**
     * At most one receive waits. It is set only while received is empty and the socket is open.
     */
    private TcpReceiveArgs pendingReceive;

    public VirtualTcpSocket(VirtualAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Listens on the adapter's address; port 0 takes a free port. Throws when the port is taken.
     */
    public void bind(String ipAddress, int port) throws Exception {
        // Only the adapter's own address is accepted; a wildcard address is refused too.
        if (!adapter.getIPAddress().equals(ipAddress)) {
            throw new Exception("The address is not the virtual adapter's address.");
        }
        localPort = VirtualAdapter.bind(ProtocolType.Tcp, ipAddress, port, this);
        localIPAddress = ipAddress;
        listening = true;
    }

    /**
     * Waits for the next connection to this listening socket and returns it. Throws once the
     * socket is closed.
     */
    public synchronized VirtualTcpSocket accept() throws Exception {
        if (!listening) {
            throw new Exception("Socket is not listening.");
        }
        // The loop guards against spurious wakeups. close() calls notifyAll, so a blocked accept
        // wakes and throws.
        while (accepted.isEmpty() && !closed) {
            wait();
        }
        if (closed) {
            throw new Exception("Socket closed.");
        }
        return accepted.poll();
    }

    /**
     * Connects from the adapter's address to the listening virtual socket at the address in args,
     * then raises the success or failure callback on another thread. Nothing listening there is a
     * refusal (not a timeout).
     */
    public void connectAsync(final TcpConnectArgs args) {
        VirtualAdapter.dispatch(new Runnable() {
            public void run() {
                // The connect runs on a dispatcher thread, so the callbacks never run on the
                // caller's thread.
                Exception error = null;
                try {
                    connect(args.getIPAddress(), args.getPort());
                } catch (Exception ex) {
                    error = ex;
                }
                if (error == null) {
                    if (args.getOnSuccess() != null) {
                        args.getOnSuccess().invoke(new TcpConnectSuccessArgs(args.getState()));
                    }
                } else if (args.getOnFailure() != null) {
                    args.getOnFailure().invoke(new TcpConnectFailureArgs(args.getState(), error, false));
                }
            }
        });
    }

    private void connect(String ipAddress, int port) throws Exception {
        Object target = VirtualAdapter.find(ProtocolType.Tcp, ipAddress, port);
        // Checked before taking any lock. The listener may close in between; the check further
        // down catches that.
        if (!(target instanceof VirtualTcpSocket) || !((VirtualTcpSocket)target).listening) {
            throw new Exception("Connection refused.");
        }
        VirtualTcpSocket listener = (VirtualTcpSocket)target;
        // A socket connects only once: a closed, listening or already connected socket is refused.
        synchronized (this) {
            if (closed || listening || peer != null) {
                throw new Exception(closed ? "Socket closed." : "Socket is already in use.");
            }
            localIPAddress = adapter.getIPAddress();
            // The client end takes a free port, which gives it a unique address like an ephemeral
            // port.
            localPort = VirtualAdapter.bind(ProtocolType.Tcp, localIPAddress, 0, this);
            remoteIPAddress = ipAddress;
            remotePort = port;
            // The accepted end has the listener's address and port but is not registered. When it
            // closes, its unbind removes nothing, because that entry maps to the listener.
            peer = new VirtualTcpSocket(listener.adapter);
            peer.localIPAddress = ipAddress;
            peer.localPort = port;
            peer.remoteIPAddress = localIPAddress;
            peer.remotePort = localPort;
            peer.peer = this;
        }
        // The two locks are taken one after the other, never nested.
        synchronized (listener) {
            if (listener.closed) {
                // Undoes the bind and marks this socket closed before reporting the refusal.
                close();
                throw new Exception("Connection refused.");
            }
            listener.accepted.add(peer);
            listener.notifyAll();
        }
    }

    public String getLocalIPAddress() {
        return localIPAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getRemoteIPAddress() {
        return remoteIPAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public synchronized boolean getIsClosed() {
        return closed;
    }

    /**
     * Closes the socket and ends the stream at the peer. A pending receive fails, then completes.
     */
    public void close() {
        TcpReceiveArgs receive;
        VirtualTcpSocket other;
        ArrayDeque<VirtualTcpSocket> queued;
        synchronized (this) {
            if (closed) {
                return;
            }
            // Set under the lock, so a second close returns early.
            closed = true;
            receive = pendingReceive;
            pendingReceive = null;
            other = peer;
            // Copied, so queued connections are closed outside this lock.
            queued = new ArrayDeque<VirtualTcpSocket>(accepted);
            accepted.clear();
            // Wakes any thread blocked in accept.
            notifyAll();
        }
        // A socket that was never bound or connected has no registry entry to remove.
        if (listening || other != null) {
            VirtualAdapter.unbind(ProtocolType.Tcp, localIPAddress, localPort, this);
        }
        if (other != null) {
            // An empty array marks the end of the stream. The peer reads it after any bytes
            // already queued.
            other.deliver(new byte[0]);
        }
        for (VirtualTcpSocket socket : queued) {
            socket.close();
        }
        if (receive != null) {
            // Raised after the socket is marked closed, so a complete callback that checks
            // getIsClosed stops receiving.
            raise(receive, null, "Socket closed.");
        }
    }

    /**
     * Hands a copy of buffer to the peer.
     */
    public void send(byte[] buffer) throws Exception {
        VirtualTcpSocket other;
        synchronized (this) {
            if (closed || peer == null) {
                throw new Exception("Socket closed.");
            }
            other = peer;
        }
        // An empty buffer is dropped, because the peer would read an empty array as the end of the
        // stream.
        if (buffer.length > 0) {
            // Copied, so later changes to the caller's array do not reach the peer.
            other.deliver(buffer.clone());
        }
    }

    /**
     * Sends, then raises the success or failure callback of args on this thread.
     */
    public void sendAsync(TcpSendArgs args) {
        Exception error = null;
        try {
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
     * Receives the next bytes the peer sent; the callbacks of args run on another thread. The end
     * of the stream closes the socket and fails the receive. One receive at a time.
     */
    public void receiveAsync(TcpReceiveArgs args) throws Exception {
        byte[] buffer;
        synchronized (this) {
            if (pendingReceive != null) {
                throw new Exception("A receive is already pending.");
            }
            // A closed socket yields null, which fails the receive at once; bytes queued before
            // the close are not returned.
            buffer = closed ? null : received.poll();
            if (buffer == null && !closed) {
                pendingReceive = args;
                return;
            }
        }
        take(args, buffer);
    }

    private void deliver(byte[] buffer) {
        TcpReceiveArgs receive;
        synchronized (this) {
            // Bytes that arrive after close are dropped.
            if (closed) {
                return;
            }
            receive = pendingReceive;
            pendingReceive = null;
            if (receive == null) {
                received.add(buffer);
                return;
            }
        }
        take(receive, buffer);
    }

    // Raises the receive for buffer: null when closed, empty at the end of the stream.
    private void take(TcpReceiveArgs args, byte[] buffer) {
        if (buffer != null && buffer.length == 0) {
            // The end of the stream closes this socket too. Later receives then fail at once
            // instead of waiting.
            close();
            raise(args, null, "Connection closed.");
        } else {
            raise(args, buffer, "Socket closed.");
        }
    }

    // Raises success with buffer (failure with the message when it is null), then complete, on
    // another thread.
    private void raise(final TcpReceiveArgs args, final byte[] buffer, final String failure) {
        VirtualAdapter.dispatch(new Runnable() {
            public void run() {
                if (buffer == null) {
                    if (args.getOnFailure() != null) {
                        args.getOnFailure().invoke(new TcpReceiveFailureArgs(args.getState(), new Exception(failure)));
                    }
                } else if (args.getOnSuccess() != null) {
                    args.getOnSuccess().invoke(new TcpReceiveSuccessArgs(args.getState(), buffer));
                }
                // Complete always follows success or failure; the relay loop relies on this to
                // receive again.
                if (args.getOnComplete() != null) {
                    args.getOnComplete().invoke(new TcpReceiveCompleteArgs(args.getState()));
                }
            }
        });
    }
}
