package fm.icelink;

/**
 * "a=fingerprint:hash-function fingerprint" (RFC 4572): the hash of the DTLS certificate, for
 * example "sha-256 AB:CD:...", the hash in upper-case hex bytes separated by colons.
 */
class SDPFingerprintAttribute extends SDPAttribute {
    private String _hashFunction;
    private String _fingerprint;

    SDPFingerprintAttribute(String hashFunction, String fingerprint) {
        super("fingerprint");
        _hashFunction = hashFunction;
        _fingerprint = fingerprint;
    }

    static SDPFingerprintAttribute parseValue(String value) {
        String[] parts = value.trim().split(" +");
        // Needs exactly two fields. The fingerprint is kept as written, with no change of case and
        // no check of the hex.
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid fingerprint attribute: " + value);
        }
        return new SDPFingerprintAttribute(parts[0], parts[1]);
    }

    String getHashFunction() {
        return _hashFunction;
    }

    String getFingerprint() {
        return _fingerprint;
    }

    @Override
    String getValue() {
        return _hashFunction + " " + _fingerprint;
    }
}
