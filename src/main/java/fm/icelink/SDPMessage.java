package fm.icelink;

import java.util.ArrayList;

/**
 * An SDP session description (RFC 4566): v=, o=, s=, an optional c=, t=, session attributes, then
 * the media sections. Written with CRLF line ends. Line types other than these (i=, u=, e=, p=,
 * b=, r=, z=, k=) are skipped when parsing.
 */
public class SDPMessage {
    private int _version;
    private SDPOrigin _origin;
    private String _sessionName;
    private SDPConnectionData _connectionData;
    private String _timing = "0 0";
    private ArrayList<SDPAttribute> _sessionAttributes = new ArrayList<SDPAttribute>();
    private ArrayList<SDPMediaDescription> _mediaDescriptions = new ArrayList<SDPMediaDescription>();

    /**
     * Version 0, an unbounded session ("t=0 0") and no media yet.
     */
    SDPMessage(SDPOrigin origin, String sessionName) {
        _origin = origin;
        _sessionName = sessionName;
    }

    /**
     * Parses a session description; lines may end in CRLF or LF.
     *
     * @throws IllegalArgumentException A line is not "x=value" or a known line is malformed.
     */
    public static SDPMessage parse(String text) {
        // Origin and session name stay null unless the text has o= and s= lines.
        SDPMessage message = new SDPMessage(null, null);
        // The current media section. While it is null, c= and a= lines belong to the session.
        SDPMediaDescription media = null;
        // Accepts CRLF and LF line ends. Blank lines, including a trailing one, are skipped.
        for (String line : text.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            // Each line must be a type letter followed directly by '='. "x = y" is rejected, and
            // "v=" gives an empty value.
            if (line.length() < 2 || line.charAt(1) != '=') {
                throw new IllegalArgumentException("Invalid SDP line: " + line);
            }
            String value = line.substring(2);
            // Only the first character picks the line type. Unknown types fall to default and are
            // dropped, so they are lost when the message is written again.
            switch (line.charAt(0)) {
                case 'v': message._version = Integer.parseInt(value.trim()); break;
                case 'o': message._origin = SDPOrigin.parse(value); break;
                // The session name and timing are kept untrimmed, as written.
                case 's': message._sessionName = value; break;
                case 't': message._timing = value; break;
                case 'm':
                    media = new SDPMediaDescription(SDPMedia.parse(value));
                    // Every later c= and a= line belongs to this section until the next m= line.
                    message.addMediaDescription(media);
                    break;
                case 'c':
                    if (media == null) {
                        message._connectionData = SDPConnectionData.parse(value);
                    } else {
                        media.setConnectionData(SDPConnectionData.parse(value));
                    }
                    break;
                case 'a':
                    if (media == null) {
                        message._sessionAttributes.add(SDPAttribute.parse(value));
                    } else {
                        media.addMediaAttribute(SDPAttribute.parse(value));
                    }
                    break;
                default: break;
            }
        }
        return message;
    }

    void addMediaDescription(SDPMediaDescription mediaDescription) {
        _mediaDescriptions.add(mediaDescription);
    }

    public SDPMediaDescription[] getMediaDescriptions() {
        return _mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }

    SDPAttribute[] getSessionAttributes() {
        return _sessionAttributes.toArray(new SDPAttribute[0]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // RFC 4566 fixes this order: v, o, s, the optional c, t, the session attributes, then the
        // media sections.
        sb.append("v=").append(_version).append("\r\n");
        sb.append(_origin).append("\r\n");
        sb.append("s=").append(_sessionName).append("\r\n");
        if (_connectionData != null) {
            sb.append(_connectionData).append("\r\n");
        }
        sb.append("t=").append(_timing).append("\r\n");
        for (SDPAttribute attribute : _sessionAttributes) {
            sb.append(attribute).append("\r\n");
        }
        for (SDPMediaDescription mediaDescription : _mediaDescriptions) {
            sb.append(mediaDescription);
        }
        return sb.toString();
    }
}
