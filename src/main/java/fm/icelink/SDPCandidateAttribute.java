package fm.icelink;

import java.util.ArrayList;

/**
 * "a=candidate:foundation component transport priority address port typ type [raddr a] [rport p]
 * [name value]..." (RFC 5245, section 15.1).
 */
class SDPCandidateAttribute extends SDPAttribute {
    private String _foundation;
    private int _componentId;
    private String _protocol = "udp";
    private long _priority;
    private String _connectionAddress;
    private int _port;
    private String _candidateType;
    private String _relatedAddress;
    private int _relatedPort;
    // Extension name/value pairs after the known fields, kept so they are written back.
    private ArrayList<String> _extensions = new ArrayList<String>();

    /**
     * A UDP candidate. The related address and port are written only when the address is not null.
     */
    SDPCandidateAttribute(String foundation, int componentId, long priority, String connectionAddress, int port, String candidateType, String relatedAddress, int relatedPort) {
        super("candidate");
        _foundation = foundation;
        _componentId = componentId;
        _priority = priority;
        _connectionAddress = connectionAddress;
        _port = port;
        _candidateType = candidateType;
        _relatedAddress = relatedAddress;
        _relatedPort = relatedPort;
    }

    /**
     * Parses the text after "a=candidate:". Fewer than eight fields, or a seventh field other than
     * "typ", throws IllegalArgumentException, and a non-numeric component, priority or port throws
     * NumberFormatException.
     */
    static SDPCandidateAttribute parseValue(String value) {
        // Splitting on runs of spaces after the trim keeps repeated spaces from producing empty
        // fields.
        String[] parts = value.trim().split(" +");
        if (parts.length < 8 || !"typ".equals(parts[6])) {
            throw new IllegalArgumentException("Invalid candidate attribute: " + value);
        }
        // The related address stays null and the related port 0 until "raddr" and "rport" are
        // read, so getValue leaves them out for a candidate without them.
        SDPCandidateAttribute attribute = new SDPCandidateAttribute(parts[0], Integer.parseInt(parts[1]), Long.parseLong(parts[3]), parts[4], Integer.parseInt(parts[5]), parts[7], null, 0);
        // The constructor always sets "udp", so the parsed transport, for example "tcp", is set
        // here.
        attribute._protocol = parts[2];
        // Fields after the type are read as name/value pairs. A last name with no value is
        // dropped.
        for (int i = 8; i + 1 < parts.length; i += 2) {
            if ("raddr".equals(parts[i])) {
                attribute._relatedAddress = parts[i + 1];
            } else if ("rport".equals(parts[i])) {
                attribute._relatedPort = Integer.parseInt(parts[i + 1]);
            } else {
                // Unknown pairs are kept in order, name then value, so getValue writes them back
                // after raddr and rport.
                attribute._extensions.add(parts[i]);
                attribute._extensions.add(parts[i + 1]);
            }
        }
        return attribute;
    }

    int getComponentId() {
        return _componentId;
    }

    /**
     * The transport as written, "udp" for candidates built here.
     */
    String getProtocol() {
        return _protocol;
    }

    long getPriority() {
        return _priority;
    }

    String getConnectionAddress() {
        return _connectionAddress;
    }

    int getPort() {
        return _port;
    }

    /**
     * One of the SDPCandidateType names: host, srflx, prflx or relay.
     */
    String getCandidateType() {
        return _candidateType;
    }

    String getRelatedAddress() {
        return _relatedAddress;
    }

    int getRelatedPort() {
        return _relatedPort;
    }

    @Override
    String getValue() {
        StringBuilder sb = new StringBuilder();
        sb.append(_foundation).append(' ').append(_componentId).append(' ').append(_protocol).append(' ').append(_priority)
            .append(' ').append(_connectionAddress).append(' ').append(_port).append(" typ ").append(_candidateType);
        // The rport pair is written only with raddr, so a parsed rport without raddr is not
        // written back.
        if (_relatedAddress != null) {
            sb.append(" raddr ").append(_relatedAddress).append(" rport ").append(_relatedPort);
        }
        for (String extension : _extensions) {
            sb.append(' ').append(extension);
        }
        return sb.toString();
    }
}
