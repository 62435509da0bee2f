package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The state cookie this endpoint puts in its INIT ACK (RFC 4960 5.1.3): the parts of the
 * association it needs back from the COOKIE ECHO, the time it was made, and an HMAC-SHA1 over
 * both with the endpoint's secret key, so a cookie that was altered or made elsewhere is refused.
 */
class SCTPStateCookie {

    /**
     * An 8-byte timestamp, four 4-byte fields and a 2-byte channel count: 8 + 16 + 2 = 26.
     * MAC_LENGTH is the size of an HMAC-SHA1 output.
     */
    private static final int LENGTH = 26;
    private static final int MAC_LENGTH = 20;

    private long _timestamp;
    private long _myVerificationTag;
    private long _peerVerificationTag;
    private long _peerRWND;
    private long _greatestReceivedTSN;
    private int _outboundChannelCount;
    private byte[] _secretKey;

    public SCTPStateCookie(long timestamp, long myVerificationTag, long peerVerificationTag, long peerRWND, long greatestReceivedTSN, int outboundChannelCount, byte[] secretKey) {
        _timestamp = timestamp;
        _myVerificationTag = myVerificationTag;
        _peerVerificationTag = peerVerificationTag;
        _peerRWND = peerRWND;
        _greatestReceivedTSN = greatestReceivedTSN;
        _outboundChannelCount = outboundChannelCount;
        _secretKey = secretKey;
    }

    /**
     * When the cookie was made, in milliseconds.
     */
    public long getTimestamp() {
        return _timestamp;
    }

    public long getMyVerificationTag() {
        return _myVerificationTag;
    }

    public long getPeerVerificationTag() {
        return _peerVerificationTag;
    }

    public long getPeerRWND() {
        return _peerRWND;
    }

    /**
     * The peer's initial TSN less one.
     */
    public long getGreatestReceivedTSN() {
        return _greatestReceivedTSN;
    }

    public int getOutboundChannelCount() {
        return _outboundChannelCount;
    }

    /**
     * The fields followed by their HMAC.
     */
    public byte[] getBytes() throws Exception {
        ByteCollection bytes = new ByteCollection();
        // The order and widths here must match LENGTH and the offsets parseBytes reads.
        bytes.addRange(BitAssistant.getLongBytesNetwork(_timestamp));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_myVerificationTag));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_peerVerificationTag));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_peerRWND));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_greatestReceivedTSN));
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_outboundChannelCount));
        // The HMAC covers only the 26 field bytes and follows them.
        bytes.addRange(mac(_secretKey, bytes.toArray()));
        return bytes.toArray();
    }

    /**
     * Reads a cookie and checks its HMAC with the secret key; null if it is too short or the
     * HMAC does not match.
     */
    public static SCTPStateCookie parseBytes(byte[] value, IntegerHolder offsetPlus, byte[] secretKey) {
        // Stays 0 unless the HMAC matches, so a refused cookie consumes nothing.
        offsetPlus.setValue(0);
        try {
            if (value == null || value.length < LENGTH + MAC_LENGTH) {
                return null;
            }
            byte[] expected = mac(secretKey, BitAssistant.subArray(value, 0, LENGTH));
            // MessageDigest.isEqual compares every byte instead of stopping at the first
            // difference, so timing does not show how much of the HMAC matched.
            if (!MessageDigest.isEqual(expected, BitAssistant.subArray(value, LENGTH, MAC_LENGTH))) {
                return null;
            }
            offsetPlus.setValue(LENGTH + MAC_LENGTH);
            return new SCTPStateCookie(BitAssistant.toLongNetwork(value, 0), BitAssistant.toLongFromIntegerNetwork(value, 8), BitAssistant.toLongFromIntegerNetwork(value, 12), BitAssistant.toLongFromIntegerNetwork(value, 16), BitAssistant.toLongFromIntegerNetwork(value, 20), BitAssistant.toIntegerFromShortNetwork(value, 24), secretKey);
        } catch (Exception ex) {
            return null;
        }
    }

    private static byte[] mac(byte[] secretKey, byte[] data) throws Exception {
        // A new Mac for each call, so no instance is shared between threads.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
        return mac.doFinal(data);
    }
}
