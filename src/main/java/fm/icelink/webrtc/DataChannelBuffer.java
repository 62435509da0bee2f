package fm.icelink.webrtc;

/**
 * One data-channel message: the text and the synchronization source of the channel it travels
 * on (the sender's channel when sending, the RTP packet's source when received).
 */
class DataChannelBuffer {
    private String _data;
    /**
     * A long holds the unsigned 32-bit RTP source without going negative.
     */
    private long _synchronizationSource;

    /**
     * Both values are fixed here; the class has no setters.
     */
    public DataChannelBuffer(String data, long synchronizationSource) {
        _data = data;
        _synchronizationSource = synchronizationSource;
    }

    /**
     * Gets the message text.
     */
    public String getData() {
        return _data;
    }

    /**
     * Gets the synchronization source of the channel.
     */
    public long getSynchronizationSource() {
        return _synchronizationSource;
    }
}
