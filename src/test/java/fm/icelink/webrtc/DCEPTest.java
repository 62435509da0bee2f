package fm.icelink.webrtc;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The DCEP classes are package-private in fm.icelink.webrtc, hence this class beside SCTPTest.
 */
public class DCEPTest {

    @Test
    public void openRoundTripsAndUnknownOrShortMessagesAreRefused() {
        // A null protocol is encoded as a zero-length protocol field.
        byte[] open = new WebRTCDCEPDataChannelOpen((byte)0x80, "chat", null).getBytes();
        // RFC 8832 5.1: type, channel type, priority, reliability, label length, protocol length.
        assertArrayEquals(new byte[] { 3, (byte)0x80, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 'c', 'h', 'a', 't' }, open);
        byte[] shifted = new byte[open.length + 2];
        System.arraycopy(open, 0, shifted, 2, open.length);
        // Parsing from offset 2 checks that the offset argument is honored.
        WebRTCDCEPMessage parsed = WebRTCDCEPMessage.parseBytes(shifted, 2);
        assertEquals(3, parsed.getMessageType());
        assertArrayEquals(open, parsed.getBytes());

        assertNull(WebRTCDCEPMessage.parseBytes(new byte[] { 9 }, 0));
        // The label length says 9, but only one byte follows, so the message is refused.
        assertNull(WebRTCDCEPMessage.parseBytes(new byte[] { 3, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 'x' }, 0));
    }
}
