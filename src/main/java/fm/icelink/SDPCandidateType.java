package fm.icelink;

/**
 * The candidate type names of the "typ" field in a candidate attribute (RFC 5245, section 15.1).
 */
class SDPCandidateType {
    static String getHost() {
        return "host";
    }

    static String getServerReflexive() {
        return "srflx";
    }

    static String getPeerReflexive() {
        return "prflx";
    }

    static String getRelayed() {
        return "relay";
    }

    /**
     * The type name for a local or remote ICE candidate, by its class.
     *
     * @throws Exception The candidate is of a class with no SDP type.
     */
    static String getCandidateTypeForCandidate(ICECandidate candidate) throws Exception {
        // Host and relay cover both the UDP and TCP classes, while the reflexive types match only
        // the UDP classes. Any other class, and null, reaches the exception.
        if (candidate instanceof ICEUdpHostCandidate || candidate instanceof ICETcpHostCandidate) {
            return getHost();
        } else if (candidate instanceof ICEUdpServerReflexiveCandidate) {
            return getServerReflexive();
        } else if (candidate instanceof ICEUdpPeerReflexiveCandidate) {
            return getPeerReflexive();
        } else if (candidate instanceof ICEUdpRelayedCandidate || candidate instanceof ICETcpRelayedCandidate) {
            return getRelayed();
        }
        throw new Exception("Unknown candidate type.");
    }
}
