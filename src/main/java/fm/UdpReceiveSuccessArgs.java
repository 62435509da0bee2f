package fm;

/**
 * A received datagram, its sender, and how many packets were discarded before it because the
 * receive queue was full.
 */
public class UdpReceiveSuccessArgs {
    private UdpSocket socket;
    private Object state;
    /**
     * Exactly the datagram's bytes; DatagramChannel drops whatever does not fit in 65536.
     */
    private byte[] buffer;
    /**
     * Formatted with Dns.format from the sender's address.
     */
    private String remoteIPAddress;
    private int remotePort;
    /**
     * Datagrams dropped since the last receive that returned one; the count then starts again from
     * 0.
     */
    private int discardedPacketCount;

    /**
     * socket is null when a virtual socket received the datagram.
     */
    public UdpReceiveSuccessArgs(UdpSocket socket, Object state, byte[] buffer, String remoteIPAddress, int remotePort, int discardedPacketCount) {
        this.socket = socket;
        this.state = state;
        this.buffer = buffer;
        this.remoteIPAddress = remoteIPAddress;
        this.remotePort = remotePort;
        this.discardedPacketCount = discardedPacketCount;
    }

    public UdpSocket getSocket() {
        return socket;
    }

    /**
     * The state given to the UdpReceiveArgs.
     */
    public Object getState() {
        return state;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public String getRemoteIPAddress() {
        return remoteIPAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public int getDiscardedPacketCount() {
        return discardedPacketCount;
    }
}
