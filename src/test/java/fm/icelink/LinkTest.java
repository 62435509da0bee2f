/*
 * Tests a single Link end to end over loopback and provides helpers that ConferenceTest reuses:
 * the stream set, loopback pinning, a timed queue take and RTP/RTCP packet builders. Side wires
 * one link's events into a latch and queues, and initializes the link before its constructor
 * returns. connect pairs two Sides by passing the offer, the answer and each candidate straight
 * from one link to the other. The tests cover media and data in both directions followed by close,
 * bad input that leaves an established pair running, answer creation when the only allowed RTP
 * port is taken, and an ICE check thread that moves on past a pair it cannot check.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LinkTest {
    /**
     * Seconds for each timed wait here and in ConferenceTest; every wait is separate, so a run of
     * takes can last several times this long.
     */
    static final int wait = 10;

    /** Audio (SDES keys), video (DTLS-SRTP) and the SCTP application stream. */
    static Stream[] streams() throws Exception {
        Stream audio = new Stream(StreamType.Audio, new StreamFormat("opus", 48000, "2"));
        Stream video = new Stream(StreamType.Video, new StreamFormat("VP8", 90000));
        video.setOfferDtls(true);
        // The order is fixed: the tests index audio as 0, video as 1 and the SCTP stream as 2.
        return new Stream[] { audio, video, Stream.createSctpStream() };
    }

    /** Keeps only 127.0.0.1 among the local addresses. */
    static void pinLoopback(LinkLocalAddressesArgs e) {
        e.setLocalAddresses(new String[] { "127.0.0.1" });
    }

    static <T> T take(BlockingQueue<T> queue) throws Exception {
        // poll returns null on timeout; the assertion turns that into a "timed out" failure
        // instead of handing null to the caller.
        T value = queue.poll(wait, TimeUnit.SECONDS);
        assertNotNull("timed out", value);
        return value;
    }

    /** One side of a two-link test: the link and queues of what it raised. */
    static class Side {
        final Link link = new Link();
        /**
         * A latch rather than a queue, since connect only needs to know the link came up once.
         */
        final CountDownLatch up = new CountDownLatch(1);
        final BlockingQueue<LinkDownArgs> down = new ArrayBlockingQueue<LinkDownArgs>(4);
        final BlockingQueue<LinkReceiveRTPArgs> rtp = new ArrayBlockingQueue<LinkReceiveRTPArgs>(64);
        final BlockingQueue<LinkReceiveRTCPArgs> rtcp = new ArrayBlockingQueue<LinkReceiveRTCPArgs>(64);
        final BlockingQueue<LinkReceiveSCTPArgs> sctp = new ArrayBlockingQueue<LinkReceiveSCTPArgs>(64);
        /**
         * Holds the offer or answer produced by createArgs callbacks; a capacity of two covers one
         * offer and one answer.
         */
        final BlockingQueue<OfferAnswer> offerAnswer = new ArrayBlockingQueue<OfferAnswer>(2);
        final Stream[] streams;

        Side() throws Exception {
            this(streams());
        }

        Side(Stream[] streams) throws Exception {
            this.streams = streams;
            link.addOnLocalAddresses(LinkTest::pinLoopback);
            link.addOnUp(e -> up.countDown());
            link.addOnDown(down::add);
            link.addOnReceiveRTP(rtp::add);
            link.addOnReceiveRTCP(rtcp::add);
            link.addOnReceiveSCTP(sctp::add);
            CountDownLatch initialized = new CountDownLatch(1);
            // The constructor blocks until the initialize callback runs and fails if that takes
            // longer than wait seconds, so a Side is ready as soon as it exists.
            link.initialize(null, null, null, null, streams, l -> initialized.countDown());
            assertTrue(initialized.await(wait, TimeUnit.SECONDS));
        }

        /**
         * Fresh args on every call, each delivering its created offer or answer into this side's
         * queue.
         */
        CreateArgs createArgs() {
            CreateArgs args = new CreateArgs();
            args.setOnSuccess(e -> offerAnswer.add(e.getOfferAnswer()));
            return args;
        }
    }

    /** Offer from a, answer from b, candidates both ways; returns once both are up. */
    static void connect(Side a, Side b) throws Exception {
        // Candidates go straight to the other link as they are raised, so they can arrive before
        // the offer or answer they belong to has been accepted.
        a.link.addOnCandidate(e -> addCandidate(b.link, e.getCandidate()));
        b.link.addOnCandidate(e -> addCandidate(a.link, e.getCandidate()));
        a.link.createOffer(a.createArgs());
        // b must accept the offer before it creates its answer, and a accepts that answer last;
        // take blocks until each description exists.
        b.link.accept(new AcceptArgs(take(a.offerAnswer)));
        b.link.createAnswer(b.createArgs());
        a.link.accept(new AcceptArgs(take(b.offerAnswer)));
        assertTrue("a up", a.up.await(wait, TimeUnit.SECONDS));
        assertTrue("b up", b.up.await(wait, TimeUnit.SECONDS));
    }

    static void addCandidate(Link link, Candidate candidate) {
        try {
            link.addRemoteCandidate(candidate);
        }
        catch (Exception ex) {
            // Rethrown unchecked so that a rejected candidate propagates out of the candidate
            // handler.
            throw new RuntimeException(ex);
        }
    }

    static RTPPacket rtp(int sequenceNumber, byte[] payload) {
        RTPPacket packet = new RTPPacket(payload);
        packet.setSequenceNumber(sequenceNumber);
        // The timestamp grows 1000 per sequence number, so sequence 7 gets 7000.
        packet.setTimestamp(1000 * sequenceNumber);
        return packet;
    }

    static RTCPAppPacket app(byte[] data) {
        RTCPAppPacket packet = new RTCPAppPacket();
        // RTCP APP packets carry a four-character name, which "test" fills exactly.
        packet.setName("test");
        packet.setData(data);
        return packet;
    }

    /** The first application packet among the next RTCP arrivals (reports may come too). */
    static RTCPAppPacket takeApp(BlockingQueue<LinkReceiveRTCPArgs> queue, int mediaIndex) throws Exception {
        // Skips arrivals that hold only reports; each take can still time out and fail the test,
        // and the media index is checked only on the arrival carrying the APP packet.
        while (true) {
            LinkReceiveRTCPArgs r = take(queue);
            for (RTCPPacket packet : r.getPackets()) {
                if (packet instanceof RTCPAppPacket) {
                    assertEquals(mediaIndex, r.getMediaIndex());
                    return (RTCPAppPacket) packet;
                }
            }
        }
    }

    @Test
    public void linksComeUpCarryMediaAndDataAndGoDown() throws Exception {
        Side a = new Side();
        Side b = new Side();
        connect(a, b);
        assertEquals(3, a.link.getNegotiatedStreams().length);
        // Loopback pinning on both sides is why three remote candidates are expected here.
        assertEquals(3, a.link.getRemoteCandidates().length);
        for (Candidate c : a.link.getRemoteCandidates()) {
            // The spaces around the address make it match the address field of the attribute, not
            // a longer address that happens to contain it.
            assertTrue(c.getSdpCandidateAttribute(), c.getSdpCandidateAttribute().contains(" 127.0.0.1 "));
        }

        // RTP and RTCP on audio (SDES keys) and video (DTLS-SRTP) arrive decrypted, both ways.
        for (int i = 0; i < 2; i++) {
            byte[] payload = new byte[] { 1, 2, 3, (byte) i };
            // Pass 0 sends a to b and pass 1 sends b to a; the last payload byte marks the
            // direction, and m walks audio then video.
            Side from = i == 0 ? a : b, to = i == 0 ? b : a;
            for (int m = 0; m < 2; m++) {
                Stream stream = from.streams[m];
                assertTrue(from.link.sendRTP(stream, stream.getFormat(), rtp(7, payload)) > 0);
                LinkReceiveRTPArgs r = take(to.rtp);
                assertEquals(m, r.getMediaIndex());
                assertEquals(7, r.getPacket().getSequenceNumber());
                assertArrayEquals(payload, r.getPacket().getPayload());
                assertTrue(from.link.sendRTCP(stream, app(payload)) > 0);
                assertArrayEquals(payload, takeApp(to.rtcp, m).getData());
            }
        }

        // An SCTP message on the application stream, both ways.
        for (int i = 0; i < 2; i++) {
            Side from = i == 0 ? a : b, to = i == 0 ? b : a;
            byte[] payload = ("hello " + i).getBytes("UTF-8");
            SCTPMessage message = new SCTPMessage(payload);
            // The payload type is set so the receiver can be checked to get it back unchanged.
            message.setPayloadType(51);
            CountDownLatch sent = new CountDownLatch(1);
            SendSCTPArgs send = new SendSCTPArgs(from.streams[2], 0, message);
            send.setOnSuccess(e -> sent.countDown());
            from.link.sendSCTP(send);
            LinkReceiveSCTPArgs r = take(to.sctp);
            assertEquals(2, r.getMediaIndex());
            assertArrayEquals(payload, r.getMessage().getPayload());
            assertEquals(51, r.getMessage().getPayloadType());
            // The sender's acknowledgement is awaited only after the receiver has the message.
            assertTrue("sctp acknowledged", sent.await(wait, TimeUnit.SECONDS));
        }

        // Closing one takes both down, with the reason.
        a.link.close(new CloseArgs("done"));
        LinkDownArgs down = take(a.down), peerDown = take(b.down);
        assertEquals("done", down.getReason());
        assertEquals("done", peerDown.getReason());
        // The remote side's exception wraps the reason as "Link closed. (...)", while the local
        // unlink in ConferenceTest gives "Unlink invoked. (...)".
        assertEquals("Link closed. (done)", peerDown.getException().getMessage());
    }

    @Test
    public void mistakesFailCleanlyAndLeaveOtherLinksUp() throws Exception {
        Side a = new Side();
        Side b = new Side();
        connect(a, b);

        // b's answer fed to a link whose own offer has only audio: the accept fails and that
        // link goes down.
        Side c = new Side(new Stream[] { streams()[0] });
        // c offers only audio, so b's three-stream answer has a stream count c does not expect.
        c.link.createOffer(c.createArgs());
        // Waits until c's offer exists, so the accept below is treated as an answer to it.
        take(c.offerAnswer);
        BlockingQueue<AcceptFailureArgs> failed = new ArrayBlockingQueue<AcceptFailureArgs>(1);
        AcceptArgs accept = new AcceptArgs(b.link.getLocalOfferAnswer());
        accept.setOnFailure(failed::add);
        c.link.accept(accept);
        assertEquals("Could not accept answer. Answer contained an unexpected number of media streams.", take(failed).getException().getMessage());
        assertEquals("Could not accept answer.", take(c.down).getReason());

        // A candidate for a stream the link does not have is dropped.
        Candidate stray = new Candidate();
        stray.setSdpCandidateAttribute(a.link.getAllLocalCandidates()[0].getSdpCandidateAttribute());
        // Media index 9 is beyond the three streams, so the candidate matches none; the call is
        // expected to return without throwing.
        stray.setSdpMediaIndex(new fm.NullableInteger(9));
        b.link.addRemoteCandidate(stray);

        // a and b are still up.
        byte[] payload = new byte[] { 4, 5 };
        assertTrue(a.link.sendRTP(a.streams[0], a.streams[0].getFormat(), rtp(1, payload)) > 0);
        assertArrayEquals(payload, take(b.rtp).getPacket().getPayload());
        assertTrue(a.link.getIsOpened() && b.link.getIsOpened());
        // No down event on either side shows the failure on c and the stray candidate did not
        // touch the a–b link.
        assertTrue(a.down.isEmpty() && b.down.isEmpty());
        a.link.close();
        take(b.down);
    }

    /**
     * The 10-second limit bounds the whole test, including any take that waits for its full time.
     */
    @Test(timeout = 10000)
    public void answerIsCreatedWithoutCandidatesWhenTheOnlyRtpPortIsTaken() throws Exception {
        DatagramSocket taken = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // RTP conventionally uses an even port, so an odd one is released and another is requested
        // until the port is even.
        while (taken.getLocalPort() % 2 == 1) {
            taken.close();
            taken = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        }
        Side a = new Side(new Stream[] { streams()[0] });
        Side b = new Side(new Stream[] { streams()[0] });
        // Setting the minimum and maximum to the same port leaves b only a port that is already in
        // use.
        b.link.setRtpPortMin(taken.getLocalPort());
        b.link.setRtpPortMax(taken.getLocalPort());
        a.link.createOffer(a.createArgs());
        b.link.accept(new AcceptArgs(take(a.offerAnswer)));
        // b gathers its candidates here, once it has both the offer and its own answer.
        b.link.createAnswer(b.createArgs());
        take(b.offerAnswer);
        // With its only port taken, b still produces an answer but gathers no local candidates.
        assertEquals(0, b.link.getAllLocalCandidates().length);
        taken.close();
    }

    @Test
    public void checksGoOnPastAPairWhoseCheckCannotStart() throws Exception {
        // The remote candidate has no password, so no binding request can be made for the pair.
        ICECandidatePair pair = new ICECandidatePair(new ICEUdpHostCandidate("127.0.0.1", 1, 1, "audio", 0), new ICEUdpHostCandidate("127.0.0.1", 2, 1, "audio", 0));
        CountDownLatch asked = new CountDownLatch(2);
        // The first call drops the count to 1 and returns the pair; the second drops it to 0 and
        // returns null, so the await passes only if the thread asks again after the pair.
        ICECheckThread thread = new ICECheckThread(ICEAgentRole.Controlling, () -> {
            asked.countDown();
            return asked.getCount() == 1 ? pair : null;
        }, () -> {});
        thread.start();
        assertTrue(asked.await(wait, TimeUnit.SECONDS));
        thread.stop();
        // The pair that could not start is marked Failed instead of blocking the thread.
        assertEquals(ICECandidatePairState.Failed, pair.getState());
    }
}
