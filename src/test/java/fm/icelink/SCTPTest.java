/*
 * Tests the SCTP packet codec, its CRC32c checksum, association cookies and serial-number
 * arithmetic. roundTrip serializes a packet, verifies the checksum over the bytes and parses them
 * back, and can compare the reserialized bytes. Built packets go through it to check chunk and
 * parameter encoding. Hand-built byte arrays check how unrecognized types are skipped, stopped at
 * or reported according to their upper two bits. The cookie test follows an INIT ACK cookie made
 * with one state's secret key back through parsing with that key, a wrong key and altered bytes.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.IntegerHolder;
import fm.NullableLong;

import org.junit.Test;

public class SCTPTest {

    /**
     * Serializes, checks the checksum, parses and, when exact, checks that the parsed packet
     * serializes to the same bytes.
     */
    private static SCTPPacket roundTrip(SCTPPacket packet, boolean exact) throws Exception {
        // Serialization must write a valid checksum, since it is verified before parsing.
        byte[] bytes = packet.getBytes();
        assertTrue(SCTPPacket.verifyCRC32cChecksum(bytes, 0, bytes.length));
        SCTPPacket parsed = SCTPPacket.parseBytes(bytes, 0, bytes.length);
        // Exact is false where some content is dropped in parsing, as for the
        // unrecognized-parameters report in INIT ACK.
        if (exact) {
            assertArrayEquals(bytes, parsed.getBytes());
        }
        return parsed;
    }

    @Test
    public void checksumMatchesCRC32cVectorAndRefusesChanges() {
        // RFC 3720 B.4: 32 bytes of zeros have CRC32c aa 36 91 8a; the checksum field (bytes 8 to
        // 11) counts as zero, so a zero packet carrying those bytes there verifies.
        byte[] packet = new byte[32];
        packet[8] = (byte)0xaa;
        packet[9] = (byte)0x36;
        packet[10] = (byte)0x91;
        packet[11] = (byte)0x8a;
        assertTrue(SCTPPacket.verifyCRC32cChecksum(packet, 0, 32));
        byte[] shifted = new byte[36];
        System.arraycopy(packet, 0, shifted, 4, 32);
        // The same 32 bytes at offset 4 must verify too, so the offset and length arguments are
        // honoured.
        assertTrue(SCTPPacket.verifyCRC32cChecksum(shifted, 4, 32));
        // Byte 20 is outside the checksum field, so changing it must make verification fail.
        packet[20] = 1;
        assertFalse(SCTPPacket.verifyCRC32cChecksum(packet, 0, 32));
    }

    @Test
    public void packetWithSeveralChunksRoundTrips() throws Exception {
        // The lengths of the cookie (5) and the DATA user data (3) are not multiples of 4. An
        // exact round trip shows padding is added and skipped. The SACK's 4294967295 is the
        // largest unsigned 32-bit window.
        SCTPChunk[] chunks = new SCTPChunk[] {
            new SCTPCookieEchoChunk(new byte[] { 1, 2, 3, 4, 5 }),
            new SCTPDataChunk(true, true, false, 0xFFFFFFFEL, 3, 65535, 51, new byte[] { 'a', 'b', 'c' }),
            new SCTPSackChunk(77, 4294967295L, new SCTPGapAckBlock[] { new SCTPGapAckBlock(2, 3), new SCTPGapAckBlock(5, 5) }, new long[] { 70 }),
            new SCTPHeartbeatChunk(new byte[] { 9, 8, 7 }),
            new SCTPHeartbeatAckChunk(new byte[] { 9, 8, 7 }),
            new SCTPErrorChunk(new SCTPErrorCause[] { new SCTPStaleCookieError(new NullableLong(-1500)), new SCTPCookieReceivedWhileShuttingDown(), new SCTPUnrecognizedParameters(new SCTPGenericChunkParameter[] { new SCTPGenericChunkParameter(0xC123, new byte[] { 1 }) }) }),
            new SCTPAbortChunk(1, new SCTPErrorCause[] { new SCTPUnrecognizedChunkType(new SCTPChunk.Unrecognized(new byte[] { (byte)0xCF, 0, 0, 5, 42 })) }),
            new SCTPCookieAckChunk() };
        // The exact round trip requires every chunk and error cause, including the unrecognized
        // ones, to reserialize byte for byte.
        SCTPPacket parsed = roundTrip(new SCTPPacket(new SCTPCommonHeader(5000, 5000, 0x89ABCDEFL), chunks), true);

        assertEquals(0x89ABCDEFL, parsed.getHeader().getVerificationTag());
        assertEquals(chunks.length, parsed.getChunks().length);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, ((SCTPCookieEchoChunk)parsed.getChunks()[0]).getCookieBytes());
        SCTPDataChunk data = (SCTPDataChunk)parsed.getChunks()[1];
        assertTrue(data.getUnordered() && data.getBeginning() && !data.getEnding());
        assertEquals(0xFFFFFFFEL, data.getTSN());
        assertEquals(3, data.getStreamIdentifier());
        assertEquals(65535, data.getStreamSequenceNumber());
        assertEquals(51, data.getPayloadProtocolIdentifier());
        assertArrayEquals(new byte[] { 'a', 'b', 'c' }, data.getUserData());
        SCTPSackChunk sack = (SCTPSackChunk)parsed.getChunks()[2];
        assertEquals(77, sack.getCumulativeTSNACK());
        assertEquals(3, sack.getGapAckBlocks()[0].getGapAckBlockEnd());
        assertEquals(5, sack.getGapAckBlocks()[1].getGapAckBlockStart());
        assertArrayEquals(new byte[] { 9, 8, 7 }, ((SCTPHeartbeatChunk)parsed.getChunks()[3]).getHeartbeatInfo());
        assertEquals(SCTPChunkType.getHeartbeatAck(), parsed.getChunks()[4].getType());
        assertEquals(3, ((SCTPErrorChunk)parsed.getChunks()[5]).getErrorCauses().length);
        assertEquals(SCTPChunkType.getAbort(), parsed.getChunks()[6].getType());
        assertEquals(1, ((SCTPAbortChunk)parsed.getChunks()[6]).getErrorCauses().length);
    }

    @Test
    public void initAndInitAckCarryParametersAndCookie() throws Exception {
        SCTPInitChunk init = new SCTPInitChunk(11, 131072, 16, 32, 11, new SCTPHostNameAddressChunkParameter("peer"), new SCTPInitChunk.PartialReliabilityParameters(true), null, null, null, null, null);
        SCTPInitChunk parsedInit = (SCTPInitChunk)roundTrip(new SCTPPacket(new SCTPCommonHeader(5000, 5000, 0), new SCTPChunk[] { init }), true).getChunks()[0];
        assertEquals(SCTPChunkType.getInit(), parsedInit.getType());
        // An INIT reports that it cannot be bundled with DATA and SACK chunks.
        assertFalse(parsedInit.getCanBundleWithDataAndSACKChunks());
        assertEquals(11, parsedInit.getInitiateTag());
        assertEquals(131072, parsedInit.getA_RWND());
        assertEquals(32, parsedInit.getMIS());
        assertEquals(11, parsedInit.getITSN());
        assertTrue(parsedInit.getSCTPPartialReliabilityParameters().getSCTPPartialReliabilitySupportedByThisEndpoint());
        assertEquals(0, parsedInit.getUnrecognizedParametersThatNeedToBeReportedBackToSender().length);

        SCTPAssociationState server = new SCTPAssociationState(16, 16, 131072);
        // The cookie is built with server's secret key. The cumulative TSN given is
        // decrementTSN(11), which is 10, one below the peer's initial TSN of 11.
        SCTPStateCookie cookie = new SCTPAssociationState(22, 11, 131072, SCTPAuxilary.decrementTSN(11), 16, server.getSecretKeyForSCTPCookie()).getNewCookie();
        // The report of unrecognized INIT parameters is not kept when parsed, hence no exact round trip.
        SCTPInitAckChunk ack = new SCTPInitAckChunk(22, 131072, 16, 16, 22, new SCTPStateCookieChunkParameter(cookie), null, null, new SCTPUnrecognizedParameterChunkParameter(new SCTPGenericChunkParameter[] { new SCTPGenericChunkParameter(0xC123, new byte[] { 1, 2 }) }));
        SCTPInitAckChunk parsedAck = (SCTPInitAckChunk)roundTrip(new SCTPPacket(new SCTPCommonHeader(5000, 5000, 11), new SCTPChunk[] { ack }), false).getChunks()[0];
        assertEquals(22, parsedAck.getInitiateTag());
        // Parsing keeps only the cookie's bytes, not a decoded cookie. It can only be read with
        // the key, below.
        assertNull(parsedAck.getStateCookieChunk().getStateCookie());

        // The cookie comes back in the COOKIE ECHO: it reads with the key, and not when altered.
        byte[] echoed = parsedAck.getStateCookieChunk().getStateCookieBytes();
        IntegerHolder offsetPlus = new IntegerHolder(0);
        // The cookie carries the tags: 22 is the local verification tag and 11 the peer's,
        // matching the INIT ACK and INIT tags.
        SCTPAssociationState tcb = new SCTPAssociationState(SCTPStateCookie.parseBytes(echoed, offsetPlus, server.getSecretKeyForSCTPCookie()));
        assertEquals(22, tcb.getMyVerificationTag());
        assertEquals(11, tcb.getPeerVerificationTag());
        // Importing copies the cookie's TSN state: the next TSN to send is 22 and the greatest
        // cumulative TSN received is 10.
        server.importSCTPAssociationStateArgsParameters(tcb);
        assertEquals(22, server.getNextTSNToSend());
        assertEquals(10, server.getGreatestCumulativeTSNReceived());
        byte[] altered = echoed.clone();
        altered[9] ^= 1;
        // One flipped bit makes parsing return null instead of a state. So does parsing with
        // another state's key, below.
        assertNull(SCTPStateCookie.parseBytes(altered, offsetPlus, server.getSecretKeyForSCTPCookie()));
        assertNull(SCTPStateCookie.parseBytes(echoed, offsetPlus, new SCTPAssociationState(1, 1, 1).getSecretKeyForSCTPCookie()));

        // An INIT ACK without its mandatory cookie does not parse.
        byte[] noCookie = new SCTPPacket(new SCTPCommonHeader(5000, 5000, 11), new SCTPChunk[] { new SCTPInitAckChunk(22, 1, 1, 1, 22, null, null, null, null) }).getBytes();
        try {
            SCTPPacket.parseBytes(noCookie, 0, noCookie.length);
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void unrecognizedTypesFollowTheirUpperBits() throws Exception {
        // Parameters: 0x8123 skip, 0xC123 skip and report, 0x4123 stop and report, so the
        // Forward-TSN-Supported after it is not read.
        byte[] initValue = new byte[16 + 4 * 4];
        int[] types = { 0x8123, 0xC123, 0x4123, 0xC000 };
        for (int i = 0; i < types.length; i++) {
            int at = 16 + 4 * i;
            initValue[at] = (byte)(types[i] >> 8);
            initValue[at + 1] = (byte)types[i];
            initValue[at + 3] = 4;
        }
        SCTPInitChunk init = SCTPInitChunk.parseBytes(initValue);
        // The two reported parameters are 0xC123 and 0x4123. Parsing stops at 0x4123, so 0xC000
        // after it is never read and partial reliability stays null.
        assertEquals(2, init.getUnrecognizedParametersThatNeedToBeReportedBackToSender().length);
        assertNull(init.getSCTPPartialReliabilityParameters());

        // Chunks: 0xCF skip and report, 0x8F skip, 0x4F stop and report, 0x0F stop.
        byte[] packet = new byte[12 + 4 * 6];
        int[] chunkTypes = { 11, 0xCF, 0x8F, 11, 0x4F, 11 };
        for (int i = 0; i < chunkTypes.length; i++) {
            packet[12 + 4 * i] = (byte)chunkTypes[i];
            packet[12 + 4 * i + 3] = 4;
        }
        SCTPPacket parsed = SCTPPacket.parseBytes(packet, 0, packet.length);
        // Of the chunks read, only the two of type 11 are kept. The third type 11 follows the 0x4F
        // stop and is never read.
        assertEquals(2, parsed.getChunks().length);
        SCTPChunk[] report = parsed.getUnrecognizedChunksThatShouldBeReportedToSender();
        assertEquals(2, report.length);
        // The chunk 0xCF wrapped as an error cause: cause code 6, length 8, then that chunk's
        // 4-byte header.
        assertArrayEquals(new byte[] { 0, 6, 0, 8, (byte)0xCF, 0, 0, 4 }, new SCTPUnrecognizedChunkType(report[0]).getBytes());
        assertEquals(0x4F, report[1].getType());
        // Replacing 0xCF with 0x0F makes parsing stop at the second chunk with nothing to report,
        // so only the first type 11 remains.
        packet[12 + 4] = 0x0F;
        assertEquals(1, SCTPPacket.parseBytes(packet, 0, packet.length).getChunks().length);
        assertEquals(0, SCTPPacket.parseBytes(packet, 0, packet.length).getUnrecognizedChunksThatShouldBeReportedToSender().length);
    }

    @Test
    public void tsnArithmeticWrapsAround() {
        // The result is 0 for equal, 1 when the first TSN is later and 2 when it is earlier, in
        // wrapping order. 2 counts as after 0xFFFFFFF0 because the forward distance is only 18.
        // Increment and decrement wrap at 2^32, and stream sequence numbers wrap at 2^16.
        assertEquals(0, SCTPAuxilary.compareTSNs(7, 7));
        assertEquals(1, SCTPAuxilary.compareTSNs(8, 7));
        assertEquals(2, SCTPAuxilary.compareTSNs(7, 8));
        assertEquals(1, SCTPAuxilary.compareTSNs(2, 0xFFFFFFF0L));
        assertEquals(2, SCTPAuxilary.compareTSNs(0xFFFFFFF0L, 2));
        assertEquals(0, SCTPAuxilary.incrementTSN(0xFFFFFFFFL));
        assertEquals(0xFFFFFFFFL, SCTPAuxilary.decrementTSN(0));
        assertEquals(0, SCTPAuxilary.incrementSSN(65535));
    }
}
