package fm.icelink;

import fm.Dynamic;

/**
 * Arguments for the failure callback of a create: the link and the cause.
 */
public class CreateFailureArgs extends Dynamic {
    private Link _link;
    private Exception _exception;

    /**
     * Gets the link.
     */
    public Link getLink() {
        return _link;
    }

    /**
     * Package-private setters: the link and the cause are filled in here before the failure
     * callback reads them.
     */
    void setLink(Link value) {
        _link = value;
    }

    /**
     * Gets the exception that made the create fail.
     */
    public Exception getException() {
        return _exception;
    }

    void setException(Exception value) {
        _exception = value;
    }

    /**
     * Returns the arguments as JSON (the exception message only).
     */
    public String toJson() {
        return Serializer.serializeCreateFailureArgs(this);
    }
}
