/*
 * Builds the UDP candidate for the address a STUN server reports for a base candidate and takes
 * over the base candidate's message broker. For a host base, it also links back to the host and
 * derives its priority from type preference 100 and the host's local preference.
 */
package fm.icelink;

class ICEUdpServerReflexiveCandidate extends ICEUdpCandidate
{
	private TransportAddress _serverAddress;
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}
	private void setServerAddress(TransportAddress value)
	{
		_serverAddress = value;
	}

    private static byte _typePreference = 100;

    public ICEUdpServerReflexiveCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpCandidate baseCandidate, TransportAddress serverAddress) throws Exception {
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);

        // Copies base-candidate data through the superclass before the server address and broker
        // are set.
        super.updateFromBaseCandidate(baseCandidate);
        setServerAddress(serverAddress);

        if (baseCandidate != null) {
            // Update messaging broker
            super.setMessageBroker(baseCandidate.getMessageBroker());

            // Update priority
            if (baseCandidate instanceof ICEUdpHostCandidate) {
                ICEUdpHostCandidate hostCandidate = (ICEUdpHostCandidate) (baseCandidate);
                hostCandidate.setServerReflexiveCandidate(this);
                super.setPriority(_typePreference, hostCandidate.getLocalPreference());
            }
        }
    }
}
