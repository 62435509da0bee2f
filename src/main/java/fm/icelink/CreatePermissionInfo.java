package fm.icelink;

/**
 * Wraps a TURN CreatePermission request and its response, if one has arrived.
 */
public class CreatePermissionInfo {

	private STUNMessage _request;
	private STUNMessage _response;

	CreatePermissionInfo(STUNMessage request){
		this(request, null);
	}
	
	CreatePermissionInfo(STUNMessage request, STUNMessage response) {
		_request = request;
		_response = response;
	}

	/// <summary>
	/// Returns the nonce used during the authentication process.
	/// </summary>
	public String getNonce()
	{
		// The nonce, realm and username getters all read from the request and return null when the
		// attribute has not been set.
		STUNNonceAttribute req = _request.getNonce();
		if(req == null)
			return null;

		return req.getValue();
	}

	/// <summary>
	/// Returns the peer address.
	/// </summary>
	public TransportAddress getPeerAddress()
	{
		// The peer address is taken from the request's XOR peer address attribute, or null if that
		// has not been set.
		STUNXorPeerAddressAttribute req = _request.getXorPeerAddress();
		if(req == null)
			return null;

		return new TransportAddress(req.getIPAddress(), req.getPort());
	}

	/// <summary>
	/// Returns the realm used during the authentication process.
	/// </summary>
	public String getRealm()
	{
		STUNRealmAttribute req = _request.getRealm();
		if(req == null)
			return null;

		return req.getValue();
	}

	/// <summary>
	/// If true, indicates that the TURN server successfully created a permission.
	/// </summary>
	public boolean getSuccess()
	{
		if(_response == null)
			return false;

		STUNMessageType messageType = _response.getMessageType();
		// A missing response or message type gives false, because null never equals
		// SuccessResponse.
		return messageType == null ? messageType == STUNMessageType.SuccessResponse : messageType.equals(STUNMessageType.SuccessResponse);
	}

	/// <summary>
	/// Returns the username used during the authentication process.
	/// </summary>
	public String getUsername()
	{
		STUNUsernameAttribute req = _request.getUsername();
		if(req == null)
			return null;

		return req.getValue();
	}

	/// <summary>
	/// Sets the nonce used during the authentication process. Required.
	/// </summary>
	public void setNonce(String value) throws Exception
	{
		// The nonce, realm and username setters can throw because constructing the attribute may
		// reject the value; the request is left unchanged if it does.
		_request.setNonce(new STUNNonceAttribute(value));
	}

	/// <summary>
	/// Sets the realm used during the authentication process. Required.
	/// </summary>
	public void setRealm(String value) throws Exception
	{
		_request.setRealm(new STUNRealmAttribute(value));
	}

	/// <summary>
	/// Sets the username used during the authentication process. Required.
	/// </summary>
	public void setUsername(String value) throws Exception
	{
		_request.setUsername(new STUNUsernameAttribute(value));
	}
}
