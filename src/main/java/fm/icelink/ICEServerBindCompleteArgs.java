/*
 * Event arguments that close a host candidate's binding attempt against one server, whatever the
 * outcome. They carry the candidate and the server address, which package code fills through the
 * package-private setters and handlers read through the public getters.
 */
package fm.icelink;

/**
 * Reported when binding a host candidate has ended, whatever the outcome.
 */
class ICEServerBindCompleteArgs extends BaseMediaStreamOutputArgs {

    private ICEUdpHostCandidate _hostCandidate;
    public ICEUdpHostCandidate getHostCandidate() { return _hostCandidate; }
    void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }

    private TransportAddress _serverAddress;
    public TransportAddress getServerAddress() { return _serverAddress; }
    void setServerAddress(TransportAddress value) { _serverAddress = value; }

    public ICEServerBindCompleteArgs() {
    }
}
