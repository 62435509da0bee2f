package fm;

/**
 * The bytes one receive read from the stream; message boundaries are not kept.
 */
public class TcpReceiveSuccessArgs {
    private Object state;
    /**
     * Sized to exactly the bytes read, at most 65536.
     */
    private byte[] buffer;

    public TcpReceiveSuccessArgs(Object state, byte[] buffer) {
        this.state = state;
        this.buffer = buffer;
    }

    /**
     * The state given to the TcpReceiveArgs.
     */
    public Object getState() {
        return state;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
