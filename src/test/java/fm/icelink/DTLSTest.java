/*
 * Tests a DTLS client and server against each other in one process. Certificates are made once per
 * class, and each handshake runs the two open calls on pool threads while two more threads move
 * bytes between the sides through blocking queues. The tests check that the SRTP profile choice
 * and keying material agree, that data sent after the handshake arrives whole, that a fingerprint
 * mismatch on either side makes both opens return false, that close ends a waiting open, and how
 * DTLSMessage.parseMultiple splits records. The pool's threads are daemons and are shut down after
 * each test.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.BitAssistant;
import fm.DoubleAction;
import fm.IntegerHolder;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DTLSTest {
    private static final int aes80 = 1;   // SRTP_AES128_CM_HMAC_SHA1_80
    private static final int aes32 = 2;   // SRTP_AES128_CM_HMAC_SHA1_32

    /**
     * Shared by every test; each side is handed the other's SHA-256 fingerprint as the one to
     * expect.
     */
    private static Certificate clientCertificate;
    private static Certificate serverCertificate;
    private ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    @BeforeClass
    public static void generate() throws Exception {
        clientCertificate = Certificate.generateCertificate();
        serverCertificate = Certificate.generateCertificate();
    }

    @After
    public void stop() {
        // shutdownNow interrupts the feeder threads blocked in take, which otherwise loop forever.
        pool.shutdownNow();
    }

    private static String fingerprint(Certificate certificate) {
        return certificate.toX509().getSha256FingerprintString();
    }

    /**
     * Runs both opens on their own threads. Each direction has a queue and a thread that feeds
     * receive(), so a send never runs inside the peer's lock; the server gets single records as
     * ICEComponent hands them. Returns { client opened, server opened }.
     */
    private boolean[] handshake(DTLSClient client, DTLSServer server) throws Exception {
        BlockingQueue<byte[]> toServer = new LinkedBlockingQueue<byte[]>();
        BlockingQueue<byte[]> toClient = new LinkedBlockingQueue<byte[]>();
        // Loops until shutdownNow interrupts take; if receive threw, this feeder would end and the
        // handshake would run into the 30-second limit below.
        pool.submit(() -> {
            while (true) {
                for (DTLSMessage message : DTLSMessage.parseMultiple(toServer.take())) {
                    server.receive(message.getRaw());
                }
            }
        });
        pool.submit(() -> {
            while (true) {
                client.receive(toClient.take());
            }
        });
        // open blocks until the handshake ends, so each runs in its own task; its send callback
        // only enqueues, keeping every send off the peer's receive path.
        Future<Boolean> serverOpen = pool.submit(() -> server.open(toClient::add));
        Future<Boolean> clientOpen = pool.submit(() -> client.open(toServer::add));
        // Each get waits at most 30 seconds, so a hung handshake fails the test with a
        // TimeoutException instead of blocking it.
        return new boolean[] { clientOpen.get(30, TimeUnit.SECONDS), serverOpen.get(30, TimeUnit.SECONDS) };
    }

    private static DoubleAction<byte[],IntegerHolder> into(BlockingQueue<byte[]> queue) {
        // Copies only the first length bytes, since the callback gets the buffer and the valid
        // length separately.
        return (buffer, length) -> queue.add(BitAssistant.subArray(buffer, 0, length.getValue()));
    }

    @Test
    public void handshakeAgreesOnSrtpKeysAndCarriesData() throws Exception {
        // 32 pairs of upper-case hex digits joined by colons: 32 bytes, the size of a SHA-256
        // digest.
        assertTrue(fingerprint(serverCertificate).matches("([0-9A-F]{2}:){31}[0-9A-F]{2}"));

        DTLSClient client = new DTLSClient(clientCertificate, "sha-256", fingerprint(serverCertificate), StreamProtocol.Rtp);
        DTLSServer server = new DTLSServer(serverCertificate, "sha-256", fingerprint(clientCertificate), StreamProtocol.Rtp);
        // The two lists are in opposite orders so the selected profile shows whose preference
        // decides.
        client.setSupportedSrtpProtectionProfiles(new int[] { aes32, aes80 });
        server.setSupportedSrtpProtectionProfiles(new int[] { aes80, aes32 });
        BlockingQueue<byte[]> clientReceived = new LinkedBlockingQueue<byte[]>();
        BlockingQueue<byte[]> serverReceived = new LinkedBlockingQueue<byte[]>();
        client.setSctpReceiveCallback(into(clientReceived));
        server.setSctpReceiveCallback(into(serverReceived));

        assertArrayEquals(new boolean[] { true, true }, handshake(client, server));

        // The server's order wins; both export the same 60 bytes of SRTP keys and salts.
        assertEquals(aes80, server.getSelectedSrtpProtectionProfile());
        assertEquals(aes80, client.getSelectedSrtpProtectionProfile());
        // 60 bytes is two 16-byte keys plus two 14-byte salts, one of each per direction.
        assertEquals(60, client.getKeyingMaterial().length);
        assertArrayEquals(server.getKeyingMaterial(), client.getKeyingMaterial());

        // The payloads come back through the SCTP receive callbacks set above, each as one queued
        // array.
        client.send("to server".getBytes("UTF-8"));
        server.send("to client".getBytes("UTF-8"));
        assertArrayEquals("to server".getBytes("UTF-8"), serverReceived.poll(10, TimeUnit.SECONDS));
        assertArrayEquals("to client".getBytes("UTF-8"), clientReceived.poll(10, TimeUnit.SECONDS));

        client.close();
        server.close();
    }

    @Test
    public void wrongFingerprintFailsHandshake() throws Exception {
        // The client is told to expect its own certificate's fingerprint, which the server's
        // certificate cannot match.
        String wrong = fingerprint(clientCertificate);
        // The client refuses the server's certificate, then the server refuses the client's.
        DTLSClient client = new DTLSClient(clientCertificate, "sha-256", wrong, StreamProtocol.Sctp);
        DTLSServer server = new DTLSServer(serverCertificate, "sha-256", fingerprint(clientCertificate), StreamProtocol.Sctp);
        assertArrayEquals(new boolean[] { false, false }, handshake(client, server));

        client = new DTLSClient(clientCertificate, "sha-256", fingerprint(serverCertificate), StreamProtocol.Sctp);
        // Second case: the server expects its own fingerprint, so the client's certificate is the
        // one refused; the client's open still ends false.
        server = new DTLSServer(serverCertificate, "sha-256", fingerprint(serverCertificate), StreamProtocol.Sctp);
        assertArrayEquals(new boolean[] { false, false }, handshake(client, server));
    }

    @Test
    public void closeDuringTheHandshakeEndsOpenWithFalse() throws Exception {
        // Nothing reaches either side, so both wait in the handshake until they are closed.
        DTLSClient client = new DTLSClient(clientCertificate, "sha-256", fingerprint(serverCertificate), StreamProtocol.Sctp);
        DTLSServer server = new DTLSServer(serverCertificate, "sha-256", fingerprint(clientCertificate), StreamProtocol.Sctp);
        // The send callbacks drop every packet, so no flight reaches a peer.
        Future<Boolean> clientOpen = pool.submit(() -> client.open(packet -> { }));
        Future<Boolean> serverOpen = pool.submit(() -> server.open(packet -> { }));
        // Half a second lets both opens start waiting before close is called.
        Thread.sleep(500);
        client.close();
        server.close();
        // The five-second bound means close must end a blocked open promptly.
        assertFalse(clientOpen.get(5, TimeUnit.SECONDS));
        assertFalse(serverOpen.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void parseMultipleSplitsRecordsAndDropsTruncatedTail() {
        byte[] data = new byte[] {
            20, (byte)0xfe, (byte)0xfd, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1,
            22, (byte)0xfe, (byte)0xfd, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 9, 9,
            23, (byte)0xfe, (byte)0xfd, 0, 1, 0, 0, 0, 0, 0, 1, 0, 5, 1 };
        // The input holds three records back to back; the last claims a longer body than the bytes
        // that follow it, so only two come back.
        DTLSMessage[] messages = DTLSMessage.parseMultiple(data);
        assertEquals(2, messages.length);
        assertEquals(DTLSContentType.getChangeCipherSpec(), messages[0].getContentType());
        assertEquals(DTLSContentType.getHandshake(), messages[1].getContentType());
        // getRaw is the whole record, header included, so it spans from the second record's first
        // byte (14) to the third record's start (29).
        assertArrayEquals(Arrays.copyOfRange(data, 14, 29), messages[1].getRaw());
    }
}
