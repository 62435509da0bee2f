/*
 * Tests a Conference, which holds one link per peer id, by running three conferences in one
 * process and passing their signals through in-memory providers. Each Peer wires its conference's
 * signal provider and link events into bounded queues, and the tests read those queues through
 * LinkTest.take, which fails after a timed wait instead of hanging. The first test links a to b
 * and c, feeds a signals from a peer id with no link, sends RTP and SCTP to one peer and then to
 * all, and unlinks one peer. The second test checks how the server port and IP address setters
 * combine.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.IntegerMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConferenceTest {
    /** Passes offers, answers and candidates between conferences in memory, one thread per receiver. */
    static class Signals extends SignalProvider {
        /**
         * Sender id written into every receive args this provider builds, so the receiver sees who
         * sent the signal.
         */
        final String id;
        /**
         * Map shared by all peers of one test; the constructor registers this provider in it, so
         * every target must be created before anything is sent to it.
         */
        final HashMap<String, Signals> peers;
        /**
         * One thread per receiver: the sender's call returns before the signal is handled, and
         * signals to one peer are raised one at a time in the order they were sent.
         */
        final ExecutorService inbox = Executors.newSingleThreadExecutor();

        Signals(String id, HashMap<String, Signals> peers) {
            this.id = id;
            this.peers = peers;
            peers.put(id, this);
        }

        /**
         * Copies the offer or answer into receive args, replaces the target's id with this
         * provider's id, and hands the raise to the target's inbox thread.
         */
        public void sendOfferAnswer(SendOfferAnswerArgs args) {
            ReceiveOfferAnswerArgs r = new ReceiveOfferAnswerArgs();
            r.setOfferAnswer(args.getOfferAnswer());
            r.setPeerId(id);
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

    /** A conference with its signals and queues of what its links raised. */
    static class Peer {
        /**
         * Each peer gets its own stream array, ordered audio, video, SCTP, so the indexes 0 and 2
         * used below are audio and data.
         */
        final Stream[] streams = LinkTest.streams();
        final Conference conference = new Conference(streams);
        final Signals signals;
        /**
         * ArrayBlockingQueue.add throws IllegalStateException when full, so these capacities cap
         * how many events a test may leave unread.
         */
        final BlockingQueue<Link> up = new ArrayBlockingQueue<Link>(8);
        final BlockingQueue<LinkDownArgs> down = new ArrayBlockingQueue<LinkDownArgs>(8);
        final BlockingQueue<LinkReceiveRTPArgs> rtp = new ArrayBlockingQueue<LinkReceiveRTPArgs>(64);
        final BlockingQueue<LinkReceiveSCTPArgs> sctp = new ArrayBlockingQueue<LinkReceiveSCTPArgs>(64);

        Peer(String id, HashMap<String, Signals> peers) throws Exception {
            signals = new Signals(id, peers);
            conference.setSignalProvider(signals);
            // Keeps only loopback addresses, so all links in the test connect over 127.0.0.1.
            conference.addOnLinkLocalAddresses(LinkTest::pinLoopback);
            conference.addOnLinkUp(e -> up.add(e.getLink()));
            conference.addOnLinkDown(down::add);
            conference.addOnLinkReceiveRTP(rtp::add);
            conference.addOnLinkReceiveSCTP(sctp::add);
        }
    }

    /**
     * Takes the next packet in arrival order, waiting up to LinkTest.wait seconds, and checks both
     * the sending peer and the payload.
     */
    static void assertRtp(BlockingQueue<LinkReceiveRTPArgs> queue, String fromPeer, byte[] payload) throws Exception {
        LinkReceiveRTPArgs r = LinkTest.take(queue);
        assertEquals(fromPeer, r.getLink().getPeerId());
        assertArrayEquals(payload, r.getPacket().getPayload());
    }

    static void assertSctp(BlockingQueue<LinkReceiveSCTPArgs> queue, String fromPeer, byte[] payload) throws Exception {
        LinkReceiveSCTPArgs r = LinkTest.take(queue);
        assertEquals(fromPeer, r.getLink().getPeerId());
        assertArrayEquals(payload, r.getMessage().getPayload());
    }

    /** The peers of the next two links in the queue. */
    static HashSet<String> peerIds(BlockingQueue<Link> queue) throws Exception {
        // A set makes the check independent of which link came first; it still fails if either of
        // the two takes times out.
        return new HashSet<String>(Arrays.asList(LinkTest.take(queue).getPeerId(), LinkTest.take(queue).getPeerId()));
    }

    static SendSCTPArgs sctp(Stream stream, byte[] payload, BlockingQueue<Link> sent) {
        SendSCTPArgs args = new SendSCTPArgs(stream, 0, new SCTPMessage(payload));
        // The success handler queues the link the message went out on, so a send to all peers adds
        // one entry per link.
        args.setOnSuccess(e -> sent.add(e.getLink()));
        return args;
    }

    @Test
    public void conferencesLinkSendAndUnlink() throws Exception {
        HashMap<String, Signals> peers = new HashMap<String, Signals>();
        HashSet<String> bc = new HashSet<String>(Arrays.asList("b", "c"));
        // All three peers are created before any link call, so each peer's signals are registered
        // in the map before any signal is sent to it.
        Peer a = new Peer("a", peers), b = new Peer("b", peers), c = new Peer("c", peers);
        try {
            // a links to b and c; each link comes up on both sides.
            assertTrue(a.conference.link("b"));
            assertTrue(a.conference.link("c"));
            // b and c see "a" because Signals replaces the target id with the sender's id.
            assertEquals("a", LinkTest.take(b.up).getPeerId());
            assertEquals("a", LinkTest.take(c.up).getPeerId());
            assertEquals(bc, peerIds(a.up));

            // An answer or a candidate from a peer with no link is not applied (the candidate is
            // kept for a link to come); the links stay up.
            Link ba = b.conference.getLink("a");
            // b's own local offer or answer is reused as input only because it is well formed; "x"
            // has no link, so a reports it did not apply it.
            assertFalse(a.conference.receiveOfferAnswer(ba.getLocalOfferAnswer(), "x", null));
            a.conference.receiveCandidate(ba.getAllLocalCandidates()[0], "x");
            assertFalse(a.conference.isLinked("x"));

            // RTP to one peer, then to all.
            Stream audio = a.streams[0], data = a.streams[2];
            byte[] one = new byte[] { 1 }, all = new byte[] { 2 };
            assertTrue(a.conference.sendRTP(audio, audio.getFormat(), LinkTest.rtp(1, one), "b") > 0);
            assertRtp(b.rtp, "a", one);
            // A send to all returns one map entry per link; here that is b and c.
            IntegerMap sent = a.conference.sendRTP(audio, audio.getFormat(), LinkTest.rtp(2, all));
            assertEquals(2, sent.size());
            assertRtp(b.rtp, "a", all);
            assertRtp(c.rtp, "a", all);
            // Confirms the earlier send addressed only to b did not also reach c.
            assertNull(c.rtp.poll(200, TimeUnit.MILLISECONDS));

            // SCTP to one peer, then to all; each send is acknowledged by its peer.
            BlockingQueue<Link> acked = new ArrayBlockingQueue<Link>(8);
            assertTrue(a.conference.sendSCTP(sctp(data, one, acked), "c"));
            assertSctp(c.sctp, "a", one);
            assertEquals("c", LinkTest.take(acked).getPeerId());
            a.conference.sendSCTP(sctp(data, all, acked));
            assertSctp(b.sctp, "a", all);
            assertSctp(c.sctp, "a", all);
            assertEquals(bc, peerIds(acked));
            // Confirms the SCTP send addressed only to c did not also reach b.
            assertNull(b.sctp.poll(200, TimeUnit.MILLISECONDS));

            // unlink takes the link down on both sides; the other link stays up.
            assertTrue(a.conference.unlink("b", "bye"));
            // The local side gets an exception whose message wraps the reason, while the remote
            // side gets the bare reason.
            LinkDownArgs down = LinkTest.take(a.down), peerDown = LinkTest.take(b.down);
            assertEquals("b", down.getLink().getPeerId());
            assertEquals("Unlink invoked. (bye)", down.getException().getMessage());
            assertEquals("a", peerDown.getLink().getPeerId());
            assertEquals("bye", peerDown.getReason());
            assertFalse(a.conference.isLinked("b"));
            assertFalse(b.conference.isLinked("a"));
            // The link to c still carries RTP after b is gone.
            assertTrue(a.conference.sendRTP(audio, audio.getFormat(), LinkTest.rtp(3, one), "c") > 0);
            assertRtp(c.rtp, "a", one);
        }
        finally {
            for (Peer p : new Peer[] { a, b, c }) {
                p.conference.unlinkAll();
                // Executor threads from Executors are not daemon threads, so each inbox is shut
                // down to let them end once queued signals run.
                p.signals.inbox.shutdown();
            }
        }
    }

    @Test
    public void serverPortStaysWhenTheIPAddressIsSetAfterIt() throws Exception {
        Conference conference = new Conference(LinkTest.streams());
        conference.setServerPort(3479);
        // An IP address without a port keeps the earlier port 3479; an address with ":3480"
        // replaces the port.
        conference.setServerIPAddress("127.0.0.2");
        assertEquals("127.0.0.2:3479", conference.getServerAddress());
        conference.setServerIPAddress("127.0.0.3:3480");
        assertEquals(3480, conference.getServerPort());
    }
}
