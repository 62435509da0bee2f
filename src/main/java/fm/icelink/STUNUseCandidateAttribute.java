package fm.icelink;

/**
 * A USE-CANDIDATE attribute (RFC 5245 section 19.1): the controlling agent nominates the pair.
 * It has no value.
 */
class STUNUseCandidateAttribute extends STUNAttribute {

    public static STUNUseCandidateAttribute fromValueBytes(final byte[] valueBytes) {
        // The value bytes are ignored, since the attribute carries no value.
        return new STUNUseCandidateAttribute();
    }

    byte[] getValueBytes() {
        // Zero length, so only the attribute header goes on the wire.
        return new byte[0];
    }

    public STUNUseCandidateAttribute() {
    }

    public String toString() {
        return "USE-CANDIDATE";
    }
}
