/*
 * Event arguments for a successful STUN binding. They pair the local host candidate and the server
 * that was asked with the server reflexive candidate that binding found, all filled by package
 * code through package-private setters.
 */
package fm.icelink;

/**
 * Reported when a STUN binding against a server succeeded, with the server reflexive candidate
 * it found.
 */
class ICEServerBindSuccessArgs extends BaseMediaStreamOutputArgs {

    private ICEUdpHostCandidate _hostCandidate;
    public ICEUdpHostCandidate getHostCandidate() { return _hostCandidate; }
    void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }

    private TransportAddress _serverAddress;
    public TransportAddress getServerAddress() { return _serverAddress; }
    void setServerAddress(TransportAddress value) { _serverAddress = value; }

    /**
     * Null until package code calls the setter; when set, it is the candidate learned from this
     * server for the host candidate held above.
     */
    private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;
    public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate() { return _serverReflexiveCandidate; }
    void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value) { _serverReflexiveCandidate = value; }

    public ICEServerBindSuccessArgs() {
    }
}
