package fm.icelink;

/**
 * A local candidate held back until the peer has been processed.
 */
class ICELocalCandidateArgs {

    private ICECandidate _candidate;
    public ICECandidate getCandidate() { return _candidate; }
    /**
     * Only code in this package sets the candidate.
     */
    void setCandidate(ICECandidate value) { _candidate = value; }

    public ICELocalCandidateArgs() {
    }
}
