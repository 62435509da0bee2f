package fm;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Resolves host names to IP addresses, off the caller's thread.
 */
public class Dns {
    /**
     * Looks up the IP addresses of host on a background thread, then invokes callback with them
     * (null when the lookup fails or host is null) and state.
     */
    public static void resolve(final String host, final DoubleAction<String[], Object> callback, final Object state) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String[] ipAddresses = null;
                if (host != null) {
                    try {
                        InetAddress[] addresses = InetAddress.getAllByName(host);
                        ipAddresses = new String[addresses.length];
                        for (int i = 0; i < addresses.length; i++) {
                            ipAddresses[i] = format(addresses[i]);
                        }
                    } catch (Exception ex) {
                        Log.debug(StringExtensions.format("Could not resolve {0}. {1}", host, ex.getMessage()));
                    }
                }
                callback.invoke(ipAddresses, state);
            }
        }, "Dns");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The text of an address as this library writes it: dotted IPv4, or IPv6 in the short form of
     * RFC 5952 (lower case, the longest run of zero groups as "::") with any "%zone" kept.
     */
    public static String format(InetAddress address) {
        String text = address.getHostAddress();
        if (!(address instanceof Inet6Address)) {
            return text;
        }
        int percent = text.indexOf('%');
        String zone = (percent < 0) ? "" : text.substring(percent);
        byte[] bytes = address.getAddress();
        int[] groups = new int[8];
        int bestStart = -1, bestLength = 1;
        for (int i = 0, runStart = -1; i < 8; i++) {
            groups[i] = ((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff);
            runStart = (groups[i] != 0) ? -1 : (runStart < 0 ? i : runStart);
            if (runStart >= 0 && i - runStart + 1 > bestLength) {
                bestStart = runStart;
                bestLength = i - runStart + 1;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                sb.append("::");
                i += bestLength - 1;
                continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
                sb.append(':');
            }
            sb.append(Integer.toHexString(groups[i]));
        }
        return sb.append(zone).toString();
    }
}
