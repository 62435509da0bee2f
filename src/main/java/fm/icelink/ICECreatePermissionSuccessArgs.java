/*
 * Holds the peer address whose TURN permission was created. The address is filled through a
 * package-private setter and read through the public getter.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Reported when a TURN permission was created.
 */
class ICECreatePermissionSuccessArgs extends Dynamic {

    private TransportAddress _remoteAddress;
    public TransportAddress getRemoteAddress() { return _remoteAddress; }
    void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }

    public ICECreatePermissionSuccessArgs() {
    }
}
