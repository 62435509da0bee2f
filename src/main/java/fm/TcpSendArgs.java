/*
 * Holds a byte buffer and a caller state, both fixed at construction, plus success and failure
 * callbacks that can be set afterwards. TcpSocket.sendAsync writes the whole buffer, then calls
 * whichever callback matches the result with this same state, and skips a callback that is null.
 */
package fm;

/**
 * Bytes to send with TcpSocket.sendAsync, the state handed back in the callbacks, and those
 * callbacks.
 */
public class TcpSendArgs {
    /**
     * The array is kept as given, not copied.
     */
    private byte[] buffer;
    private Object state;
    /**
     * Stays null unless set, and sendAsync then raises nothing on success.
     */
    private SingleAction<TcpSendSuccessArgs> onSuccess;
    private SingleAction<TcpSendFailureArgs> onFailure;

    public TcpSendArgs(byte[] buffer, Object state) {
        this.buffer = buffer;
        this.state = state;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public Object getState() {
        return state;
    }

    public SingleAction<TcpSendSuccessArgs> getOnSuccess() {
        return onSuccess;
    }

    public void setOnSuccess(SingleAction<TcpSendSuccessArgs> value) {
        onSuccess = value;
    }

    public SingleAction<TcpSendFailureArgs> getOnFailure() {
        return onFailure;
    }

    public void setOnFailure(SingleAction<TcpSendFailureArgs> value) {
        onFailure = value;
    }
}
