package fm.icelink;

/**
 * 401 Unauthorized: the request lacked valid credentials; the response gives the realm and nonce to use.
 */
class STUNUnauthorizedException extends STUNException {
    private static final long serialVersionUID = 1L;

    private STUNNonceAttribute _nonce;
    private STUNRealmAttribute _realm;

    /**
     * @param nonce The nonce to use, or null.
     * @param realm The realm to use, or null.
     */
    public STUNUnauthorizedException(final STUNNonceAttribute nonce, final STUNRealmAttribute realm) {
        // A retry with long-term credentials needs both the realm and the nonce from here. Either
        // may be null.
        super("Unauthorized");
        _nonce = nonce;
        _realm = realm;
    }

    public STUNNonceAttribute getNonce() {
        return _nonce;
    }

    public STUNRealmAttribute getRealm() {
        return _realm;
    }
}
