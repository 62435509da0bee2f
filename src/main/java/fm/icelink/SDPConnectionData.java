package fm.icelink;

/**
 * "c=IN IP4|IP6 address" (RFC 4566, section 5.7). The address type follows the address.
 */
class SDPConnectionData {
    private String _connectionAddress;

    SDPConnectionData(String connectionAddress) {
        _connectionAddress = connectionAddress;
    }

    /**
     * Parses the text after "c=".
     */
    static SDPConnectionData parse(String value) {
        String[] parts = value.trim().split(" +");
        // Needs exactly three fields. Only the address is kept: "IN" is not checked, and the
        // address type is derived again from the address when written.
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid connection data: " + value);
        }
        return new SDPConnectionData(parts[2]);
    }

    /**
     * Sets the address, as the agent does once the RTP candidate is known.
     */
    void update(String connectionAddress) {
        _connectionAddress = connectionAddress;
    }

    /**
     * "IP6" for an address with a colon, otherwise "IP4".
     */
    static String getAddressType(String address) {
        // An IPv6 literal always holds a colon; an IPv4 literal and a host name never do, so both
        // count as IP4.
        return (address.indexOf(':') >= 0) ? "IP6" : "IP4";
    }

    @Override
    public String toString() {
        return "c=IN " + getAddressType(_connectionAddress) + " " + _connectionAddress;
    }
}
