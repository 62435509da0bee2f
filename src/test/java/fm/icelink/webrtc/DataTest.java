/*
 * Runs two loopback peers against each other to check reliable data channels end to end, and tests
 * the google-data codec on its own. Each Side initializes a link with a chat data-channel stream
 * and a reliable data stream, and its callbacks put received reliable messages and raw SCTP
 * messages into bounded queues. connect swaps offer, answer and candidates between two Sides and
 * blocks until both are up. Tests read the queues through take, so a missing message fails after
 * ten seconds instead of hanging.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import fm.icelink.AcceptArgs;
import fm.icelink.CloseArgs;
import fm.icelink.CreateArgs;
import fm.icelink.EncryptionRole;
import fm.icelink.Link;
import fm.icelink.LinkReceiveSCTPArgs;
import fm.icelink.OfferAnswer;
import fm.icelink.RTPPacket;
import fm.icelink.SCTPMessage;
import fm.icelink.SendSCTPArgs;
import fm.icelink.Stream;

public class DataTest {
    static final int wait = 10;

    /**
     * Polls with a timeout, so a message that never comes fails with "timed out" instead of
     * stalling the run.
     */
    static <T> T take(BlockingQueue<T> queue) throws Exception {
        T value = queue.poll(wait, TimeUnit.SECONDS);
        assertNotNull("timed out", value);
        return value;
    }

    /** One peer: a link pinned to 127.0.0.1 with a data-channel stream and a reliable data stream. */
    static class Side {
        final Link link = new Link();
        final CountDownLatch up = new CountDownLatch(1);
        /**
         * Link callbacks fill these queues with add, which throws once a queue is full, so the
         * capacities cap how much a test may leave unread.
         */
        final BlockingQueue<OfferAnswer> offerAnswer = new ArrayBlockingQueue<OfferAnswer>(2);
        final BlockingQueue<ReliableDataReceiveArgs> reliable = new ArrayBlockingQueue<ReliableDataReceiveArgs>(8);
        final BlockingQueue<LinkReceiveSCTPArgs> sctp = new ArrayBlockingQueue<LinkReceiveSCTPArgs>(16);
        final DataChannelInfo chat = new DataChannelInfo("chat");
        final ReliableDataChannel[] channels;
        final ReliableDataStream reliableStream;

        Side(String... labels) throws Exception {
            channels = new ReliableDataChannel[labels.length];
            for (int i = 0; i < labels.length; i++) {
                channels[i] = new ReliableDataChannel(labels[i]);
                // All channels share one queue, so tests tell channels apart by the received args'
                // getChannel.
                channels[i].setOnReceive(reliable::add);
            }
            reliableStream = new ReliableDataStream(channels);
            link.addOnLocalAddresses(e -> e.setLocalAddresses(new String[] { "127.0.0.1" }));
            link.addOnUp(e -> up.countDown());
            link.addOnReceiveSCTP(sctp::add);
            CountDownLatch initialized = new CountDownLatch(1);
            // Stream order fixes the negotiated indices: chat is 0 and the reliable stream is 1,
            // which the DCEP test reads as getNegotiatedStreams()[1].
            link.initialize(null, null, null, null, new Stream[] { new DataChannelStream(chat), reliableStream }, l -> initialized.countDown());
            assertTrue(initialized.await(wait, TimeUnit.SECONDS));
        }

        CreateArgs createArgs() {
            CreateArgs args = new CreateArgs();
            args.setOnSuccess(e -> offerAnswer.add(e.getOfferAnswer()));
            args.setOnFailure(e -> fail("create: " + e.getException()));
            return args;
        }

        /** Sends a raw SCTP message on the reliable data stream. */
        void sendRaw(int streamId, int ppi, byte[] payload) throws Exception {
            SCTPMessage message = new SCTPMessage(payload);
            message.setPayloadType(ppi);
            // Sends a DCEP or data message by hand on any SCTP stream number with any payload
            // protocol identifier, bypassing channel state.
            link.sendSCTP(new SendSCTPArgs(reliableStream, streamId, message));
        }
    }

    /** Offer from a (the DTLS server), answer from b, candidates both ways; returns once both are up. */
    static void connect(Side a, Side b) throws Exception {
        // addCandidate rethrows unchecked because these handler lambdas cannot throw checked
        // exceptions.
        a.link.addOnCandidate(e -> addCandidate(b.link, e.getCandidate()));
        b.link.addOnCandidate(e -> addCandidate(a.link, e.getCandidate()));
        // b must accept a's offer before it creates its answer; each take blocks until the create
        // callback has delivered.
        a.link.createOffer(a.createArgs());
        b.link.accept(new AcceptArgs(take(a.offerAnswer)));
        b.link.createAnswer(b.createArgs());
        a.link.accept(new AcceptArgs(take(b.offerAnswer)));
        assertTrue("a up", a.up.await(wait, TimeUnit.SECONDS));
        assertTrue("b up", b.up.await(wait, TimeUnit.SECONDS));
    }

    static void addCandidate(Link link, fm.icelink.Candidate candidate) {
        try {
            link.addRemoteCandidate(candidate);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Test
    public void emptyReliableBytesAndStringsReachTheOtherPeer() throws Exception {
        Side a = new Side("files");
        Side b = new Side("files");
        connect(a, b);
        try {
            // Empty strings and bytes travel with their own PPIs. The offerer's string follows its
            // DCEP open, and the answerer's bytes follow its ack.
            LinkExtensions.sendReliableString(a.link, a.channels[0], "");
            assertEquals("", take(b.reliable).getDataString());
            LinkExtensions.sendReliableBytes(b.link, b.channels[0], new byte[0]);
            assertArrayEquals(new byte[0], take(a.reliable).getDataBytes());
        } finally {
            a.link.close(new CloseArgs("done"));
        }
    }

    /**
     * The answerer lists a second channel the offerer lacks, so nobody opens it: a message on it is
     * dropped; a DCEP open gets an ack on the same stream and opens it; data then arrives.
     */
    @Test
    public void dcepOpenAckAndAnUnopenedChannel() throws Exception {
        Side a = new Side("one");
        Side b = new Side("one", "two");
        connect(a, b);
        try {
            // The raw sends below use stream 3, an odd id, which RFC 8832 gives to the DTLS
            // server; this checks a's reliable stream negotiated as passive.
            assertEquals(EncryptionRole.Passive, a.link.getNegotiatedStreams()[1].getEncryptionRole());
            // Under RFC 8831, PPI 51 is WebRTC String and 50 is DCEP; this string goes out before
            // stream 3 is opened.
            a.sendRaw(3, 51, "early".getBytes("UTF-8"));
            a.sendRaw(3, 50, new WebRTCDCEPDataChannelOpen(ReliableChannelType.getDataChannelReliable(), "two", "").getBytes());
            LinkReceiveSCTPArgs ack;
            // Other SCTP traffic, such as the exchange for channel "one", can arrive first, so the
            // loop skips it until stream 3 answers.
            do {
                ack = take(a.sctp);
            } while (ack.getChannelIndex() != 3);
            assertEquals(50, ack.getMessage().getPayloadType());
            // A single byte 0x02 is the DATA_CHANNEL_ACK message type.
            assertArrayEquals(new byte[] { 0x02 }, ack.getMessage().getPayload());

            a.sendRaw(3, 51, "late".getBytes("UTF-8"));
            // The first message b delivers is "late", on its second channel, so "early", sent
            // before the open, was dropped.
            ReliableDataReceiveArgs r = take(b.reliable);
            assertEquals("late", r.getDataString());
            assertSame(b.channels[1], r.getChannel());
        } finally {
            a.link.close(new CloseArgs("done"));
        }
    }

    /** google-data: 4 reserved zero bytes then the UTF-8 text; at most 1200 bytes a packet. */
    @Test
    public void googleDataFraming() throws Exception {
        GoogleDataCodec codec = new GoogleDataCodec();
        codec.initialize(CodecUsage.Encoder, null, null, null, null, "google-data", 90000);
        RTPPacket[] packets = codec.packetize(codec.encode("hé"));
        assertEquals(1, packets.length);
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 'h', (byte) 0xC3, (byte) 0xA9 }, packets[0].getPayload());

        // Re-parsing the bytes gives what a receiver would see; the SSRC set next must carry
        // through to the decoded frame.
        RTPPacket received = RTPPacket.parseBytes(packets[0].getBytes(), packets[0].getBytes().length);
        received.setSynchronizationSource(1234);
        DataChannelBuffer frame = codec.decodeInternal(codec.depacketize(received), received);
        assertEquals("hé", frame.getData());
        assertEquals(1234, frame.getSynchronizationSource());
        // Three bytes cannot hold the four reserved bytes, so depacketize returns null.
        assertNull(codec.depacketize(new RTPPacket(new byte[] { 0, 0, 0 })));

        // 1184 bytes of text, 4 reserved bytes and a 12-byte RTP header come to exactly 1200; 1185
        // would make 1201, and packetize throws.
        assertEquals(1200, codec.packetize(new byte[1184])[0].getBytes().length);
        try {
            codec.packetize(new byte[1185]);
            fail("a message over one packet was sent");
        } catch (Exception expected) {
        }
    }
}
