/*
 * Runs two Links against an in-process relay Server on loopback, with private and public
 * candidates turned off so only relayed ones remain. Each Side initializes its Link against the
 * server and collects up, RTP and offer/answer events in latches and queues. The shared test sets
 * a server event handler to cancel allocations over the other protocol and to count sends over the
 * chosen one. It then trades candidates both ways, runs offer, accept, answer and accept in that
 * order, and checks that RTP crosses the relay.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two links on loopback that may use only relayed candidates, through the project's own Server.
 */
public class RelayTest {
    private Server server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, read back with getPort when the links
        // initialize. The callback gives a password only for alice and null for any other user.
        server = new Server("127.0.0.1", 0, "test", username -> username.equals("alice") ? "secret" : null);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A link (audio, video with DTLS, SCTP data) whose only candidates are relayed by the server. */
    class Side {
        final Link link = new Link();
        final Stream[] streams = LinkTest.streams();
        final CountDownLatch up = new CountDownLatch(1);
        /**
         * ArrayBlockingQueue.add throws once 64 packets wait unread, so an RTP flood fails in the
         * Link's callback instead of blocking it.
         */
        final BlockingQueue<LinkReceiveRTPArgs> rtp = new ArrayBlockingQueue<LinkReceiveRTPArgs>(64);
        final BlockingQueue<OfferAnswer> offerAnswer = new ArrayBlockingQueue<OfferAnswer>(2);

        Side() throws Exception {
            // With both suppressed, relayed candidates are all that can be gathered, as checked
            // after the links come up.
            link.setSuppressPrivateCandidates(true);
            link.setSuppressPublicCandidates(true);
            link.addOnLocalAddresses(LinkTest::pinLoopback);
            link.addOnUp(e -> up.countDown());
            link.addOnReceiveRTP(rtp::add);
            CountDownLatch initialized = new CountDownLatch(1);
            // The username and password match the server's callback above. The latch is released
            // by the completion callback, and the wait below bounds it.
            link.initialize(new String[] { "127.0.0.1:" + server.getPort() }, new String[] { "alice" }, new String[] { "secret" }, new String[] { "test" }, streams, l -> initialized.countDown());
            assertTrue(initialized.await(LinkTest.wait, TimeUnit.SECONDS));
        }

        CreateArgs createArgs() {
            CreateArgs args = new CreateArgs();
            args.setOnSuccess(e -> offerAnswer.add(e.getOfferAnswer()));
            return args;
        }
    }

    /**
     * With the server refusing allocations over the other protocol, two links come up through
     * relayed candidates allocated over this one (the server relays their Send indications that
     * came over it), and RTP reaches the peer through the relay.
     */
    void linksComeUpThroughRelayedCandidatesAllocatedOver(ProtocolType protocol) throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        server.addOnEvent(e -> {
            // Cancelling BeforeAllocate over the other protocol means every relayed candidate is
            // allocated over protocol.
            if (e.getEventType() == EventType.BeforeAllocate && e.getProtocolType() != protocol) {
                e.cancel("Relays over " + protocol + " only");
            }
            if (e.getEventType() == EventType.AfterSend && e.getProtocolType() == protocol) {
                sent.countDown();
            }
        });
        Side a = new Side(), b = new Side();
        // Each side hands its candidates to the other as they appear, so candidate exchange runs
        // alongside the offer and answer.
        a.link.addOnCandidate(e -> LinkTest.addCandidate(b.link, e.getCandidate()));
        b.link.addOnCandidate(e -> LinkTest.addCandidate(a.link, e.getCandidate()));
        // Order matters: b must accept a's offer before creating its answer, and a accepts that
        // answer last.
        a.link.createOffer(a.createArgs());
        b.link.accept(new AcceptArgs(LinkTest.take(a.offerAnswer)));
        b.link.createAnswer(b.createArgs());
        a.link.accept(new AcceptArgs(LinkTest.take(b.offerAnswer)));
        assertTrue("a up", a.up.await(LinkTest.wait, TimeUnit.SECONDS));
        assertTrue("b up", b.up.await(LinkTest.wait, TimeUnit.SECONDS));
        for (Side side : new Side[] { a, b }) {
            // Three local candidates, each of type Relay, since other kinds were suppressed.
            assertEquals(3, side.link.getLocalCandidateTypes().length);
            for (CandidateType type : side.link.getLocalCandidateTypes()) {
                assertEquals(CandidateType.Relay, type);
            }
        }
        // At least one AfterSend over the chosen protocol has already fired, so traffic went
        // through the relay over that transport.
        assertEquals(0, sent.getCount());

        byte[] payload = new byte[] { 1, 2, 3 };
        // sendRTP reports a positive result, and the payload is then read from b's queue after it
        // passes through the relay.
        assertTrue(a.link.sendRTP(a.streams[0], a.streams[0].getFormat(), LinkTest.rtp(1, payload)) > 0);
        assertArrayEquals(payload, LinkTest.take(b.rtp).getPacket().getPayload());
        a.link.close();
    }

    @Test(timeout = 30000)
    public void linksComeUpThroughUdpRelayedCandidates() throws Exception {
        linksComeUpThroughRelayedCandidatesAllocatedOver(ProtocolType.Udp);
    }

    @Test(timeout = 30000)
    public void linksComeUpThroughTcpRelayedCandidatesWhenUdpAllocationsAreRefused() throws Exception {
        linksComeUpThroughRelayedCandidatesAllocatedOver(ProtocolType.Tcp);
    }
}
