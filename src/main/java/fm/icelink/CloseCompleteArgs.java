package fm.icelink;

import fm.Dynamic;

/**
 * Arguments for the complete callback of a close: the link, the reason given and the exception,
 * if closing failed.
 */
public class CloseCompleteArgs extends Dynamic {
    private Link _link;
    private String _reason;
    /**
     * A null exception is how a handler tells a successful close from a failed one, since there is
     * a single callback.
     */
    private Exception _exception;

    /**
     * Gets the link.
     */
    public Link getLink() {
        return _link;
    }

    /**
     * Setters are package-private, so code outside fm.icelink only reads these arguments.
     */
    void setLink(Link value) {
        _link = value;
    }

    /**
     * Gets the reason given for closing, or null.
     */
    public String getReason() {
        return _reason;
    }

    void setReason(String value) {
        _reason = value;
    }

    /**
     * Gets the exception if closing failed, otherwise null.
     */
    public Exception getException() {
        return _exception;
    }

    void setException(Exception value) {
        _exception = value;
    }

    /**
     * Returns the arguments as JSON (the reason and the exception message).
     */
    public String toJson() {
        return Serializer.serializeCloseCompleteArgs(this);
    }
}
