package fm.icelink;

import fm.Crypto;

/**
 * The X.509 form of a certificate, for the fingerprint that SDP carries (RFC 4572).
 */
class X509Certificate {
    private byte[] bytes;

    public X509Certificate(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * SHA-256 of the DER encoding as upper-case hex bytes joined by colons, "AB:CD:...".
     */
    public String getSha256FingerprintString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : Crypto.getSha256Hash(bytes)) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // Masking gives the unsigned value 0 to 255, so each byte is exactly two digits, e.g.
            // -85 becomes "AB".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
