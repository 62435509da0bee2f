package fm.icelink.webrtc;

import fm.Dynamic;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * Arguments for a message received on a reliable data channel: either text (dataString) or
 * binary (dataBytes), the other left null. The dynamic properties are those of the link.
 */
public class ReliableDataReceiveArgs extends Dynamic {
    /**
     * All setters are package-private: this package fills the arguments and applications only read
     * them.
     */
    private Link _link;
    private Conference _conference;
    private ReliableDataChannel _channel;
    /**
     * A handler tells binary from text by which of these two fields is non-null.
     */
    private byte[] _dataBytes;
    private String _dataString;

    /**
     * Gets the link the message arrived on.
     */
    public Link getLink() {
        return _link;
    }

    void setLink(Link value) {
        _link = value;
    }

    /**
     * Gets the conference of the link, or null for a link used on its own.
     */
    public Conference getConference() {
        // Null also when the receiving side never set it.
        return _conference;
    }

    void setConference(Conference value) {
        _conference = value;
    }

    /**
     * Gets the local channel the message was received on.
     */
    public ReliableDataChannel getChannel() {
        return _channel;
    }

    void setChannel(ReliableDataChannel value) {
        _channel = value;
    }

    /**
     * Gets the binary message, or null for a text message.
     */
    public byte[] getDataBytes() {
        return _dataBytes;
    }

    void setDataBytes(byte[] value) {
        _dataBytes = value;
    }

    /**
     * Gets the text message, or null for a binary message.
     */
    public String getDataString() {
        return _dataString;
    }

    void setDataString(String value) {
        _dataString = value;
    }

    /**
     * Serializes the channel and the message to JSON (binary data as base64).
     */
    public String toJson() {
        // The link and conference are left to the serializer; the bytes go as base64 text.
        return Serializer.serializeReliableDataReceiveArgs(this);
    }
}
