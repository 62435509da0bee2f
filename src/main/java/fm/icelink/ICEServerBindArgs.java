/*
 * Arguments for binding a UDP host candidate against a list of servers, one server at a time. The
 * index selects the current server address, and callbacks report completion, failure or success.
 * Through its Dynamic base it can also carry extra values.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.SingleAction;

class ICEServerBindArgs extends Dynamic {

    private ICEUdpHostCandidate _hostCandidate;
    public ICEUdpHostCandidate getHostCandidate() { return _hostCandidate; }
    public void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }

    private int _index;
    public int getIndex() { return _index; }
    public void setIndex(int value) { _index = value; }

    private SingleAction<ICEServerBindCompleteArgs> _onComplete;
    public SingleAction<ICEServerBindCompleteArgs> getOnComplete() { return _onComplete; }
    public void setOnComplete(SingleAction<ICEServerBindCompleteArgs> value) { _onComplete = value; }

    private SingleAction<ICEServerBindFailureArgs> _onFailure;
    public SingleAction<ICEServerBindFailureArgs> getOnFailure() { return _onFailure; }
    public void setOnFailure(SingleAction<ICEServerBindFailureArgs> value) { _onFailure = value; }

    private SingleAction<ICEServerBindSuccessArgs> _onSuccess;
    public SingleAction<ICEServerBindSuccessArgs> getOnSuccess() { return _onSuccess; }
    public void setOnSuccess(SingleAction<ICEServerBindSuccessArgs> value) { _onSuccess = value; }

    /**
     * Returns the address at the current index, or null once the index reaches the array length.
     * For example, with two addresses, index 0 and index 1 return entries and index 2 returns
     * null.
     */
    public TransportAddress getServerAddress() {
        if (getIndex() < ArrayExtensions.getLength(getServerAddresses())) {
            return getServerAddresses()[getIndex()];
        }
        return null;
    }

    private TransportAddress[] _serverAddresses;
    public TransportAddress[] getServerAddresses() { return _serverAddresses; }
    public void setServerAddresses(TransportAddress[] value) { _serverAddresses = value; }

    /**
     * Both arguments are required; a null for either throws. The index starts at 0, so the first
     * server is current, and all three callbacks start unset.
     */
    public ICEServerBindArgs(ICEUdpHostCandidate hostCandidate, TransportAddress[] serverAddresses) throws Exception {
        if (hostCandidate == null) {
            throw new Exception("hostCandidate cannot be null.");
        }
        if (serverAddresses == null) {
            throw new Exception("serverAddresses cannot be null.");
        }

        setServerAddresses(serverAddresses);
        setHostCandidate(hostCandidate);
    }

}
