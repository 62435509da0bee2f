package fm.icelink;

import fm.SingleAction;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.crypto.tls.DatagramTransport;

/**
 * The datagram path under a DTLS connection: records that arrive are pushed in by the receive
 * path and read by the DTLS protocol, records to send go out through a callback.
 */
class DTLSUdpTransport implements DatagramTransport {
    // An Ethernet MTU on receive; on send, that less the IPv4 and UDP headers.
    private static final int receiveLimit = 1500;
    /**
     * 1500 - 20 - 8 = 1472 bytes at most per record handed to the send callback.
     */
    private static final int sendLimit = 1500 - 20 - 8;

    private SingleAction<byte[]> sendCallback;
    /**
     * Unbounded, so push never blocks the thread that delivers datagrams.
     */
    private LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
    /**
     * Volatile because close() and push() run on the callers' threads while receive() runs in the
     * handshake or a read.
     */
    private volatile boolean closed;

    public DTLSUdpTransport(SingleAction<byte[]> sendCallback) {
        this.sendCallback = sendCallback;
    }

    /**
     * Queues an incoming datagram for receive. Ignored once closed.
     */
    public void push(byte[] packet) {
        if (!closed) {
            received.add(packet);
        }
    }

    public int getReceiveLimit() {
        return receiveLimit;
    }

    public int getSendLimit() {
        return sendLimit;
    }

    /**
     * Waits up to waitMillis for a datagram (a zero wait only takes one already queued) and
     * returns its length, or -1 if none came. Once closed it throws an unchecked exception, since
     * the handshake takes an IOException here for a timeout and would go on waiting. A datagram
     * longer than len is cut to len.
     */
    public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
        byte[] packet;
        try {
            packet = received.poll(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
        // Checked after the poll, so the empty array close() queues is never returned as data. Any
        // datagram still queued is dropped.
        if (closed) {
            throw new IllegalStateException("DTLS transport is closed.");
        }
        if (packet == null) {
            return -1;
        }
        int length = Math.min(len, packet.length);
        System.arraycopy(packet, 0, buf, off, length);
        return length;
    }

    /**
     * Throws once closed, which ends a handshake that is still running.
     */
    public void send(byte[] buf, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("DTLS transport is closed.");
        }
        // Copied because the protocol may reuse buf once send returns.
        byte[] packet = new byte[len];
        System.arraycopy(buf, off, packet, 0, len);
        sendCallback.invoke(packet);
    }

    /**
     * Also wakes a receive that is waiting.
     */
    public void close() {
        closed = true;
        // One empty array wakes one waiting receive. A later receive throws only once its own poll
        // returns, which may take the full wait.
        received.add(new byte[0]);
    }
}
