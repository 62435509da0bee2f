/*
 * Builds and parses the o= line. A new origin gets the defaults and a random session id, and parse
 * overwrites username, id and version with the parsed text. toString derives IP4 or IP6 from the
 * address each time, so the address type token that was read is not kept.
 */
package fm.icelink;

/**
 * "o=username sess-id sess-version IN IP4|IP6 address" (RFC 4566, section 5.2).
 */
class SDPOrigin {
    private String _username = "-";
    private String _sessionId;
    private String _sessionVersion = "0";
    private String _unicastAddress;

    /**
     * No username ("-"), a random session id and version 0.
     */
    SDPOrigin(String unicastAddress) {
        byte[] id = new byte[8];
        fm.LockedRandomizer.nextBytes(id);
        // Reads 8 random bytes as a long in network order and clears the sign bit, so the id is a
        // non-negative decimal from 0 to 2^63-1.
        _sessionId = Long.toString(fm.BitAssistant.toLongNetwork(id, 0) & Long.MAX_VALUE);
        _unicastAddress = unicastAddress;
    }

    /**
     * Parses the text after "o=".
     */
    static SDPOrigin parse(String value) {
        String[] parts = value.trim().split(" +");
        if (parts.length != 6) {
            throw new IllegalArgumentException("Invalid origin: " + value);
        }
        // parts[3] and parts[4], the network and address type, are dropped. The random id the
        // constructor draws is overwritten just below.
        SDPOrigin origin = new SDPOrigin(parts[5]);
        origin._username = parts[0];
        origin._sessionId = parts[1];
        origin._sessionVersion = parts[2];
        return origin;
    }

    @Override
    public String toString() {
        return "o=" + _username + " " + _sessionId + " " + _sessionVersion + " IN " + SDPConnectionData.getAddressType(_unicastAddress) + " " + _unicastAddress;
    }
}
