/*
 * Checks the SDP model end to end by parsing a sample offer and asserting that printing it gives
 * back the same text, then reading typed fields from its session and media attributes. The model
 * is also exercised in the other direction: an offer built from objects is printed and parsed
 * back. Single attribute lines are parsed into their typed subclasses, malformed text is refused
 * with IllegalArgumentException, and generated ICE credentials are checked. The tests share only
 * the constant OFFER, so their run order does not matter.
 */
package fm.icelink;

import static org.junit.Assert.*;

import org.junit.Test;

public class SDPTest {
    /**
     * The offer mixes lines the model types with lines it does not, such as the space in
     * msid-semantic, upper-case UDP and a=x-unknown, so the round trip shows that text is kept as
     * written. The trailing empty element makes the joined text end with CRLF, as the printed form
     * must for the equality checks to hold.
     */
    private static final String OFFER = String.join("\r\n",
        "v=0",
        "o=- 4611731400430051336 2 IN IP4 127.0.0.1",
        "s=IceLink",
        "t=0 0",
        "a=ice-ufrag:sessUfrag",
        "a=msid-semantic: WMS",
        "m=audio 54400 RTP/SAVPF 0 8",
        "c=IN IP4 192.0.2.1",
        "a=rtcp:54401 IN IP4 192.0.2.1",
        "a=ice-ufrag:F7gI",
        "a=ice-pwd:x9cml/YzichV2+XlhiMu8g",
        "a=sendrecv",
        "a=rtcp-mux",
        "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:PS1uQCVeeCFCanVmcjkpPywjNWhcYD0mXXtxaVBR|2^20|1:32",
        "a=rtpmap:0 PCMU/8000",
        "a=rtpmap:8 PCMA/8000/1",
        "a=ssrc:3735928559 cname:abcd",
        "a=candidate:1 1 udp 2130706431 192.0.2.1 54400 typ host generation 0",
        "a=candidate:2 1 UDP 1694498815 198.51.100.7 61665 typ srflx raddr 192.0.2.1 rport 54400",
        "m=video 1 RTP/AVPF 96",
        "c=IN IP6 2001:db8::1",
        "a=recvonly",
        "a=rtpmap:96 VP8/90000",
        "a=rtcp-fb:96 nack pli",
        "a=ssrc:12 msid:stream track",
        "a=x-unknown",
        "m=application 9 DTLS/SCTP 5000",
        "c=IN IP4 0.0.0.0",
        "a=ice-ufrag:F7gI",
        "a=fingerprint:sha-256 4A:AD:B9:B1:3F:82:18:3B:54:02:12:DF:3E:5D:49:6B:19:E5:7C:AB:2B:0D:01:8A:C2:90:64:1B:60:AF:5A:2E",
        "a=setup:actpass",
        "a=sctpmap:5000 webrtc-datachannel 1024",
        "a=sctp-port:5000",
        "a=max-message-size:262144",
        "");

    @Test
    public void offerRoundTripsAndReadsAsTheAgentReadsIt() {
        SDPMessage message = SDPMessage.parse(OFFER);
        // Exact string equality means attribute order, spacing and case all survive a parse and
        // print.
        assertEquals(OFFER, message.toString());
        // The same offer with bare LF line ends parses to a message that prints with CRLF, so
        // either line ending is accepted on input.
        assertEquals(OFFER, SDPMessage.parse(OFFER.replace("\r\n", "\n")).toString());

        SDPAttribute[] session = message.getSessionAttributes();
        // Session attributes keep their source order, so index 0 is the ice-ufrag line and index 1
        // is the msid-semantic line.
        assertEquals("sessUfrag", ((SDPIceUfragAttribute) session[0]).getUfrag());
        assertEquals("a=msid-semantic: WMS", session[1].toString());

        SDPMediaDescription[] media = message.getMediaDescriptions();
        // Each m= line opens a new description that owns the c= and a= lines after it until the
        // next m= line, which gives three here.
        assertEquals(3, media.length);
        assertEquals(SDPMediaType.getAudio(), media[0].getMedia().getMediaType());
        assertEquals(54400, media[0].getMedia().getTransportPort());
        // The mode depends on the trailing F only: RTP/SAVPF reads as Extended and plain RTP/AVP
        // as Basic, so the secure S prefix does not change it.
        assertEquals(RtpMode.Extended, SDPRtpAvpMedia.toRtpMode(media[0].getMedia().getTransportProtocol()));
        assertEquals(RtpMode.Basic, SDPRtpAvpMedia.toRtpMode("RTP/AVP"));
        assertEquals(SDPSctpMedia.getDtlsSctpTransportProtocol(), media[2].getMedia().getTransportProtocol());

        // the agent updates the m= port, c= address and rtcp line in place
        media[2].getMedia().setTransportPort(6000);
        // Updating with an IPv6 literal also switches the printed address type from IP4 to IP6, as
        // the expected text shows.
        media[2].getConnectionData().update("::1");
        // The c= line prints straight after the m= line, before any attribute.
        assertTrue(media[2].toString().startsWith("m=application 6000 DTLS/SCTP 5000\r\nc=IN IP6 ::1\r\n"));
        ((SDPRtcpAttribute) media[0].getMediaAttributes()[0]).update(7, "10.0.0.1");
        // The rtcp line keeps its IP4 type when port and address are replaced.
        assertEquals("a=rtcp:7 IN IP4 10.0.0.1", media[0].getMediaAttributes()[0].toString());

        // attributes may be added while walking them, as the stream rewriters do
        for (SDPAttribute attribute : media[1].getMediaAttributes()) {
            // The video section starts with five attributes (recvonly, rtpmap, rtcp-fb, ssrc,
            // x-unknown), so the loop runs over a fixed array of five and adds five more, giving
            // ten rather than looping without end.
            media[1].addMediaAttribute(new SDPRtcpFeedbackAttribute(96, "ccm", "fir"));
        }
        assertEquals(10, media[1].getMediaAttributes().length);
    }

    @Test
    public void builtOfferParsesBack() {
        // The origin's session id is generated, which is why the check below matches it with \d+
        // and expects version 0.
        SDPMessage offer = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");
        SDPMediaDescription audio = new SDPMediaDescription(new SDPRtpAvpMedia(SDPMediaType.getAudio(), 1, SDPRtpAvpMedia.fromRtpMode(RtpMode.Basic, true), new int[] { 0, 8 }));
        audio.addMediaAttribute(new SDPRtcpAttribute(1, "0.0.0.0"));
        audio.setConnectionData(new SDPConnectionData("0.0.0.0"));
        audio.addMediaAttribute(new SDPRtpMapAttribute(0, "PCMU", 8000, null));
        // Sixteen key bytes and fourteen salt bytes make thirty bytes, which encode to forty
        // base64 characters with no padding.
        audio.addMediaAttribute(new SDPCryptoAttribute(1, SDPCryptoSuite.getCryptoSuite(EncryptionMode.NullWeak)).setKeySalt(new byte[16], new byte[14]));
        offer.addMediaDescription(audio);
        offer.addMediaDescription(new SDPMediaDescription(new SDPSctpMedia(SDPMediaType.getApplication(), 9, SDPSctpMedia.getDtlsSctpTransportProtocol(), "5000")));
        String text = offer.toString();
        // Although setConnectionData was called after the rtcp attribute was added, the c= line
        // prints before every attribute, so output order is fixed by line kind and not by call
        // order.
        assertTrue(text, text.matches("v=0\r\no=- \\d+ 0 IN IP4 127\\.0\\.0\\.1\r\ns=IceLink\r\nt=0 0\r\n"
            + "m=audio 1 RTP/SAVP 0 8\r\nc=IN IP4 0\\.0\\.0\\.0\r\na=rtcp:1 IN IP4 0\\.0\\.0\\.0\r\na=rtpmap:0 PCMU/8000\r\n"
            + "a=crypto:1 NULL_HMAC_SHA1_32 inline:A{40}\r\nm=application 9 DTLS/SCTP 5000\r\n"));
        assertEquals(text, SDPMessage.parse(text).toString());
        // The boolean adds the S: Basic with true gave RTP/SAVP above, and Extended with false
        // gives RTP/AVPF.
        assertEquals("RTP/AVPF", SDPRtpAvpMedia.fromRtpMode(RtpMode.Extended, false));
    }

    @Test
    public void attributesParseIntoTheirFields() {
        // A trailing generation extension does not stop raddr and rport from being read.
        SDPCandidateAttribute srflx = (SDPCandidateAttribute) SDPAttribute.parse("a=candidate:2 2 UDP 1694498815 198.51.100.7 61665 typ srflx raddr 192.0.2.1 rport 54400 generation 0\r\n");
        assertEquals(2, srflx.getComponentId());
        assertEquals("UDP", srflx.getProtocol());
        assertEquals(1694498815L, srflx.getPriority());
        assertEquals("198.51.100.7", srflx.getConnectionAddress());
        assertEquals(61665, srflx.getPort());
        assertEquals("srflx", srflx.getCandidateType());
        assertEquals("192.0.2.1", srflx.getRelatedAddress());
        assertEquals(54400, srflx.getRelatedPort());
        // A line with neither the a= prefix nor a CRLF ending still parses, and a host candidate
        // with no raddr reports a null related address.
        SDPCandidateAttribute host = (SDPCandidateAttribute) SDPAttribute.parse("candidate:1 1 udp 2130706431 ::1 5000 typ host");
        assertNull(host.getRelatedAddress());
        assertEquals("a=candidate:ab 1 udp 4294967295 10.0.0.2 9 typ relay raddr 1.2.3.4 rport 5",
            new SDPCandidateAttribute("ab", 1, 4294967295L, "10.0.0.2", 9, "relay", "1.2.3.4", 5).toString());

        // RFC 4568 example key: 16-byte master key then 14-byte master salt
        SDPCryptoAttribute crypto = (SDPCryptoAttribute) SDPAttribute.parse("a=crypto:3 AES_CM_128_HMAC_SHA1_32 inline:PS1uQCVeeCFCanVmcjkpPywjNWhcYD0mXXtxaVBR");
        byte[] keySalt = fm.Crypto.base64Decode("PS1uQCVeeCFCanVmcjkpPywjNWhcYD0mXXtxaVBR");
        assertEquals(3, crypto.getTag());
        assertEquals(SDPCryptoSuite.getAESCM128HMACSHA132(), crypto.getCryptoSuite());
        assertArrayEquals(fm.BitAssistant.subArray(keySalt, 0, 16), crypto.getKey());
        assertArrayEquals(fm.BitAssistant.subArray(keySalt, 16), crypto.getSalt());
        // Each of the four modes that has a suite maps to a name and back to the same mode.
        for (EncryptionMode mode : new EncryptionMode[] { EncryptionMode.Default, EncryptionMode.Aes128Weak, EncryptionMode.NullStrong, EncryptionMode.NullWeak }) {
            assertEquals(mode, SDPCryptoSuite.getEncryptionMode(SDPCryptoSuite.getCryptoSuite(mode)));
        }
        assertEquals("AES_CM_128_HMAC_SHA1_80", SDPCryptoSuite.getCryptoSuite(EncryptionMode.Default));
        // Null has no crypto suite, and an unrecognised suite name maps to no mode; both give null
        // rather than throwing.
        assertNull(SDPCryptoSuite.getCryptoSuite(EncryptionMode.Null));
        assertNull(SDPCryptoSuite.getEncryptionMode("F8_128_HMAC_SHA1_80"));

        SDPFingerprintAttribute fingerprint = (SDPFingerprintAttribute) SDPAttribute.parse("a=fingerprint:sha-1 4A:AD:B9");
        assertEquals("sha-1", fingerprint.getHashFunction());
        assertEquals("4A:AD:B9", fingerprint.getFingerprint());
        assertEquals("pw", ((SDPIcePasswordAttribute) SDPAttribute.parse("a=ice-pwd:pw")).getPassword());
        assertEquals(SDPSetup.getPassive(), ((SDPSetupAttribute) SDPAttribute.parse("a=setup:passive")).getSetup());

        SDPRtpMapAttribute rtpMap = (SDPRtpMapAttribute) SDPAttribute.parse("a=rtpmap:111 opus/48000/2");
        assertEquals(111, rtpMap.getPayloadType());
        assertEquals("opus", rtpMap.getEncodingName());
        assertEquals(48000, rtpMap.getClockRate());
        assertEquals("2", rtpMap.getEncodingParameters());
        assertNull(((SDPRtpMapAttribute) SDPAttribute.parse("a=rtpmap:0 PCMU/8000")).getEncodingParameters());

        SDPSctpMapAttribute sctpMap = (SDPSctpMapAttribute) SDPAttribute.parse("a=sctpmap:5000 webrtc-datachannel 1024");
        assertEquals(5000, sctpMap.getPort());
        assertEquals("webrtc-datachannel", sctpMap.getSctpProtocol());
        assertEquals(1024, sctpMap.getStreams());
        // The size is read into a long.
        assertEquals(262144L, ((SDPSctpMaxMessageSizeAttribute) SDPAttribute.parse("a=max-message-size:262144")).getMaxMessageSize());
        assertTrue(SDPAttribute.parse("a=sctp-port:5000") instanceof SDPSctpPortAttribute);

        SDPSsrcAttribute ssrc = (SDPSsrcAttribute) SDPAttribute.parse("a=ssrc:4294967295 msid:label label");
        assertEquals(4294967295L, ssrc.getSynchronizationSource());
        assertEquals("msid", ssrc.getAttributeName());
        // The value is everything after the first space following the attribute name, so inner
        // spaces are kept.
        assertEquals("label label", ssrc.getAttributeValue());

        assertTrue(SDPAttribute.parse("a=sendrecv") instanceof SDPSendReceiveAttribute);
        assertTrue(SDPAttribute.parse("a=sendonly") instanceof SDPSendOnlyAttribute);
        assertTrue(SDPAttribute.parse("a=recvonly") instanceof SDPReceiveOnlyAttribute);
        assertTrue(SDPAttribute.parse("a=inactive") instanceof SDPInactiveAttribute);
        assertTrue(SDPAttribute.parse("a=rtcp-mux") instanceof SDPRtcpMuxAttribute);
        // An rtcp line with only a port prints back with no address part.
        assertEquals("a=rtcp:9", SDPAttribute.parse("a=rtcp:9").toString());

        SDPAttribute unknown = SDPAttribute.parse("a=group:BUNDLE audio  video");
        // Attributes without a typed class stay as the base class, and their value text, double
        // space included, is printed back unchanged.
        assertEquals(SDPAttribute.class, unknown.getClass());
        assertEquals("group", unknown.getName());
        assertEquals("a=group:BUNDLE audio  video", unknown.toString());
    }

    @Test
    public void badLinesAreRefused() {
        // The three inputs are a line without the x= form, a candidate missing the typ keyword,
        // and a c= line missing its address.
        for (String bad : new String[] { "v=0\r\nnot sdp\r\n", "v=0\r\na=candidate:1 1 udp 5 1.2.3.4 9 host\r\n", "v=0\r\nc=IN IP4\r\n" }) {
            try {
                SDPMessage.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void generatedCredentialsAreIceChars() {
        String ufrag = SDPIceUfragAttribute.generateUfrag();
        String password = SDPIcePasswordAttribute.generatePassword(ufrag);
        // Both values use only the ICE character set, with at least 4 characters for the ufrag and
        // at least 22 for the password.
        assertTrue(ufrag, ufrag.matches("[A-Za-z0-9+/]{4,256}"));
        assertTrue(password, password.matches("[A-Za-z0-9+/]{22,256}"));
        // Two calls with the same ufrag give different passwords, so the password is not derived
        // from the ufrag alone.
        assertNotEquals(password, SDPIcePasswordAttribute.generatePassword(ufrag));
        assertNotEquals(ufrag, SDPIceUfragAttribute.generateUfrag());
    }
}
