package fm.icelink;

import java.net.InetAddress;

/**
 * A local IP address with its network mask and the speed of its adapter (bits per second), from
 * which host candidates are gathered.
 */
class ICELocalAddress {
    private String ipAddress;
    private String mask;
    private long adapterSpeed;

    public ICELocalAddress(String ipAddress, String mask, long adapterSpeed) {
        this.ipAddress = ipAddress;
        this.mask = mask;
        this.adapterSpeed = adapterSpeed;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public String getMask() {
        return mask;
    }

    public long getAdapterSpeed() {
        return adapterSpeed;
    }

    /**
     * Whether ipAddress lies on this address's network: same family, and equal under the mask.
     */
    public boolean isLocalAddress(String ipAddress) {
        // All three strings are parsed again on every call; nothing is cached.
        InetAddress self = LocalNetwork.parse(this.ipAddress);
        InetAddress other = LocalNetwork.parse(ipAddress);
        InetAddress netmask = LocalNetwork.parse(mask);
        // A null parse result for any of the three gives false rather than an exception.
        if (self == null || other == null || netmask == null) {
            return false;
        }
        byte[] a = self.getAddress(), b = other.getAddress(), m = netmask.getAddress();
        // A 4-byte IPv4 address never matches a 16-byte IPv6 one, and the mask must be of the same
        // family.
        if (a.length != b.length || a.length != m.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if ((a[i] & m[i]) != (b[i] & m[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return ipAddress;
    }
}
