package fm.icelink;

import fm.Crypto;
import fm.Encoding;
import fm.StringExtensions;

/**
 * STUN credential helpers (RFC 5389 section 15.4).
 */
class STUN {

    /**
     * The short-term credential key: the password as UTF-8 bytes.
     */
    public static byte[] createShortTermKey(String password) {
        return Encoding.getUTF8().getBytes(password);
    }

    /**
     * The long-term credential key: MD5(username ":" realm ":" password).
     */
    public static byte[] createLongTermKey(String username, String realm, String password) {
        // With username "u", realm "r" and password "p", the hashed text is "u:r:p", and the key
        // is the 16-byte MD5 digest.
        return Crypto.getMd5Hash(Encoding.getUTF8().getBytes(StringExtensions.format("{0}:{1}:{2}", username, realm, password)));
    }
}
