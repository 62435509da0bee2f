package fm.icelink;

import fm.Dynamic;

/**
 * Raised for each local candidate that is ready to go to the peer.
 */
class ICEAgentCandidateArgs extends Dynamic {

    private Candidate _candidate;
    public Candidate getCandidate() { return _candidate; }
    /**
     * One candidate per event; set only within fm.icelink.
     */
    void setCandidate(Candidate value) { _candidate = value; }

    public ICEAgentCandidateArgs() {
    }
}
