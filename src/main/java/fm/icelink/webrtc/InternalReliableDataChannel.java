package fm.icelink.webrtc;

import java.util.ArrayList;

/**
 * A link's view of one reliable data channel: its SCTP stream id, its DCEP state and the
 * messages held back while it is closed.
 */
class InternalReliableDataChannel {
    private int _sctpChannelIndex;
    private ReliableChannelState _state;
    private ReliableDataChannel _channelInfo;
    /**
     * Starts empty for a new channel.
     */
    private ArrayList<ReliableMessage> _outgoingBuffer = new ArrayList<ReliableMessage>();

    public InternalReliableDataChannel(int sctpChannelIndex, ReliableChannelState state, ReliableDataChannel channelInfo) {
        _sctpChannelIndex = sctpChannelIndex;
        _state = state;
        _channelInfo = channelInfo;
    }

    /**
     * Gets the SCTP stream id the channel uses.
     */
    public int getSCTPChannelIndex() {
        return _sctpChannelIndex;
    }

    public ReliableChannelState getState() {
        return _state;
    }

    /**
     * Stored as given; no state transition is checked here.
     */
    public void setState(ReliableChannelState value) {
        _state = value;
    }

    /**
     * Gets the channel definition, which also raises the receive events.
     */
    public ReliableDataChannel getChannelInfo() {
        return _channelInfo;
    }

    /**
     * Gets the messages queued until the channel opens, in send order.
     */
    public ArrayList<ReliableMessage> getOutgoingBuffer() {
        // Returns the live list, not a copy, so changes made through it change this channel's
        // queue.
        return _outgoingBuffer;
    }

    /**
     * Replaces the queue; a list obtained earlier is no longer this channel's.
     */
    public void setOutgoingBuffer(ArrayList<ReliableMessage> value) {
        _outgoingBuffer = value;
    }
}
