/*
 * Creates a peer-reflexive UDP candidate that takes its settings and message broker from a base
 * candidate. When that base is a UDP host, it links itself to the host and derives its priority
 * from type preference 110 and the host's local preference.
 */
package fm.icelink;

class ICEUdpPeerReflexiveCandidate extends ICEUdpCandidate
{
	private static byte _typePreference = 110;

	/**
	 * A peer-reflexive candidate has no server, so this is always null.
	 */
	public TransportAddress getServerAddress()
	{
		return null;
	}

	public ICEUdpPeerReflexiveCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpCandidate baseCandidate) throws Exception
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);

		super.updateFromBaseCandidate(baseCandidate);
		if (baseCandidate != null)
		{
			super.setMessageBroker(baseCandidate.getMessageBroker());
			if (baseCandidate instanceof ICEUdpHostCandidate)
			{
				ICEUdpHostCandidate candidate = (ICEUdpHostCandidate)baseCandidate;
				candidate.setPeerReflexiveCandidate(this);
				super.setPriority(_typePreference, candidate.getLocalPreference());
			}
		}
	}
}
