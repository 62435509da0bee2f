package fm.icelink;

/**
 * A candidate that a signal provider received: the candidate and the peer it came from. The
 * signal provider fills it in.
 */
public class ReceiveCandidateArgs {
    /**
     * Both fields stay null until the signal provider sets them.
     */
    private Candidate _candidate;
    private String _peerId;

    /**
     * Gets the received candidate.
     */
    public Candidate getCandidate() {
        return _candidate;
    }

    public void setCandidate(Candidate value) {
        _candidate = value;
    }

    /**
     * Gets the ID of the peer it came from.
     */
    public String getPeerId() {
        return _peerId;
    }

    public void setPeerId(String value) {
        _peerId = value;
    }
}
