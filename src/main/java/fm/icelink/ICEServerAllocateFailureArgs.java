/*
 * Failure record for a server allocation on a UDP host candidate. It holds the exception along
 * with the server address, realm, username and password that were tried. Getters are public, but
 * the setters are package-private, so only code in this package fills in the fields.
 */
package fm.icelink;

class ICEServerAllocateFailureArgs extends BaseMediaStreamOutputArgs {

    private Exception _exception;
    public Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }

    private ICEUdpHostCandidate _hostCandidate;
    public ICEUdpHostCandidate getHostCandidate() { return _hostCandidate; }
    void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }

    private String _password;
    public String getPassword() { return _password; }
    void setPassword(String value) { _password = value; }

    private String _realm;
    public String getRealm() { return _realm; }
    void setRealm(String value) { _realm = value; }

    private TransportAddress _serverAddress;
    public TransportAddress getServerAddress() { return _serverAddress; }
    void setServerAddress(TransportAddress value) { _serverAddress = value; }

    private String _username;
    public String getUsername() { return _username; }
    void setUsername(String value) { _username = value; }

    public ICEServerAllocateFailureArgs() {
    }

}
