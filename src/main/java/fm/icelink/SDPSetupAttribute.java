package fm.icelink;

/**
 * "a=setup:role" (RFC 4145, RFC 5763): actpass, active or passive (see SDPSetup).
 */
class SDPSetupAttribute extends SDPAttribute {
    private String _setup;

    /**
     * Any string is stored as given; use the SDPSetup values for a well-formed attribute.
     */
    SDPSetupAttribute(String setup) {
        super("setup");
        _setup = setup;
    }

    String getSetup() {
        return _setup;
    }

    @Override
    String getValue() {
        return _setup;
    }
}
