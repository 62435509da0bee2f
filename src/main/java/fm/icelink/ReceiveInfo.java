package fm.icelink;

/**
 * Wraps a TURN Data indication: data a peer sent to the relayed address, on its way to the client.
 */
public class ReceiveInfo {

	private STUNMessage _indication;

	ReceiveInfo(STUNMessage indication) {
		_indication = indication;
	}

	/// <summary>
	/// Returns the peer address.
	/// </summary>
	public TransportAddress getPeerAddress()
	{
		STUNXorPeerAddressAttribute peer = _indication.getXorPeerAddress();
		// An indication without XOR-PEER-ADDRESS gives null rather than an address.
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
		// An indication without a DATA attribute gives null, so callers must check.
		if(data == null)
			return null;

		return data.getData();
	}
}
