package fm.icelink;

/**
 * What a signal provider sends for a local candidate: the candidate and the peer it is for.
 */
public class SendCandidateArgs {
    private Candidate _candidate;
    private String _peerId;
    private Object _peerState;

    /**
     * Gets the candidate to send.
     */
    public Candidate getCandidate() {
        return _candidate;
    }

    /**
     * The setters are package-private, so only this package fills these arguments and applications
     * read them.
     */
    void setCandidate(Candidate value) {
        _candidate = value;
    }

    /**
     * Gets the ID of the peer to send to.
     */
    public String getPeerId() {
        return _peerId;
    }

    /**
     * The peer id and state are set together with the candidate for one peer.
     */
    void setPeerId(String value) {
        _peerId = value;
    }

    /**
     * Gets the state object of the peer to send to.
     */
    public Object getPeerState() {
        return _peerState;
    }

    void setPeerState(Object value) {
        _peerState = value;
    }
}
