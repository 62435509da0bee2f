package fm.icelink;

/**
 * Link candidate arguments, raised for each local candidate to send to the peer.
 */
public class LinkCandidateArgs extends BaseLinkArgs {
    private Candidate _candidate;

    /**
     * Gets the local candidate.
     */
    public Candidate getCandidate() {
        return _candidate;
    }

    /**
     * Package-private: handlers read the candidate to send it but cannot replace it.
     */
    void setCandidate(Candidate value) {
        _candidate = value;
    }

    /**
     * Returns the arguments as JSON, with the candidate under "candidate".
     */
    public String toJson() {
        return Serializer.serializeLinkCandidateArgs(this);
    }
}
