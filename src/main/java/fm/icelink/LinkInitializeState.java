package fm.icelink;

import fm.SingleAction;

/**
 * What a link carries through the DNS lookup of one server address: the host and port, the
 * address's index in the server list, and the callback to invoke once every address is resolved.
 */
class LinkInitializeState {
    private SingleAction<Link> _complete;
    private String _host;
    /**
     * Carried with the host because the lookup resolves only the name and the port must be
     * rejoined with the result.
     */
    private int _port;
    /**
     * The entry's position in the server list, so each result can be matched back to its entry.
     */
    private int _index;

    SingleAction<Link> getComplete() {
        return _complete;
    }

    void setComplete(SingleAction<Link> value) {
        _complete = value;
    }

    String getHost() {
        return _host;
    }

    void setHost(String value) {
        _host = value;
    }

    int getPort() {
        return _port;
    }

    void setPort(int value) {
        _port = value;
    }

    int getIndex() {
        return _index;
    }

    void setIndex(int value) {
        _index = value;
    }
}
