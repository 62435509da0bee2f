package fm.icelink;

/**
 * An IP address and a port.
 */
public class TransportAddress {
    private String ipAddress;
    private int port;

    public TransportAddress(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    /**
     * Whether the text is an IPv4 or IPv6 address, not a host name.
     */
    public static boolean isIPAddress(String value) {
        return LocalNetwork.getAddressType(value) != null;
    }

    /**
     * Whether the address is the wildcard address of its family, 0.0.0.0 or ::.
     */
    public static boolean isAny(String ipAddress) {
        try {
            // isIPAddress is checked first, so getByName never does a DNS lookup for a host name.
            // Any exception counts as not the wildcard.
            return isIPAddress(ipAddress) && java.net.InetAddress.getByName(ipAddress).isAnyLocalAddress();
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TransportAddress)) {
            return false;
        }
        TransportAddress other = (TransportAddress)obj;
        // Compares the address text, so "::1" and "0:0:0:0:0:0:0:1" are different keys.
        return port == other.port && (ipAddress == null ? other.ipAddress == null : ipAddress.equals(other.ipAddress));
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal addresses hash alike.
        return (ipAddress == null ? 0 : ipAddress.hashCode()) * 31 + port;
    }

    /**
     * ip:port, with an IPv6 address in brackets.
     */
    @Override
    public String toString() {
        return (LocalNetwork.getAddressType(ipAddress) == AddressType.IPv6 ? "[" + ipAddress + "]" : ipAddress) + ":" + port;
    }
}
