package fm.icelink;

/**
 * Link up arguments, raised when the link is connected.
 */
public class LinkUpArgs extends BaseLinkArgs {
    /**
     * Same order as the link's streams, so the entry at a stream's media index is its negotiated
     * form.
     */
    private Stream[] _negotiatedStreams;

    /**
     * Gets the streams as negotiated with the peer, in the order of the link's streams.
     */
    public Stream[] getNegotiatedStreams() {
        return _negotiatedStreams;
    }

    void setNegotiatedStreams(Stream[] value) {
        _negotiatedStreams = value;
    }

    /**
     * Returns the arguments as JSON (an empty object).
     */
    public String toJson() {
        return Serializer.serializeLinkUpArgs(this);
    }
}
