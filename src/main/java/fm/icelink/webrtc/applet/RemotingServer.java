package fm.icelink.webrtc.applet;

import fm.BitAssistant;
import fm.Log;
import fm.icelink.webrtc.LayoutScale;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carries video frames to the page's video containers over TCP on 127.0.0.1, on a port the
 * system picks (getLocalPort). A container connects and sends its route id as one line of UTF-8
 * text ending in '\n'; from then on it gets every frame sent on that route, each as the layout
 * scale (4 bytes, network order, 0 for none), the image length (4 bytes, network order) and the
 * image (JPEG). A route can have several containers; one that disconnects is dropped.
 */
class RemotingServer {
    private ServerSocket _serverSocket;
    private final Map<String, List<Socket>> _routes = new ConcurrentHashMap<String, List<Socket>>();

    /**
     * Starts listening. A failure is logged, and the port is then -1.
     */
    public void open() {
        try {
            _serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            start(new Runnable() {
                public void run() {
                    accept();
                }
            });
        }
        catch (IOException ex) {
            Log.error("Could not open the remoting server.", ex);
        }
    }

    /**
     * Gets the port containers connect to; -1 when the server is not open.
     */
    public int getLocalPort() {
        return _serverSocket == null ? -1 : _serverSocket.getLocalPort();
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable, "RemotingServer");
        // Daemon threads, so the server never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (true) {
            final Socket socket;
            try {
                socket = _serverSocket.accept();
            }
            catch (IOException ex) {
                // Any accept failure, such as the server socket closing, ends the loop for good;
                // no container can connect afterwards.
                return;
            }
            start(new Runnable() {
                public void run() {
                    serve(socket);
                }
            });
        }
    }

    /**
     * Reads the container's route id, then waits for the container to go away.
     */
    private void serve(Socket socket) {
        String routeId = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            routeId = reader.readLine();
            if (routeId != null) {
                List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
                // With putIfAbsent, two containers that name the same new route at once share one
                // list instead of one replacing the other.
                List<Socket> existing = _routes.putIfAbsent(routeId, sockets);
                (existing == null ? sockets : existing).add(socket);
                // Containers send nothing after the route id; reading to end of stream is how a
                // disconnect is noticed.
                while (reader.read() != -1) {
                }
            }
        }
        catch (IOException ex) {
        }
        // Reached on end of stream, on a read error, or when the connection closes before any
        // line. drop() also closes the socket.
        drop(routeId, socket);
    }

    private void drop(String routeId, Socket socket) {
        if (routeId != null) {
            List<Socket> sockets = _routes.get(routeId);
            if (sockets != null) {
                sockets.remove(socket);
            }
        }
        try {
            socket.close();
        }
        catch (IOException ex) {
        }
    }

    /**
     * Sends an image to the containers of the route and returns how many got it.
     */
    public int send(String routeId, LayoutScale scale, byte[] image) {
        List<Socket> sockets = routeId == null ? null : _routes.get(routeId);
        if (sockets == null) {
            return 0;
        }
        // 8 header bytes plus the image: a 1000-byte JPEG gives a 1008-byte message.
        byte[] message = new byte[8 + image.length];
        BitAssistant.copy(BitAssistant.getIntegerBytesNetwork(scale == null ? 0 : scale.getAssignedValue()), 0, message, 0, 4);
        BitAssistant.copy(BitAssistant.getIntegerBytesNetwork(image.length), 0, message, 4, 4);
        BitAssistant.copy(image, 0, message, 8, image.length);
        int sent = 0;
        for (Socket socket : sockets) {
            try {
                // Locked per socket so two senders on the same route cannot interleave the bytes
                // of their messages.
                synchronized (socket) {
                    socket.getOutputStream().write(message);
                }
                sent++;
            }
            catch (IOException ex) {
                // Removing from the CopyOnWriteArrayList while looping is allowed; the loop goes
                // on over its snapshot.
                drop(routeId, socket);
            }
        }
        return sent;
    }
}
