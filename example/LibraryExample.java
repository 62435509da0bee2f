// The library in one file, on loopback only: a STUN/TURN Server, a check against it, two
// Conferences linked through an in-memory SignalProvider and relayed by that server, RTP from one
// to the other, and a layout of video controls on a Swing panel. It prints what each step returns.
// From the project root (Java 17 runs a source file as a program), after
//   mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
// run it with
//   java -cp target/classes:$(cat target/cp.txt) example/LibraryExample.java
// or, so that the server check runs too, in a network namespace with only loopback:
//   unshare -n sh -c 'ip link set lo up && exec java -cp target/classes:$(cat target/cp.txt) example/LibraryExample.java'

import fm.DoubleAction;
import fm.icelink.*;
import fm.icelink.webrtc.BaseLayoutManager;
import fm.icelink.webrtc.Layout;
import fm.icelink.webrtc.LayoutFrame;

import java.awt.Component;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LibraryExample {
    /** Hands offers, answers and candidates to the conference of the named peer, in this process. */
    static class Signals extends SignalProvider {
        /**
         * All peers in the process, by id. Each constructor registers itself; a second Signals
         * with the same id replaces the first.
         */
        static final HashMap<String, Signals> peers = new HashMap<String, Signals>();
        final String id;
        /**
         * One thread per receiver, so its events run off the sender's thread and in the order they
         * were sent.
         */
        final ExecutorService inbox = Executors.newSingleThreadExecutor();

        Signals(String id) {
            this.id = id;
            peers.put(id, this);
        }

        public void sendOfferAnswer(SendOfferAnswerArgs args) {
            ReceiveOfferAnswerArgs r = new ReceiveOfferAnswerArgs();
            r.setOfferAnswer(args.getOfferAnswer());
            // The receiver is told the sender's id, not its own.
            r.setPeerId(id);
            // An id with no Signals gives null here, and the next line throws
            // NullPointerException.
            Signals to = peers.get(args.getPeerId());
            to.inbox.execute(() -> to.raiseReceivedOfferAnswer(r));
        }

        public void sendCandidate(SendCandidateArgs args) {
            ReceiveCandidateArgs r = new ReceiveCandidateArgs();
            r.setCandidate(args.getCandidate());
            r.setPeerId(id);
            Signals to = peers.get(args.getPeerId());
            to.inbox.execute(() -> to.raiseReceivedCandidate(r));
        }
    }

    /** Places video controls (labels here) on a panel; the Swing event thread is the UI thread. */
    static class PanelLayoutManager extends BaseLayoutManager {
        final JPanel panel;

        PanelLayoutManager(JPanel panel) {
            this.panel = panel;
        }

        public void addToContainer(Object control) {
            panel.add((Component) control);
        }

        public void removeFromContainer(Object control) {
            panel.remove((Component) control);
        }

        /**
         * invokeAndWait blocks until the delegate has run on the event thread. Called from that
         * thread itself, it throws an Error.
         */
        public void runOnUIThread(DoubleAction<Object, Object> delegate, Object arg1, Object arg2) throws Exception {
            SwingUtilities.invokeAndWait(() -> delegate.invoke(arg1, arg2));
        }

        /**
         * Remote frame i goes to remote control i, so both arrays keep the same order. Failures
         * are rethrown unchecked.
         */
        public void applyLayout() {
            try {
                Object[] remotes = getRemoteVideoControls();
                Layout layout = getLayout(panel.getWidth(), panel.getHeight(), remotes.length);
                place(getLocalVideoControl(), layout.getLocalFrame());
                for (int i = 0; i < remotes.length; i++) {
                    place(remotes[i], layout.getRemoteFrames()[i]);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        static void place(Object control, LayoutFrame frame) {
            ((Component) control).setBounds(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight());
        }
    }

    /** A conference that reaches its peers only through the server's relay, on 127.0.0.1. */
    static Conference conference(String id, Server server, Stream audio, BlockingQueue<Object> events) throws Exception {
        Conference conference = new Conference("127.0.0.1:" + server.getPort(), new Stream[] { audio });
        conference.setRelayUsername("user");
        conference.setRelayPassword("secret");
        conference.setSuppressPrivateCandidates(true);
        conference.setSuppressPublicCandidates(true);
        conference.setSignalProvider(new Signals(id));
        conference.addOnLinkLocalAddresses(e -> e.setLocalAddresses(new String[] { "127.0.0.1" }));
        conference.addOnLinkUp(e -> events.add(e.getLink()));
        conference.addOnLinkReceiveRTP(events::add);
        return conference;
    }

    public static void main(String[] args) throws Exception {
        // Only "user" gets a password, and it matches the relay credentials set in conference. The
        // port is always read back with getPort after start.
        Server server = new Server("127.0.0.1", 0, "example", username -> username.equals("user") ? "secret" : null);
        server.start();
        System.out.println("Server.start: listening on 127.0.0.1:" + server.getPort());

        // The check sends from every local address, so the server would answer each; it runs
        // only where they are all loopback (in `unshare -n`, say).
        String[] local = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses).filter(address -> address instanceof Inet4Address).map(InetAddress::getHostAddress).toArray(String[]::new);
        if (Arrays.stream(local).allMatch(address -> address.startsWith("127."))) {
            CheckServerArgs check = new CheckServerArgs("127.0.0.1", server.getPort());
            // Capacity 1: a second result would make add throw. If nothing comes within 5 seconds,
            // poll gives null and "null" is printed.
            BlockingQueue<String> result = new ArrayBlockingQueue<String>(1);
            check.setOnSuccess(e -> result.add("public address " + e.getPublicIPAddress() + ":" + e.getPublicPort()));
            check.setOnFailure(e -> result.add("failed: " + e.getException().getMessage()));
            new ServerCheck(check).check();
            System.out.println("ServerCheck.check: " + result.poll(5, TimeUnit.SECONDS));
        } else {
            System.out.println("ServerCheck.check: skipped, it would send from " + Arrays.toString(local));
        }

        Stream audio = new Stream(StreamType.Audio, new StreamFormat("opus", 48000, "2"));
        // add throws IllegalStateException once 16 events are queued unread.
        BlockingQueue<Object> aEvents = new ArrayBlockingQueue<Object>(16), bEvents = new ArrayBlockingQueue<Object>(16);
        Conference a = conference("a", server, audio, aEvents), b = conference("b", server, audio, bEvents);
        System.out.println("a.link(\"b\"): " + a.link("b"));
        // The first event on each queue is the Link from onLinkUp; RTP can only follow once the
        // link is up.
        Link ab = (Link) aEvents.poll(10, TimeUnit.SECONDS);
        Link ba = (Link) bEvents.poll(10, TimeUnit.SECONDS);
        System.out.println("up: a to " + ab.getPeerId() + ", b to " + ba.getPeerId() + "; relayed " + ab.getIsRelayed() + ", local candidates " + Arrays.toString(ab.getLocalCandidateTypes()));

        RTPPacket packet = new RTPPacket(new byte[] { 1, 2, 3 });
        System.out.println("a.sendRTP to b: " + a.sendRTP(audio, audio.getFormat(), packet, "b") + " bytes");
        LinkReceiveRTPArgs received = (LinkReceiveRTPArgs) bEvents.poll(10, TimeUnit.SECONDS);
        System.out.println("b received RTP from " + received.getLink().getPeerId() + ": " + Arrays.toString(received.getPacket().getPayload()));

        // With no layout manager, the bounds set by place are kept.
        JPanel panel = new JPanel(null);
        // Sized without being shown, so applyLayout gets 640 by 480.
        panel.setSize(640, 480);
        PanelLayoutManager layout = new PanelLayoutManager(panel);
        System.out.println("setLocalVideoControl: " + layout.setLocalVideoControl(new JLabel("local")));
        System.out.println("addRemoteVideoControl(b): " + layout.addRemoteVideoControl("b", new JLabel("b")));
        for (Component control : panel.getComponents()) {
            System.out.println("  " + ((JLabel) control).getText() + " at " + control.getBounds());
        }

        a.unlinkAll();
        b.unlinkAll();
        server.stop();
        System.out.println("unlinkAll, Server.stop: done");
        System.exit(0);
    }
}
