package fm.icelink;

/**
 * Link init arguments, raised when a link starts connecting (before it is up).
 */
public class LinkInitArgs extends BaseLinkArgs {
    private boolean _initiator;

    /**
     * Gets whether this side initiated the link (its agent is controlling).
     */
    public boolean getInitiator() {
        return _initiator;
    }

    /**
     * Package-private: the role is fixed by the link, and handlers only read it.
     */
    void setInitiator(boolean value) {
        _initiator = value;
    }

    /**
     * Returns the arguments as JSON (the initiator flag).
     */
    public String toJson() {
        return Serializer.serializeLinkInitArgs(this);
    }
}
