/*
 * Success record for a server allocation on a UDP host candidate. Besides the server address,
 * realm, username and password used, it holds the relayed candidate and the server-reflexive
 * candidate that were obtained. Getters are public, but the setters are package-private, so only
 * code in this package fills in these fields.
 */
package fm.icelink;

class ICEServerAllocateSuccessArgs extends BaseMediaStreamOutputArgs {

    private ICEUdpHostCandidate _hostCandidate;
    public ICEUdpHostCandidate getHostCandidate() { return _hostCandidate; }
    void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }

    private String _password;
    public String getPassword() { return _password; }
    void setPassword(String value) { _password = value; }

    private String _realm;
    public String getRealm() { return _realm; }
    void setRealm(String value) { _realm = value; }

    private ICEUdpRelayedCandidate _relayedCandidate;
    public ICEUdpRelayedCandidate getRelayedCandidate() { return _relayedCandidate; }
    void setRelayedCandidate(ICEUdpRelayedCandidate value) { _relayedCandidate = value; }

    private TransportAddress _serverAddress;
    public TransportAddress getServerAddress() { return _serverAddress; }
    void setServerAddress(TransportAddress value) { _serverAddress = value; }

    private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;
    public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate() { return _serverReflexiveCandidate; }
    void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value) { _serverReflexiveCandidate = value; }

    private String _username;
    public String getUsername() { return _username; }
    void setUsername(String value) { _username = value; }

    public ICEServerAllocateSuccessArgs() {
    }

}
