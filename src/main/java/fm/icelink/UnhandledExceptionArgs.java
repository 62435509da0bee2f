package fm.icelink;

/**
 * Arguments for an exception thrown by an application's event handler. A handler that deals with
 * the exception sets Handled; otherwise the exception is rethrown on another thread.
 */
public class UnhandledExceptionArgs {
    private Exception _exception;
    /**
     * Starts false. Only setHandled(true) stops the exception from being rethrown.
     */
    private boolean _handled;

    /**
     * Gets the exception the event handler threw.
     */
    public Exception getException() {
        return _exception;
    }

    public void setException(Exception value) {
        _exception = value;
    }

    /**
     * Gets whether a handler has dealt with the exception. Defaults to false.
     */
    public boolean getHandled() {
        return _handled;
    }

    public void setHandled(boolean value) {
        _handled = value;
    }
}
