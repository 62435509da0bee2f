package fm.icelink;

import fm.Dns;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This machine's IP addresses, and the family of address text (read from its form alone).
 */
class LocalNetwork {
    private static final String octet = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern ipv4Pattern = Pattern.compile(octet + "(\\." + octet + "){3}");
    // Only the characters of an IPv6 address, with an optional %zone; the URI parser checks the form.
    private static final Pattern ipv6Pattern = Pattern.compile("([0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*)(%[\\w.\\-]+)?");

    /**
     * IPv4 for dotted-quad text, IPv6 for IPv6 text (with or without a %zone), null for anything
     * else (host names included). Never looks anything up.
     */
    public static AddressType getAddressType(String ipAddress) {
        if (ipAddress == null) {
            return null;
        }
        if (ipv4Pattern.matcher(ipAddress).matches()) {
            return AddressType.IPv4;
        }
        Matcher m = ipv6Pattern.matcher(ipAddress);
        if (m.matches()) {
            try {
                // The URI parser accepts a bracketed host only as a well-formed IPv6 literal. This
                // rejects colon-and-hex text the character pattern lets through. The zone is left
                // out of the check.
                new URI("x://[" + m.group(1) + "]");
                return AddressType.IPv6;
            } catch (URISyntaxException ex) {
            }
        }
        return null;
    }

    /**
     * The address that IP address text stands for, or null when it is not an IP address.
     */
    static InetAddress parse(String ipAddress) {
        // Checked first, so getByName gets only address text and never starts a DNS lookup for a
        // host name.
        if (getAddressType(ipAddress) == null) {
            return null;
        }
        try {
            return InetAddress.getByName(ipAddress);
        } catch (Exception ex) {
            return null; // a %zone naming no interface here
        }
    }

    /**
     * The addresses of the interfaces that are up, of the given family (both when type is null),
     * loopback addresses last. IPv6 link-local addresses are left out: a peer cannot use them
     * without this machine's zone.
     */
    public static ICELocalAddress[] getLocalAddresses(AddressType type) throws Exception {
        ArrayList<ICELocalAddress> addresses = new ArrayList<ICELocalAddress>();
        ArrayList<ICELocalAddress> loopback = new ArrayList<ICELocalAddress>();
        for (NetworkInterface adapter : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!adapter.isUp()) {
                continue;
            }
            for (InterfaceAddress interfaceAddress : adapter.getInterfaceAddresses()) {
                InetAddress address = interfaceAddress.getAddress();
                // Any address that is not IPv6 is taken as IPv4.
                AddressType addressType = (address instanceof Inet6Address) ? AddressType.IPv6 : AddressType.IPv4;
                if ((type != null && type != addressType) || (address instanceof Inet6Address && address.isLinkLocalAddress())) {
                    continue;
                }
                // A zone names an interface on this machine and means nothing to a peer, so it is
                // cut from the text.
                String ipAddress = Dns.format(address);
                if (address instanceof Inet6Address && ipAddress.indexOf('%') >= 0) {
                    ipAddress = ipAddress.substring(0, ipAddress.indexOf('%'));
                }
                // The address is 4 bytes for IPv4 and 16 for IPv6, which sets the mask width.
                ICELocalAddress localAddress = new ICELocalAddress(ipAddress, getMask(address.getAddress().length, interfaceAddress.getNetworkPrefixLength()), getSpeed(adapter));
                (address.isLoopbackAddress() ? loopback : addresses).add(localAddress);
            }
        }
        // Non-loopback addresses come first, each group in interface order.
        addresses.addAll(loopback);
        return addresses.toArray(new ICELocalAddress[0]);
    }

    /**
     * The text of each address getLocalAddresses gives for the family.
     */
    public static String[] getIPAddresses(boolean ipv6) throws Exception {
        ICELocalAddress[] localAddresses = getLocalAddresses(ipv6 ? AddressType.IPv6 : AddressType.IPv4);
        String[] ipAddresses = new String[localAddresses.length];
        for (int i = 0; i < localAddresses.length; i++) {
            ipAddresses[i] = localAddresses[i].getIPAddress();
        }
        return ipAddresses;
    }

    // The mask of a prefix length as address text, e.g. 24 -> 255.255.255.0.
    private static String getMask(int length, int prefixLength) throws Exception {
        // Bits are set from the top bit down. A prefix longer than the address stops at its last
        // bit. IPv6 prefix 64 fills the first 8 of 16 bytes.
        byte[] mask = new byte[length];
        for (int i = 0; i < prefixLength && i < length * 8; i++) {
            mask[i / 8] |= (byte)(0x80 >> (i % 8));
        }
        return Dns.format(InetAddress.getByAddress(mask));
    }

    // Link speed in bits per second where the system tells it (Linux sysfs gives Mbit/s, -1 when
    // unknown), else 0.
    private static long getSpeed(NetworkInterface adapter) {
        try {
            // E.g. 1000 becomes 1,000,000,000. Any read or parse failure, including a missing file
            // off Linux, gives 0.
            return Math.max(0, Long.parseLong(new String(Files.readAllBytes(Paths.get("/sys/class/net", adapter.getName(), "speed"))).trim())) * 1000000L;
        } catch (Exception ex) {
            return 0;
        }
    }
}
