package fm.icelink;

/**
 * 438 Stale Nonce: the nonce is no longer valid; the response gives the new one.
 */
class STUNStaleNonceException extends STUNException {
    private static final long serialVersionUID = 1L;

    private STUNNonceAttribute _nonce;
    private STUNRealmAttribute _realm;

    /**
     * @param nonce The nonce to use, or null.
     * @param realm The realm to use, or null.
     */
    public STUNStaleNonceException(final STUNNonceAttribute nonce, final STUNRealmAttribute realm) {
        // A retry uses this nonce and realm. Either may be null, and nothing here checks them.
        super("Stale Nonce");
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
