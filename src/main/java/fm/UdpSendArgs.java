/*
 * Holds one datagram (its bytes, destination address and port) and a caller state, all fixed at
 * construction, plus callbacks that can be set later. UdpSocket.sendAsync sends the datagram in
 * one call, then calls the success or failure callback on the calling thread with this same state.
 */
package fm;

/**
 * A datagram to send with UdpSocket.sendAsync, the state handed back in its callbacks, and those
 * callbacks.
 */
public class UdpSendArgs {
    private byte[] buffer;
    /**
     * Each send resolves this with InetAddress.getByName, so a literal address or a host name both
     * work.
     */
    private String ipAddress;
    private int port;
    private Object state;
    /**
     * A null callback is skipped by sendAsync.
     */
    private SingleAction<UdpSendSuccessArgs> onSuccess;
    private SingleAction<UdpSendFailureArgs> onFailure;

    public UdpSendArgs(byte[] buffer, String ipAddress, int port, Object state) {
        this.buffer = buffer;
        this.ipAddress = ipAddress;
        this.port = port;
        this.state = state;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public Object getState() {
        return state;
    }

    public SingleAction<UdpSendSuccessArgs> getOnSuccess() {
        return onSuccess;
    }

    public void setOnSuccess(SingleAction<UdpSendSuccessArgs> value) {
        onSuccess = value;
    }

    public SingleAction<UdpSendFailureArgs> getOnFailure() {
        return onFailure;
    }

    public void setOnFailure(SingleAction<UdpSendFailureArgs> value) {
        onFailure = value;
    }
}
