/*
 * Tests SRTP protection and the RTP and RTCP wire formats. Fixed vectors check Encryptor's key
 * derivation and AES counter keystream on their own. A mirrored pair of Encryptors, built by pair,
 * then carries packets from rtp and report through five encryption modes, checking size overhead,
 * that only the peer can open them, replay and age limits, and tampering. The last two tests use
 * no encryption: they build RTP and RTCP packets field by field, serialize and parse them, and
 * compare bytes and fields. A receiving Encryptor keeps state between calls, so the order of sends
 * and receives in a test matters.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.BitAssistant;

import java.util.Arrays;

import org.junit.Test;

public class RTPTest {

    /**
     * Reads two hex digits per byte, so an odd trailing digit is ignored. Values above 0x7F wrap
     * through the byte cast, for example "FF" parses to 255 and is stored as -1.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Upper-cased so the result compares directly with the upper-case hex literals in the
     * assertions.
     */
    private static String hexOf(byte[] b) {
        return BitAssistant.getHexString(b).toUpperCase();
    }

    @Test
    public void rfc3711KeyDerivationAndKeystreamVectors() throws Exception {
        // B.3: session keys from the master key and salt.
        byte[] key = hex("E1F97A0D3E018BE0D64FA32C06DE4139");
        byte[] salt = hex("0EC675AD498AFEEBB6960B3AABE6");
        // The third argument selects what is derived and the fourth sets its length: label 0 gives
        // 16 bytes, label 1 gives 20 and label 2 gives 14, all from the same master key and salt.
        assertEquals("C61E7A93744F39EE10734AFE3FF7A087", hexOf(Encryptor.deriveKey(key, salt, 0, 16)));
        assertEquals("CEBE321F6FF7716B6FD4AB49AF256A156D38BAA4", hexOf(Encryptor.deriveKey(key, salt, 1, 20)));
        assertEquals("30CBBC08863D8C85D49DB34A9AE1", hexOf(Encryptor.deriveKey(key, salt, 2, 14)));

        // B.2: AES-CM keystream, counter in the low 16 bits.
        byte[] stream = new byte[48];
        // Fills 48 bytes, which is three 16-byte AES blocks, from one counter block, so the
        // counter must step once per block for the expected output to match.
        Encryptor.keystream(Encryptor.createAes(hex("2B7E151628AED2A6ABF7158809CF4F3C")), hex("F0F1F2F3F4F5F6F7F8F9FAFBFCFD0000"), stream, 0, 48);
        assertEquals("E03EAD0935C95E80E166B16DD92B4EB4" + "D23513162B02D0F72A43A2FE4A5F97AB" + "41E95B3BB0A2E8DD477901E4FCA894C0", hexOf(stream));
    }

    /**
     * Two unrelated key and salt pairs, so one direction of the pair can be told apart from the
     * other.
     */
    private static final byte[] KEY_A = hex("E1F97A0D3E018BE0D64FA32C06DE4139"), SALT_A = hex("0EC675AD498AFEEBB6960B3AABE6");
    private static final byte[] KEY_B = hex("00112233445566778899AABBCCDDEEFF"), SALT_B = hex("0102030405060708090A0B0C0D0E");

    /**
     * The second Encryptor takes the same material with the A and B pairs swapped. Whatever one
     * side encrypts, only the other side can decrypt.
     */
    private static Encryptor[] pair(EncryptionMode mode) throws Exception {
        return new Encryptor[] {
            new Encryptor(StreamProtocol.Rtp, mode, KEY_A, SALT_A, KEY_B, SALT_B),
            new Encryptor(StreamProtocol.Rtp, mode, KEY_B, SALT_B, KEY_A, SALT_A) };
    }

    /**
     * Called separately for the plaintext reference and for the packet passed to encryptRTP, so
     * the two never share one object. The timestamp sits 15 below the largest unsigned 32-bit
     * value and is held in a long, because Java has no unsigned int.
     */
    private static RTPPacket rtp(int sequenceNumber) {
        RTPPacket packet = new RTPPacket("a payload of media".getBytes());
        packet.setPayloadType((byte)96);
        packet.setSequenceNumber(sequenceNumber);
        packet.setTimestamp(0xFFFFFFF0L);
        packet.setSynchronizationSource(0xDEADBEEFL);
        return packet;
    }

    /**
     * SR first and BYE second: the test below casts index 1 to RTCPByePacket to read the reason
     * back.
     */
    private static RTCPPacket[] report() {
        RTCPSrPacket sr = new RTCPSrPacket();
        sr.setSynchronizationSource(0xDEADBEEFL);
        sr.setNTPTimestamp(0x83AA7E80_80000000L);
        RTCPByePacket bye = new RTCPByePacket(new long[] { 0xDEADBEEFL });
        bye.setReasonForLeaving("done");
        return new RTCPPacket[] { sr, bye };
    }

    @Test
    public void everyModeRoundTripsRTPAcrossRolloverAndRTCP() throws Exception {
        // Row m belongs to modes[m]. Column 0 is the bytes added to an RTP packet and column 1 the
        // bytes added to an RTCP compound. The two weak modes add 4 to RTP where the strong ones
        // add 10, while RTCP grows by 14 in every mode except Null.
        int[][] overheads = { { 10, 14 }, { 4, 14 }, { 10, 14 }, { 4, 14 }, { 0, 0 } };
        EncryptionMode[] modes = { EncryptionMode.Default, EncryptionMode.Aes128Weak, EncryptionMode.NullStrong, EncryptionMode.NullWeak, EncryptionMode.Null };
        for (int m = 0; m < modes.length; m++) {
            Encryptor[] e = pair(modes[m]);
            assertEquals(modes[m], e[0].getEncryptionMode());
            boolean ciphered = modes[m] == EncryptionMode.Default || modes[m] == EncryptionMode.Aes128Weak;
            // 65535 followed by 0 and 1 crosses the 16-bit sequence wrap, so the receiver has to
            // carry its rollover state forward to open the last two packets.
            for (int sequenceNumber : new int[] { 65535, 0, 1 }) {
                byte[] plain = rtp(sequenceNumber).getBytes();
                byte[] data = e[0].encryptRTP(rtp(sequenceNumber));
                assertEquals(modes[m] + " RTP overhead", plain.length + overheads[m][0], data.length);
                // Only the first plain.length bytes are compared. They differ only when the
                // payload is enciphered; the Null-cipher modes leave that prefix equal to the
                // plaintext.
                assertEquals(ciphered, !Arrays.equals(plain, Arrays.copyOf(data, plain.length)));
                // An RTP packet handed to the RTCP path comes back as null rather than a parse
                // result or an exception.
                assertNull(e[0].decryptRTCP(data));
                // The sender's own keys do not open its packets.
                if (modes[m] != EncryptionMode.Null) {
                    // fail() throws an AssertionError, which is not an Exception, so a decrypt
                    // that wrongly succeeds escapes the catch and fails the test.
                    try {
                        e[0].decryptRTP(data);
                        fail();
                    }
                    catch (Exception expected) {
                    }
                }
                // Each packet reaches the receiver in sending order, so the receiver sees the
                // rollover as it happens.
                assertArrayEquals(modes[m] + " RTP", plain, e[1].decryptRTP(data).getBytes());
            }
            byte[] plain = RTCPPacket.getBytes(report());
            byte[] data = e[0].encryptRTCP(report());
            assertEquals(modes[m] + " RTCP overhead", plain.length + overheads[m][1], data.length);
            // The reverse case: RTCP data handed to decryptRTP yields null.
            assertNull(e[1].decryptRTP(data));
            RTCPPacket[] packets = e[1].decryptRTCP(data);
            assertArrayEquals(modes[m] + " RTCP", plain, RTCPPacket.getBytes(packets));
            // The BYE reason string survives encryption and parsing, beyond the byte comparison
            // above.
            assertEquals("done", ((RTCPByePacket)packets[1]).getReasonForLeaving());
        }
    }

    /**
     * Any Exception counts as a refusal. The AssertionError from fail() is not an Exception, so an
     * accepted packet still fails the test.
     */
    private static void refused(Encryptor e, byte[] data, boolean rtcp) {
        try {
            if (rtcp) {
                e.decryptRTCP(data);
            }
            else {
                e.decryptRTP(data);
            }
            fail("accepted");
        }
        catch (Exception expected) {
        }
    }

    @Test
    public void tamperedReplayedAndTooOldPacketsAreRefused() throws Exception {
        Encryptor[] e = pair(EncryptionMode.Default);
        byte[] first = e[0].encryptRTP(rtp(10));
        byte[] tampered = first.clone();
        // With no CSRCs or extension the RTP header is 12 bytes, so byte 14 lies in the protected
        // payload and one flipped bit must fail authentication.
        tampered[14] ^= 1;
        refused(e[1], tampered, false);
        // The tampered copy was refused without using up sequence 10, so the genuine packet is
        // still accepted once.
        assertNotNull(e[1].decryptRTP(first));
        // The same packet a second time is refused as a replay.
        refused(e[1], first, false);

        // Out of order within the window is fine; more than 64 behind the highest is not.
        byte[] late = e[0].encryptRTP(rtp(11));
        // Sequence 12 arrives before 11. Packet 11 is one behind the highest seen, well inside the
        // window, so it is still accepted below.
        assertNotNull(e[1].decryptRTP(e[0].encryptRTP(rtp(12))));
        assertNotNull(e[1].decryptRTP(late));
        byte[] old = e[0].encryptRTP(rtp(13));
        // After 100 is accepted, packet 13 is 87 behind the highest, more than 64. It is refused
        // for age even though it was never received before.
        assertNotNull(e[1].decryptRTP(e[0].encryptRTP(rtp(100))));
        refused(e[1], old, false);

        byte[] rtcp = e[0].encryptRTCP(report());
        byte[] badRtcp = rtcp.clone();
        // Flips one bit of the protected compound. Authentication must reject it without using up
        // the index, so the genuine copy is still accepted after it.
        badRtcp[9] ^= 1;
        refused(e[1], badRtcp, true);
        // Both the SR and the BYE come back, and a second delivery is refused as a replay.
        assertEquals(2, e[1].decryptRTCP(rtcp).length);
        refused(e[1], rtcp, true);
    }

    @Test
    public void rtpHeaderFieldsParseAndSerialize() {
        // V=2 P=1 X=1 CC=1, M=1 PT=96, seq 0x1234, ts, SSRC, CSRC, extension of one word,
        // payload "ab", 2 bytes padding.
        byte[] data = hex("B1E01234" + "00000064" + "11223344" + "55667788" + "BEDE0001" + "01020304" + "6162" + "0002");
        // The length passed is the whole buffer, so the two trailing padding bytes are seen. Their
        // count is given by the last byte.
        RTPPacket packet = RTPPacket.parseBytes(data, data.length);
        assertTrue(packet.getMarker());
        assertEquals(96, packet.getPayloadType());
        assertEquals(0x1234, packet.getSequenceNumber());
        assertEquals(100, packet.getTimestamp());
        assertEquals(0x11223344L, packet.getSynchronizationSource());
        assertArrayEquals(new long[] { 0x55667788L }, packet.getContributingSources());
        assertArrayEquals("ab".getBytes(), packet.getPayload());
        // Padding is dropped on the way back out.
        assertEquals("91E01234" + "00000064" + "11223344" + "55667788" + "BEDE0001" + "01020304" + "6162", hexOf(packet.getBytes()));
        // A first byte of 0x40 puts 1 in the version bits, and the parser returns null.
        assertNull(RTPPacket.parseBytes(hex("4000000000000000000000000000"), 14));
        // Eleven bytes is shorter than the 12-byte fixed header, which also gives null.
        assertNull(RTPPacket.parseBytes(data, 11));
        // Counting forward from 65534 gives 65535, 0, 1: three steps. The reverse, 65534 from 0,
        // is a small negative step of -2, not 65534.
        assertEquals(3, RTPPacket.getSequenceNumberDelta(1, 65534));
        assertEquals(-2, RTPPacket.getSequenceNumberDelta(65534, 0));
    }

    @Test
    public void everyRTCPKindRoundTripsInACompoundPacket() {
        // One block holds signed, unsigned and wrapping values so every field's width and sign are
        // exercised.
        RTCPReportBlock block = new RTCPReportBlock();
        block.setSynchronizationSource(0xCAFEBABEL);
        // Fraction lost is out of 256, so 64 reads back as 0.25 from getPercentLost.
        block.setFractionLost((short)64);
        // A negative cumulative loss must keep its sign through the packed field.
        block.setCumulativeNumberOfPacketsLost(-3);
        block.setExtendedHighestSequenceNumberReceived(0x1FFFFL);
        block.setInterarrivalJitter(17);
        block.setLastSenderReportTimestamp(0x7E808000);
        block.setDelaySinceLastSenderReport(65536);
        RTCPSrPacket sr = new RTCPSrPacket();
        sr.setSynchronizationSource(1);
        sr.setNTPTimestamp(0x83AA7E80_80000000L);
        sr.setRTPTimestamp(0xFFFFFFFFL);
        sr.setPacketCount(5);
        sr.setOctetCount(500);
        sr.setReportBlocks(new RTCPReportBlock[] { block });
        RTCPRrPacket rr = new RTCPRrPacket();
        // The same block twice and, below, the same chunk twice check that counts above one are
        // written and read back.
        rr.setReportBlocks(new RTCPReportBlock[] { block, block });
        RTCPSourceDescriptionItem cname = new RTCPSourceDescriptionItem();
        cname.setType((byte)1);
        cname.setText("user@host");
        RTCPSourceDescriptionItem name = new RTCPSourceDescriptionItem();
        name.setType((byte)2);
        name.setText("Ann");
        RTCPSourceDescriptionChunk chunk = new RTCPSourceDescriptionChunk();
        chunk.setSourceDescriptionItems(new RTCPSourceDescriptionItem[] { cname, name });
        RTCPSdesPacket sdes = new RTCPSdesPacket();
        sdes.setSourceDescriptionChunks(new RTCPSourceDescriptionChunk[] { chunk, chunk });
        RTCPByePacket bye = new RTCPByePacket(new long[] { 1, 2 });
        bye.setReasonForLeaving("bye!");
        RTCPAppPacket app = new RTCPAppPacket();
        app.setSubtype(3);
        app.setName("TEST");
        app.setData(new byte[] { 1, 2, 3, 4 });
        RTCPGenericNackPacket nack = new RTCPGenericNackPacket();
        // Packet id 65535 is the top of the 16-bit range. Bitmask 0x8001 sets both its end bits.
        nack.setPacketIds(new int[] { 100, 65535 });
        nack.setLostPacketBitmasks(new int[] { 0x8001, 0 });
        RTCPPliPacket pli = new RTCPPliPacket();
        pli.setMediaSourceSynchronizationSource(0xCAFEBABEL);
        RTCPSliPacket sli = new RTCPSliPacket();
        // 8191 and 63 are the largest values that fit 13 and 6 bits, so a field masked too
        // narrowly would change them.
        sli.setFirst(8191);
        sli.setNumber(5);
        sli.setPictureId(63);
        RTCPRpsiPacket rpsi = new RTCPRpsiPacket();
        rpsi.setPayloadType((byte)100);
        rpsi.setBitString(new byte[] { 9, 8, 7 });
        RTCPAfbPacket afb = new RTCPAfbPacket();
        afb.setData("REMB".getBytes());
        RTCPPacket[] packets = { sr, rr, sdes, bye, app, nack, pli, sli, rpsi, afb };

        byte[] bytes = RTCPPacket.getBytes(packets);
        RTCPPacket[] parsed = RTCPPacket.parseBytes(bytes);
        assertEquals(packets.length, parsed.length);
        for (int i = 0; i < packets.length; i++) {
            // Each parsed packet must be the same subclass and serialize to identical bytes, so
            // the compound's type dispatch and length framing are both checked.
            assertEquals(packets[i].getClass(), parsed[i].getClass());
            assertArrayEquals(packets[i].getClass().getSimpleName(), packets[i].getBytes(), parsed[i].getBytes());
        }
        RTCPReportBlock read = ((RTCPSrPacket)parsed[0]).getReportBlocks()[0];
        assertEquals(-3, read.getCumulativeNumberOfPacketsLost());
        assertEquals(0.25, read.getPercentLost(), 0);
        assertEquals(0x83AA7E80_80000000L, ((RTCPSrPacket)parsed[0]).getNTPTimestamp());
        assertEquals("Ann", ((RTCPSdesPacket)parsed[2]).getSourceDescriptionChunks()[1].getSourceDescriptionItems()[1].getText());
        assertEquals("bye!", ((RTCPByePacket)parsed[3]).getReasonForLeaving());
        assertEquals(65535, ((RTCPGenericNackPacket)parsed[5]).getPacketIds()[1]);
        assertEquals(8191, ((RTCPSliPacket)parsed[7]).getFirst());
        assertArrayEquals(new byte[] { 9, 8, 7 }, ((RTCPRpsiPacket)parsed[8]).getBitString());

        // Each packet's length field counts its 32-bit words minus one.
        assertEquals(sr.getBytes().length / 4 - 1, BitAssistant.toIntegerFromShortNetwork(bytes, 2));
        // Unknown types (XR, 207) are skipped; a truncated compound is unparsable.
        byte[] withXr = RTCPPacket.getBytes(new RTCPPacket[] { pli });
        // Appends an 8-byte packet whose header gives type 207 and a length field of 1, meaning
        // two words. It matches the 8 added bytes, so the parser can step past it.
        withXr = Arrays.copyOf(withXr, withXr.length + 8);
        System.arraycopy(hex("80CF000100000000"), 0, withXr, withXr.length - 8, 8);
        assertEquals(1, RTCPPacket.parseBytes(withXr).length);
        // Cutting the last 4 bytes leaves the final packet's length field reaching past the end.
        // The result is an empty array, not the packets before it.
        assertEquals(0, RTCPPacket.parseBytes(Arrays.copyOf(bytes, bytes.length - 4)).length);
    }
}
