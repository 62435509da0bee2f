package fm.icelink;

/**
 * Wraps a TURN Send indication: data a client asks the server to relay to a peer.
 */
public class SendInfo {

	private STUNMessage _indication;

	SendInfo(STUNMessage indication) {
		_indication = indication;
	}

	/// <summary>
	/// Returns the peer address.
	/// </summary>
	public TransportAddress getPeerAddress()
	{
		STUNXorPeerAddressAttribute peer = _indication.getXorPeerAddress();
		// Returns null, not an exception, when the indication has no XOR-PEER-ADDRESS.
		if(peer == null)
			return null;

		return new TransportAddress(peer.getIPAddress(), peer.getPort());
	}

	/// <summary>
	/// Returns the relayed data.
	/// </summary>
	public byte[] getData()
	{
		STUNDataAttribute data = _indication.getData();
		// Returns null rather than an empty array when there is no DATA attribute.
		if(data == null)
			return null;

		return data.getData();
	}
}
