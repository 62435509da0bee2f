package fm.icelink;

import fm.BitAssistant;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A MESSAGE-INTEGRITY attribute (RFC 5389 section 15.4): HMAC-SHA1 over the message up to this
 * attribute, with the header length counting this attribute. An outgoing one holds the key and is
 * signed when the message is encoded; a received one holds the signed bytes, checked by isValid.
 */
class STUNMessageIntegrityAttribute extends STUNAttribute {

    /**
     * The null key makes sign leave the received HMAC in place, so encoding this attribute again
     * writes back the bytes it came with.
     */
    public static STUNMessageIntegrityAttribute fromValueBytes(final byte[] valueBytes) {
        STUNMessageIntegrityAttribute attribute = new STUNMessageIntegrityAttribute(null);
        attribute._hmac = valueBytes;
        return attribute;
    }

    private byte[] _key;
    private byte[] _hmac;
    private byte[] _signedBytes;

    byte[] getValueBytes() {
        return _hmac;
    }

    /**
     * Sets the HMAC from the message bytes before this attribute (header length already covering
     * it). A received attribute has no key and keeps the HMAC it came with.
     */
    void sign(byte[] messageBytes) {
        if (_key != null) {
            // Recomputed at each encode. SHA-1 gives a 20-byte value.
            _hmac = hmac(_key, messageBytes);
        }
    }

    /**
     * Keeps the received message bytes that the HMAC covers.
     */
    void setSignedBytes(byte[] messageBytes) {
        _signedBytes = messageBytes;
    }

    /**
     * Whether the received HMAC matches the message under the key (see STUN.createShortTermKey
     * and STUN.createLongTermKey). False for an attribute that was not received.
     */
    public boolean isValid(byte[] key) {
        // Always false until setSignedBytes has run, so an outgoing attribute never validates.
        // MessageDigest.isEqual does not stop at the first differing byte.
        return _signedBytes != null && _hmac != null && MessageDigest.isEqual(hmac(key, _signedBytes), _hmac);
    }

    /**
     * @param key The short-term or long-term credential key to sign with.
     */
    public STUNMessageIntegrityAttribute(final byte[] key) {
        _key = key;
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        // A new HMac for each call, so no MAC state is shared between calls or threads.
        HMac mac = new HMac(new SHA1Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] result = new byte[mac.getMacSize()];
        mac.doFinal(result, 0);
        return result;
    }

    public String toString() {
        return fm.StringExtensions.format("MESSAGE-INTEGRITY {0}", (_hmac == null) ? "" : BitAssistant.getHexString(_hmac));
    }
}
