package fm.icelink;

/**
 * A close from the peer held back until the agent is up.
 */
class ICEPeerCloseArgs {

    private String _reason;
    public String getReason() { return _reason; }
    /**
     * Kept so the held close can still report the peer's reason.
     */
    void setReason(String value) { _reason = value; }

    public ICEPeerCloseArgs() {
    }
}
