package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;

/**
 * A source of received data-channel messages. Subclasses raise each message through raiseFrame;
 * startInternal starts the provider once.
 */
abstract class DataChannelCaptureProvider {
    private DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> _onFrame;
    private boolean _running;
    private Object _runningLock = new Object();

    /**
     * Adds a handler for each message captured, with the provider that raised it.
     */
    public DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> addOnFrame(DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> value) {
        // Combined with the handlers added before, not replacing them; the handler given is
        // returned.
        _onFrame = Delegate.combine(_onFrame, value);
        return value;
    }

    public abstract void initialize(DataChannelCaptureInitializeArgs captureArgs) throws Exception;

    public abstract void start() throws Exception;

    public abstract void destroy() throws Exception;

    /**
     * Starts the provider unless it is already running; returns whether it was started.
     */
    boolean startInternal() throws Exception {
        // start runs inside the lock, so a second concurrent call waits for it and then returns
        // false.
        synchronized (_runningLock) {
            if (_running) {
                return false;
            }
            _running = true;
            start();
            return true;
        }
    }

    /**
     * Hands a captured message to the frame handlers.
     */
    protected void raiseFrame(DataChannelBuffer buffer) {
        // Read once, so the value tested for null is the one invoked, even if a handler is added
        // meanwhile.
        DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> onFrame = _onFrame;
        if (onFrame != null) {
            onFrame.invoke(this, buffer);
        }
    }
}
