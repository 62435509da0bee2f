/*
 * Supplies the two-byte DTLS-SRTP protection profile numbers, one static getter per profile, each
 * returning a fixed value.
 */
package fm.icelink;

/**
 * The DTLS-SRTP protection profile ids of RFC 5764 4.1.2.
 */
class SRTPProtectionProfile {
    public static int getSRTP_AES128_CM_HMAC_SHA1_80() {
        return 0x0001;
    }

    public static int getSRTP_AES128_CM_HMAC_SHA1_32() {
        return 0x0002;
    }

    public static int getSRTP_NULL_HMAC_SHA1_80() {
        return 0x0005;
    }

    public static int getSRTP_NULL_HMAC_SHA1_32() {
        return 0x0006;
    }
}
