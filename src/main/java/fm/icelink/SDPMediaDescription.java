package fm.icelink;

import java.util.ArrayList;

/**
 * One media section of an SDP message (RFC 4566, section 5): the m= line, its c= line and its
 * attributes in the order they were added.
 */
public class SDPMediaDescription {
    private SDPMedia _media;
    private SDPConnectionData _connectionData;
    /**
     * Kept in insertion order, which is the order they are written in. Duplicates are kept.
     */
    private ArrayList<SDPAttribute> _mediaAttributes = new ArrayList<SDPAttribute>();

    SDPMediaDescription(SDPMedia media) {
        _media = media;
    }

    public SDPMedia getMedia() {
        return _media;
    }

    SDPConnectionData getConnectionData() {
        return _connectionData;
    }

    void setConnectionData(SDPConnectionData connectionData) {
        _connectionData = connectionData;
    }

    /**
     * A copy, so attributes can be added while the result is walked.
     */
    public SDPAttribute[] getMediaAttributes() {
        return _mediaAttributes.toArray(new SDPAttribute[0]);
    }

    public void addMediaAttribute(SDPAttribute attribute) {
        _mediaAttributes.add(attribute);
    }

    /**
     * The m=, c= and a= lines, each ending in CRLF.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // RFC 4566 requires this order within a section: m= first, then c=, then the a= lines.
        sb.append(_media).append("\r\n");
        // With no c= here, RFC 4566 needs one at session level.
        if (_connectionData != null) {
            sb.append(_connectionData).append("\r\n");
        }
        for (SDPAttribute attribute : _mediaAttributes) {
            sb.append(attribute).append("\r\n");
        }
        return sb.toString();
    }
}
