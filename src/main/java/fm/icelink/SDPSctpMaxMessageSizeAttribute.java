package fm.icelink;

/**
 * "a=max-message-size:bytes" (RFC 8841): the largest SCTP user message the sender accepts.
 */
class SDPSctpMaxMessageSizeAttribute extends SDPAttribute {
    private long _maxMessageSize;

    /**
     * Held as a long. Under RFC 8841 a value of 0 means there is no limit.
     */
    SDPSctpMaxMessageSizeAttribute(long maxMessageSize) {
        super("max-message-size");
        _maxMessageSize = maxMessageSize;
    }

    long getMaxMessageSize() {
        return _maxMessageSize;
    }

    @Override
    String getValue() {
        return Long.toString(_maxMessageSize);
    }
}
