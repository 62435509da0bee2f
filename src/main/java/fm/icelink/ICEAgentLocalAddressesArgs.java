package fm.icelink;

import fm.Dynamic;

/**
 * Raised with the local addresses found before candidates are gathered. A handler may
 * replace the list through setLocalAddresses; the agent then uses the new list.
 */
class ICEAgentLocalAddressesArgs extends Dynamic {

    private ICELocalAddress[] _localAddresses;
    /**
     * Returns the held array itself, so changes to its elements are seen by the agent.
     */
    public ICELocalAddress[] getLocalAddresses() { return _localAddresses; }
    void setLocalAddresses(ICELocalAddress[] value) { _localAddresses = value; }

    public ICEAgentLocalAddressesArgs() {
    }
}
