package fm.icelink;

/**
 * The streams of one direction of an association, indexed by stream identifier, each with the
 * stream sequence number of its next ordered message.
 */
class SCTPChannels {

    /**
     * One stream.
     */
    static class Channel {
        private int _nextSSN;

        public int getNextSSN() {
            return _nextSSN;
        }

        public void setNextSSN(int value) {
            _nextSSN = value;
        }
    }

    private Channel[] _channels;

    public SCTPChannels(int count) {
        // Each stream starts with next SSN 0. A count of 0 gives no streams.
        _channels = new Channel[count];
        for (int i = 0; i < count; i++) {
            _channels[i] = new Channel();
        }
    }

    public int getCount() {
        return _channels.length;
    }

    public Channel getChannel(int streamIdentifier) {
        // Throws ArrayIndexOutOfBoundsException for an identifier outside 0 to count - 1.
        return _channels[streamIdentifier];
    }
}
