package fm.icelink;

/**
 * "a=rtcp:port [IN IP4|IP6 address]" (RFC 3605): where RTCP goes when it is not on the RTP port
 * plus one.
 */
class SDPRtcpAttribute extends SDPAttribute {
    private int _port;
    private String _connectionAddress;

    /**
     * A null address writes the port alone.
     */
    SDPRtcpAttribute(int port, String connectionAddress) {
        super("rtcp");
        // Going through update keeps the constructor and later updates setting port and address
        // together.
        update(port, connectionAddress);
    }

    static SDPRtcpAttribute parseValue(String value) {
        String[] parts = value.trim().split(" +");
        // Either the port alone, or the port with "IN", the address type and the address. Two or
        // three fields are rejected, and the address type is not kept.
        if (parts.length != 1 && parts.length != 4) {
            throw new IllegalArgumentException("Invalid rtcp attribute: " + value);
        }
        return new SDPRtcpAttribute(Integer.parseInt(parts[0]), (parts.length == 4) ? parts[3] : null);
    }

    /**
     * Sets the port and address, as the agent does once the RTCP candidate is known.
     */
    void update(int port, String connectionAddress) {
        _port = port;
        _connectionAddress = connectionAddress;
    }

    @Override
    String getValue() {
        if (_connectionAddress == null) {
            return Integer.toString(_port);
        }
        return _port + " IN " + SDPConnectionData.getAddressType(_connectionAddress) + " " + _connectionAddress;
    }
}
