package fm.icelink;

import fm.NullableInteger;

/**
 * An ICE candidate as it travels between peers: an SDP candidate attribute line
 * ("a=candidate:...", RFC 5245, section 15.1) and the index of the media description it
 * belongs to.
 */
public class Candidate {
    private String _sdpCandidateAttribute;
    /**
     * Starts as an empty NullableInteger rather than null, so the getter returns a holder unless
     * null is set explicitly.
     */
    private NullableInteger _sdpMediaIndex = new NullableInteger();

    /**
     * Package-private: outside fm.icelink, fromJson is the way to get a candidate.
     */
    Candidate() {
    }

    /**
     * Returns the candidate read from JSON.
     *
     * @param candidateJson The candidate in JSON ("sdpCandidateAttribute", "sdpMediaIndex").
     * @return The candidate.
     */
    public static Candidate fromJson(String candidateJson) throws Exception {
        return Serializer.deserializeCandidate(candidateJson);
    }

    /**
     * Returns the given candidate as JSON.
     *
     * @param candidate The candidate.
     * @return The JSON text.
     */
    public static String toJson(Candidate candidate) {
        return Serializer.serializeCandidate(candidate);
    }

    /**
     * Returns the given candidates as a JSON array.
     *
     * @param candidates The candidates.
     * @return The JSON text.
     */
    public static String toJsonMultiple(Candidate[] candidates) {
        return Serializer.serializeCandidateArray(candidates);
    }

    /**
     * Returns the candidate mode as JSON ("early" or "late").
     */
    public static String modeToJson(CandidateMode mode) {
        return Serializer.serializeCandidateMode(mode);
    }

    /**
     * Returns the candidate mode read from JSON.
     *
     * @throws Exception The text names no candidate mode.
     */
    public static CandidateMode modeFromJson(String modeJson) throws Exception {
        return Serializer.deserializeCandidateMode(modeJson);
    }

    /**
     * Returns the candidate types as a JSON array ("private", "public", "relay").
     */
    public static String typesToJsonMultiple(CandidateType[] types) {
        return Serializer.serializeCandidateTypeArray(types);
    }

    /**
     * Gets the SDP candidate attribute line.
     */
    public String getSdpCandidateAttribute() {
        return _sdpCandidateAttribute;
    }

    void setSdpCandidateAttribute(String value) {
        _sdpCandidateAttribute = value;
    }

    /**
     * Gets the index of the media description (stream) the candidate belongs to, if known.
     */
    public NullableInteger getSdpMediaIndex() {
        return _sdpMediaIndex;
    }

    void setSdpMediaIndex(NullableInteger value) {
        _sdpMediaIndex = value;
    }

    /**
     * Gets the candidate type, from the "typ" field of the attribute: host is private,
     * server- and peer-reflexive are public, relay is relay. Null when the attribute is missing,
     * does not parse as a candidate attribute, or names another type.
     */
    public CandidateType getType() {
        // A missing attribute yields null without parsing.
        if (_sdpCandidateAttribute == null) {
            return null;
        }
        SDPAttribute attribute;
        try {
            attribute = SDPAttribute.parse(_sdpCandidateAttribute);
        }
        catch (RuntimeException ex) {
            return null;
        }
        // The line may parse as some other kind of SDP attribute; only a candidate attribute has a
        // type.
        if (!(attribute instanceof SDPCandidateAttribute)) {
            return null;
        }
        String type = ((SDPCandidateAttribute) attribute).getCandidateType();
        // The constants are on the left of equals, so a null candidate type falls through to null
        // instead of throwing.
        if (SDPCandidateType.getHost().equals(type)) {
            return CandidateType.Private;
        }
        // Both reflexive kinds report as Public; CandidateType does not tell them apart.
        if (SDPCandidateType.getServerReflexive().equals(type) || SDPCandidateType.getPeerReflexive().equals(type)) {
            return CandidateType.Public;
        }
        if (SDPCandidateType.getRelayed().equals(type)) {
            return CandidateType.Relay;
        }
        return null;
    }
}
