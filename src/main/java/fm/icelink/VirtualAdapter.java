package fm.icelink;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A network adapter inside this process. Virtual sockets bound to an adapter's IP address reach
 * each other by address and port without touching the system's network.
 */
public class VirtualAdapter {
    /**
     * Keyed by protocol, address and port across every adapter in the process, so a TCP socket and
     * a UDP socket can share a port number.
     */
    private static final HashMap<String, Object> bound = new HashMap<String, Object>();
    /**
     * Next candidate for port 0, shared by all adapters and both protocols.
     */
    private static int nextPort = 49152;
    private static final ExecutorService dispatcher = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "VirtualAdapter callbacks");
            // Daemon threads, so pending callbacks do not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        }
    });

    private String ipAddress;

    public VirtualAdapter(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    private static String key(ProtocolType protocol, String ipAddress, int port) {
        return protocol + " " + ipAddress + " " + port;
    }

    /**
     * Takes the address and port for socket (port 0 takes a free port from 49152 up) and returns
     * the port. Throws when the port is taken.
     */
    static synchronized int bind(ProtocolType protocol, String ipAddress, int port, Object socket) throws Exception {
        if (port == 0) {
            do {
                port = nextPort;
                // Wraps from 65535 back to 49152.
                nextPort = (nextPort == 65535) ? 49152 : nextPort + 1;
            } while (bound.containsKey(key(protocol, ipAddress, port)));
        } else if (bound.containsKey(key(protocol, ipAddress, port))) {
            throw new Exception("Address already in use.");
        }
        bound.put(key(protocol, ipAddress, port), socket);
        return port;
    }

    static synchronized void unbind(ProtocolType protocol, String ipAddress, int port, Object socket) {
        // Removes the entry only while it still maps to this socket, so a late close cannot unbind
        // a newer owner of the port.
        bound.remove(key(protocol, ipAddress, port), socket);
    }

    /**
     * The socket bound to the address and port, or null.
     */
    static synchronized Object find(ProtocolType protocol, String ipAddress, int port) {
        return bound.get(key(protocol, ipAddress, port));
    }

    /**
     * Runs a virtual socket's callbacks on another thread, as a real network would.
     */
    static void dispatch(Runnable runnable) {
        // A cached pool runs separate dispatches on different threads at once, so their order is
        // not guaranteed.
        dispatcher.execute(runnable);
    }
}
