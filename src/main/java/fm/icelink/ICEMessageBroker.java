package fm.icelink;

/**
 * Base of the UDP and TCP message brokers, which carry a candidate's STUN requests, responses and
 * data over its socket. The received-message callbacks differ between the two and live in each.
 */
abstract class ICEMessageBroker {

    /**
     * The local preference of the host candidate that owns this broker; the host keeps it in step
     * with its own.
     */
    private int _localPreference;
    void setLocalPreference(int value) { _localPreference = value; }

    /**
     * Whether the socket beneath is closed.
     */
    public abstract boolean getIsClosed();

    /**
     * Starts the receive loop; later calls do nothing.
     */
    public abstract void startListening();

    /**
     * Sends data to the address, through the relay server when one is given. Returns the bytes
     * sent, or -1 when nothing was sent.
     */
    public abstract int sendData(byte[] data, TransportAddress address, TransportAddress relayServerAddress) throws Exception;

    /**
     * Sends a request and retransmits it until a response arrives or the attempts run out.
     */
    public abstract void sendRequest(ICESendRequestArgs args) throws Exception;

    /**
     * Sends a STUN response to the args' address, through its turn relay when one is set.
     */
    public abstract void sendResponse(ICESendResponseArgs args) throws Exception;

}
