package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.SingleAction;

/**
 * State for allocating a relay for one host candidate against a list of TURN servers in turn,
 * with index pointing at the server currently being tried. The credential arrays follow the
 * server array by index; a shorter array (typically one entry for every server) lends its last
 * entry to the servers past its end.
 */
class ICEServerAllocateArgs extends Dynamic {

    private ICEUdpHostCandidate _hostCandidate;
    public ICEUdpHostCandidate getHostCandidate() { return _hostCandidate; }
    /**
     * Private: the host candidate is fixed at construction.
     */
    private void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }

    /**
     * Set when the allocation goes over a TCP connection to the server at index: the host
     * candidate on that connection then carries the requests, and no other server is tried.
     */
    private ICETcpHostCandidate _tcpHostCandidate;
    public ICETcpHostCandidate getTcpHostCandidate() { return _tcpHostCandidate; }
    public void setTcpHostCandidate(ICETcpHostCandidate value) { _tcpHostCandidate = value; }

    private int _index;
    public int getIndex() { return _index; }
    /**
     * Public so the caller can move on to the next server. The server and credential getters all
     * follow it.
     */
    public void setIndex(int value) { _index = value; }

    private SingleAction<ICEServerAllocateCompleteArgs> _onComplete;
    public SingleAction<ICEServerAllocateCompleteArgs> getOnComplete() { return _onComplete; }
    public void setOnComplete(SingleAction<ICEServerAllocateCompleteArgs> value) { _onComplete = value; }

    private SingleAction<ICEServerAllocateFailureArgs> _onFailure;
    public SingleAction<ICEServerAllocateFailureArgs> getOnFailure() { return _onFailure; }
    public void setOnFailure(SingleAction<ICEServerAllocateFailureArgs> value) { _onFailure = value; }

    private SingleAction<ICEServerAllocateSuccessArgs> _onSuccess;
    public SingleAction<ICEServerAllocateSuccessArgs> getOnSuccess() { return _onSuccess; }
    public void setOnSuccess(SingleAction<ICEServerAllocateSuccessArgs> value) { _onSuccess = value; }

    /**
     * The array itself is kept, not a copy, so a try-alternate answer that replaces an entry is
     * seen by every user of the array.
     */
    private TransportAddress[] _serverAddresses;
    /**
     * The array itself is returned, so writes into it change what getServerAddress reads next.
     */
    public TransportAddress[] getServerAddresses() { return _serverAddresses; }

    private String[] _usernames;
    private String[] _realms;
    private String[] _passwords;

    /**
     * Returns null once index reaches or passes the server array length.
     */
    public TransportAddress getServerAddress() {
        // The constructor rejects a null array, so null comes back only past the end or for a null
        // entry at index.
        if (getIndex() < ArrayExtensions.getLength(getServerAddresses())) {
            return getServerAddresses()[getIndex()];
        }
        return null;
    }

    public String getUsername() { return credentialAt(_usernames); }

    public String getRealm() { return credentialAt(_realms); }

    public String getPassword() { return credentialAt(_passwords); }

    /**
     * The entry at index, the last entry when index is past the end, or null for a null or empty
     * array.
     */
    private String credentialAt(String[] values) {
        // A null or empty credential array gives null for every server.
        int length = (values == null) ? 0 : ArrayExtensions.getLength(values);
        if (length == 0) {
            return null;
        }
        // With usernames {"a"} and three servers, index 0, 1 and 2 all give "a". With {"a","b"},
        // index 2 gives "b".
        return values[(getIndex() < length) ? getIndex() : length - 1];
    }

    /**
     * The host candidate and server array are required; null credential arrays give null
     * credentials, for which no allocation is sent.
     */
    public ICEServerAllocateArgs(ICEUdpHostCandidate hostCandidate, TransportAddress[] serverAddresses, String[] usernames, String[] realms, String[] passwords) throws Exception {
        if (hostCandidate == null) {
            throw new Exception("hostCandidate cannot be null.");
        }
        // Rejected here because getServerAddress indexes the array without a null check.
        if (serverAddresses == null) {
            throw new Exception("serverAddresses cannot be null.");
        }

        setHostCandidate(hostCandidate);
        _serverAddresses = serverAddresses;
        // The credential arrays may be null or shorter than the server array; credentialAt handles
        // both.
        _usernames = usernames;
        _realms = realms;
        _passwords = passwords;
    }

}
