package fm.icelink.webrtc;

import fm.Dynamic;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * Arguments for a message received on a data channel. The dynamic properties are those of the
 * link it arrived on.
 */
public class DataChannelReceiveArgs extends Dynamic {
    private Link _link;
    private Conference _conference;
    private DataChannelInfo _channelInfo;
    private String _data;

    /**
     * Gets the link the message arrived on.
     */
    public Link getLink() {
        return _link;
    }

    /**
     * Setters are package-private, so only this package fills the args; outside code only reads
     * them.
     */
    void setLink(Link value) {
        _link = value;
    }

    /**
     * Gets the conference of the link, or null for a link used on its own.
     */
    public Conference getConference() {
        return _conference;
    }

    void setConference(Conference value) {
        // Set per message from the link it arrived on.
        _conference = value;
    }

    /**
     * Gets the local channel the message was received on.
     */
    public DataChannelInfo getChannelInfo() {
        return _channelInfo;
    }

    void setChannelInfo(DataChannelInfo value) {
        _channelInfo = value;
    }

    /**
     * Gets the message text.
     */
    public String getData() {
        return _data;
    }

    void setData(String value) {
        _data = value;
    }

    /**
     * Serializes the channel and the message to JSON.
     */
    public String toJson() {
        // The JSON layout is decided by Serializer, not here.
        return Serializer.serializeDataChannelReceiveArgs(this);
    }
}
