package fm;

/**
 * A connect with TcpSocket.connectAsync: the remote address, a timeout, the state handed back in
 * the callbacks, and those callbacks.
 */
public class TcpConnectArgs {
    private String ipAddress;
    /**
     * Resolved with InetAddress.getByName when the connect runs, on the connecting thread.
     */
    private int port;
    /**
     * Handed back unchanged in both callbacks.
     */
    private Object state;
    /**
     * Left at 0 unless setTimeout is called, so by default the connect waits as long as the system
     * does.
     */
    private int timeout;
    /**
     * Either callback may stay null; connectAsync then raises nothing for that outcome.
     */
    private SingleAction<TcpConnectSuccessArgs> onSuccess;
    private SingleAction<TcpConnectFailureArgs> onFailure;

    public TcpConnectArgs(String ipAddress, int port, Object state) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.state = state;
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

    /**
     * Milliseconds to wait for the connection; 0 waits as long as the system does.
     */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        timeout = value;
    }

    public SingleAction<TcpConnectSuccessArgs> getOnSuccess() {
        return onSuccess;
    }

    public void setOnSuccess(SingleAction<TcpConnectSuccessArgs> value) {
        onSuccess = value;
    }

    public SingleAction<TcpConnectFailureArgs> getOnFailure() {
        return onFailure;
    }

    public void setOnFailure(SingleAction<TcpConnectFailureArgs> value) {
        onFailure = value;
    }
}
