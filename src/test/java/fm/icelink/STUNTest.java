/*
 * Checks STUN encoding against the RFC 5769 sample messages: each sample is parsed, its
 * MESSAGE-INTEGRITY is checked with the right and a wrong key, and it is then re-encoded and
 * compared or parsed back. The samples are kept as hex text and turned into bytes by hex; the
 * three short-term samples share one key. Refusal cases flip a single byte or feed non-STUN and
 * partial input, and a last test maps error codes to exception classes and back.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.BitAssistant;
import fm.IntegerHolder;

import java.util.Arrays;

import org.junit.Test;

/**
 * STUN encoding and decoding against the RFC 5769 sample messages, refusals, and the mapping of
 * error codes to exceptions.
 */
public class STUNTest {
    /**
     * A short-term key comes from the password alone, so this one value verifies the request and
     * both responses.
     */
    private static final byte[] SHORT_TERM_KEY = STUN.createShortTermKey("VOkJxbRl1RmTxUk/WvJxBt");

    // RFC 5769 2.1: USERNAME, PRIORITY, ICE-CONTROLLED, MESSAGE-INTEGRITY, FINGERPRINT.
    private static final String REQUEST = "000100582112a442b7e7a701bc34d686fa87dfae802200105354554e20746573742063"
        + "6c69656e74002400046e0001ff80290008932ff9b151263b36000600096576746a3a68367659202020000800149aeaa70c"
        + "bfd8cb56781ef2b5b2d3f249c1b571a280280004e57a3bcf";
    // RFC 5769 2.2 and 2.3: XOR-MAPPED-ADDRESS 192.0.2.1:32853 and its IPv6 form.
    private static final String RESPONSE_IPV4 = "0101003c2112a442b7e7a701bc34d686fa87dfae8022000b7465737420766563746f"
        + "7220002000080001a147e112a643000800142b91f599fd9e90c38c7489f92af9ba53f06be7d780280004c07d4c96";
    private static final String RESPONSE_IPV6 = "010100482112a442b7e7a701bc34d686fa87dfae8022000b7465737420766563746f"
        + "7220002000140002a1470113a9faa5d3f179bc25f4b5bed2b9d900080014a382954e4be67bf11784c97c8292c275bfe3ed41"
        + "80280004c8fb0b4c";
    // RFC 5769 2.4: long-term credentials, USERNAME, NONCE, REALM, MESSAGE-INTEGRITY.
    private static final String REQUEST_LONG_TERM = "000100602112a44278ad3433c6ad72c029da412e00060012e3839ee38388e383"
        + "aae38383e382afe382b900000015001c662f2f3439396b39353464364f4c33346f4c394653547679363473410014000b6578"
        + "616d706c652e6f72670000080014f67024656dd64a3e02b8e0712e85c9a28ca89666";

    /**
     * Each pair of hex digits gives one byte, and an odd last digit is ignored because the length
     * is halved with rounding down. For example "ff" parses to 255, and the cast stores it as -1.
     */
    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void decodesAndReencodesShortTermSamples() throws Exception {
        STUNMessage request = STUNMessage.parseBytes(hex(REQUEST));
        assertTrue(request instanceof STUNBindingRequest);
        assertEquals("evtj:h6vY", request.getUsername().getValue());
        assertEquals(0x6e0001ffL, request.getPriority().getPriority());
        // The literal has its top bit set, so this also checks that the full 64-bit tie-breaker is
        // read without losing the sign bit.
        assertEquals(0x932ff9b151263b36L, request.getIceControlled().getValue());
        assertTrue(request.getMessageIntegrity().isValid(SHORT_TERM_KEY));
        // A key from any other password fails, so isValid really compares the HMAC and does not
        // just check that the attribute is present.
        assertFalse(request.getMessageIntegrity().isValid(STUN.createShortTermKey("wrong")));

        // Re-encoded (the SOFTWARE attribute is not kept), signed again and parsed back.
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(SHORT_TERM_KEY));
        request.setFingerprint(new STUNFingerprintAttribute());
        STUNMessage again = STUNMessage.parseBytes(request.getBytes());
        // The transaction id survives re-encoding, which the re-signed integrity depends on since
        // the header is part of what is hashed.
        assertArrayEquals(request.getTransactionId(), again.getTransactionId());
        assertEquals(0x932ff9b151263b36L, again.getIceControlled().getValue());
        assertTrue(again.getMessageIntegrity().isValid(SHORT_TERM_KEY));

        String[][] responses = { { RESPONSE_IPV4, "192.0.2.1" }, { RESPONSE_IPV6, "2001:db8:1234:5678:11:2233:4455:6677" } };
        for (String[] sample : responses) {
            byte[] bytes = hex(sample[0]);
            STUNMessage response = STUNMessage.parseBytes(bytes);
            assertTrue(response instanceof STUNBindingResponse);
            assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
            assertEquals(sample[1], response.getXorMappedAddress().getIPAddress());
            assertEquals(32853, response.getXorMappedAddress().getPort());
            assertTrue(response.getMessageIntegrity().isValid(SHORT_TERM_KEY));

            // The true flag makes a success response; the error-code test passes false to get an
            // error response.
            STUNBindingResponse built = new STUNBindingResponse(response.getTransactionId(), true);
            built.setXorMappedAddress(new STUNXorMappedAddressAttribute(sample[1], 32853, built.getTransactionId()));
            built.setMessageIntegrity(new STUNMessageIntegrityAttribute(SHORT_TERM_KEY));
            built.setFingerprint(new STUNFingerprintAttribute());
            byte[] encoded = built.getBytes();
            // The XOR-MAPPED-ADDRESS attribute follows the 16-byte SOFTWARE attribute in the sample.
            int length = 4 + BitAssistant.toIntegerFromShortNetwork(bytes, 36 + 2);
            assertArrayEquals(BitAssistant.subArray(bytes, 36, length), BitAssistant.subArray(encoded, 20, length));
            assertTrue(STUNMessage.parseBytes(encoded).getMessageIntegrity().isValid(SHORT_TERM_KEY));
        }
    }

    @Test
    public void reencodesLongTermSampleExactly() throws Exception {
        byte[] bytes = hex(REQUEST_LONG_TERM);
        STUNMessage request = STUNMessage.parseBytes(bytes);
        // The username is not ASCII, so this also checks UTF-8 decoding of USERNAME.
        String username = "\u30DE\u30C8\u30EA\u30C3\u30AF\u30B9";
        assertEquals(username, request.getUsername().getValue());
        assertEquals("f//499k954d6OL34oL9FSTvy64sA", request.getNonce().getValue());
        assertEquals("example.org", request.getRealm().getValue());
        byte[] key = STUN.createLongTermKey(username, "example.org", "TheMatrIX");
        assertTrue(request.getMessageIntegrity().isValid(key));
        assertFalse(request.getMessageIntegrity().isValid(STUN.createLongTermKey(username, "example.org", "other")));

        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(key));
        // The long-term sample has no FINGERPRINT, so re-signing with the same key must reproduce
        // every byte, including attribute order and padding.
        assertArrayEquals(bytes, request.getBytes());
    }

    @Test
    public void refusesTamperedAndPartialMessages() throws Exception {
        // A changed byte breaks FINGERPRINT, so the datagram is not taken as STUN.
        byte[] request = hex(REQUEST);
        // Flipping one bit near the start of the attributes makes the message invalid; parseBytes
        // returns null instead of throwing, so callers can pass any datagram in.
        request[30] ^= 1;
        assertNull(STUNMessage.parseBytes(request));
        // Without FINGERPRINT it parses, but MESSAGE-INTEGRITY fails.
        byte[] longTerm = hex(REQUEST_LONG_TERM);
        // The same flip in a message without FINGERPRINT still parses, leaving MESSAGE-INTEGRITY
        // as the only check that catches it.
        longTerm[30] ^= 1;
        byte[] key = STUN.createLongTermKey("\u30DE\u30C8\u30EA\u30C3\u30AF\u30B9", "example.org", "TheMatrIX");
        assertFalse(STUNMessage.parseBytes(longTerm).getMessageIntegrity().isValid(key));
        // Not STUN: an RTP header.
        assertNull(STUNMessage.parseBytes(hex("80600001000000010000000100000000000000000000")));

        // A stream buffer: a partial message waits; of two messages the first is taken.
        byte[] one = hex(RESPONSE_IPV4);
        // The buffer holds the IPv4 response followed by the start of the long-term request, cut
        // to the same length, as if read from a stream.
        byte[] two = Arrays.copyOf(one, one.length * 2);
        System.arraycopy(hex(REQUEST_LONG_TERM), 0, two, one.length, one.length);
        // The holder receives the number of bytes the parsed message used.
        IntegerHolder length = new IntegerHolder(0);
        // One byte short of a whole message gives null, meaning more input is needed rather than
        // an error.
        assertNull(STUNMessage.parseBytes(Arrays.copyOf(one, one.length - 1), length));
        assertTrue(STUNMessage.parseBytes(two, length) instanceof STUNBindingResponse);
        // The reported length equals the first message's size, so a caller can drop that many
        // bytes and parse the rest.
        assertEquals(one.length, length.getValue());
    }

    @Test
    public void mapsErrorCodesToExceptions() throws Exception {
        // Each row pairs an error code with the exception class that createException must return
        // for it.
        Object[][] cases = {
            { 300, STUNTryAlternateException.class }, { 400, STUNBadRequestException.class },
            { 401, STUNUnauthorizedException.class }, { 437, STUNAllocationMismatchException.class },
            { 438, STUNStaleNonceException.class }, { 441, STUNWrongCredentialsException.class },
            { 442, STUNUnsupportedTransportProtocolException.class }, { 446, STUNConnectionAlreadyExistsException.class },
            { 447, STUNConnectionTimeoutOrFailureException.class }, { 500, STUNServerErrorException.class },
        };
        for (Object[] c : cases) {
            int code = (Integer)c[0];
            // The transaction id is borrowed from a new Allocate request, and false makes the
            // response an error response.
            STUNAllocateResponse response = new STUNAllocateResponse(new STUNAllocateRequest().getTransactionId(), false);
            response.setErrorCode(new STUNErrorCodeAttribute(code, "reason"));
            response.setNonce(new STUNNonceAttribute("nonce"));
            response.setRealm(new STUNRealmAttribute("realm"));
            // NONCE, REALM and ALTERNATE-SERVER are set on every case so that each exception type
            // finds the attributes it reads.
            response.setAlternateServer(new STUNAlternateServerAttribute("127.0.0.1", 3479));
            STUNMessage parsed = STUNMessage.parseBytes(response.getBytes());
            assertEquals(STUNMessageType.ErrorResponse, parsed.getMessageType());
            assertEquals(code, parsed.getErrorCode().getCode());

            STUNException ex = STUNException.createException(code, parsed);
            assertEquals(c[1], ex.getClass());
            // getCode is the inverse of createException for every class in the table.
            assertEquals(code, STUNException.getCode(ex.getClass()));
        }
        STUNMessage challenge = new STUNAllocateResponse(STUNMessage.generateTransactionId(), false);
        challenge.setNonce(new STUNNonceAttribute("n"));
        challenge.setRealm(new STUNRealmAttribute("r"));
        STUNUnauthorizedException unauthorized = (STUNUnauthorizedException)STUNException.createException(401, challenge);
        assertEquals("n", unauthorized.getNonce().getValue());
        assertEquals("r", unauthorized.getRealm().getValue());
        STUNMessage alternate = new STUNAllocateResponse(STUNMessage.generateTransactionId(), false);
        alternate.setAlternateServer(new STUNAlternateServerAttribute("::1", 3479));
        assertEquals(3479, ((STUNTryAlternateException)STUNException.createException(300, alternate)).getAlternateServer().getPort());
        // Codes without a class fall to the brokers' STUNUnknownErrorCodeException.
        assertNull(STUNException.createException(420, alternate));
        // The unknown-code class maps to -1.
        assertEquals(-1, STUNException.getCode(STUNUnknownErrorCodeException.class));
    }
}
