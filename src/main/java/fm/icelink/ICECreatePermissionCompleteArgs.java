package fm.icelink;

import fm.Dynamic;

/**
 * Reported when a CreatePermission has ended, after success or failure.
 */
class ICECreatePermissionCompleteArgs extends Dynamic {

    private TransportAddress _remoteAddress;
    public TransportAddress getRemoteAddress() { return _remoteAddress; }
    /**
     * Repeats the peer of the request, so one callback can tell which permission ended.
     */
    void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }

    public ICECreatePermissionCompleteArgs() {
    }
}
