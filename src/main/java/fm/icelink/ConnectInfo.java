package fm.icelink;

/**
 * Wraps a TURN Connect request and, once answered, its response, and reads values from their STUN
 * attributes.
 */
public class ConnectInfo {

	private STUNMessage _request;
	private STUNMessage _response;

	ConnectInfo(STUNMessage request){
		this(request, null);
	}
	
	ConnectInfo(STUNMessage request, STUNMessage response) {
		_request = request;
		_response = response;
	}

	/// <summary>
	/// Returns the connection ID issued by the TURN server.
	/// </summary>
	public long getConnectionId()
	{
		// Gives -1 when there is no response yet or the response has no connection ID attribute,
		// so callers must not treat -1 as a real ID.
		if(_response == null)
			return -1;

		STUNConnectionIdAttribute res = _response.getConnectionId();
		if(res == null)
			return -1;

		return res.getConnectionId();
	}

	/// <summary>
	/// Returns the peer address.
	/// </summary>
	public TransportAddress getPeerAddress()
	{
		// The peer address is read from the request, not the response, so it is available before
		// any answer arrives.
		STUNXorPeerAddressAttribute req = _request.getXorPeerAddress();
		if(req == null)
			return null;

		return new TransportAddress(req.getIPAddress(), req.getPort());
	}

	/// <summary>
	/// If true, indicates that the TURN server successfully connected to the peer.
	/// </summary>
	public boolean getSuccess()
	{
		if(_response == null)
			return false;

		STUNMessageType messageType = _response.getMessageType();
		// A missing message type counts as failure, because null never equals SuccessResponse.
		return messageType == null ? messageType == STUNMessageType.SuccessResponse : messageType.equals(STUNMessageType.SuccessResponse);
	}

	/// <summary>
	/// Sets the peer address. Required.
	/// </summary>
	public void setPeerAddress(TransportAddress value)
	{
		// The XOR-mapped attribute is built with the request's transaction ID, so the request's
		// transaction must already be set before this is called.
		_request.setXorPeerAddress(new STUNXorPeerAddressAttribute(value.getIPAddress(), value.getPort(), _request.getTransactionId()));
	}
}
