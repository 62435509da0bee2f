/*
 * Event arguments for a host candidate whose binding against the servers failed. They hold the
 * candidate, the server address and the exception, each written by package code through its setter
 * and left null until then.
 */
package fm.icelink;

/**
 * Reported when binding failed against every server; the exception holds the last cause.
 */
class ICEServerBindFailureArgs extends BaseMediaStreamOutputArgs {

    private ICEUdpHostCandidate _hostCandidate;
    public ICEUdpHostCandidate getHostCandidate() { return _hostCandidate; }
    void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }

    private TransportAddress _serverAddress;
    public TransportAddress getServerAddress() { return _serverAddress; }
    void setServerAddress(TransportAddress value) { _serverAddress = value; }

    private Exception _exception;
    public Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }

    public ICEServerBindFailureArgs() {
    }
}
