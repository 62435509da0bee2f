package fm.icelink;

/**
 * Wraps a TURN ConnectionBind request and its response, if one has arrived.
 */
public class ConnectionBindInfo {

	private STUNMessage _request;
	private STUNMessage _response;

	ConnectionBindInfo(STUNMessage request){
		this(request, null);
	}
	
	ConnectionBindInfo(STUNMessage request, STUNMessage response) {
		_request = request;
		_response = response;
	}

	/// <summary>
	/// Returns the connection ID that was bound to the TCP connection.
	/// </summary>
	public long getConnectionId()
	{
		// The connection ID is read back from the request, and -1 means it has not been set yet.
		STUNConnectionIdAttribute req = _request.getConnectionId();
		if(req == null)
			return -1;

		return req.getConnectionId();
	}

	/// <summary>
	/// If true, indicates that the TURN server successfully bound a connection ID to the TCP connection.
	/// </summary>
	public boolean getSuccess()
	{
		if(_response == null)
			return false;

		STUNMessageType messageType = _response.getMessageType();
		// Success requires a response whose type is SuccessResponse; a missing response or message
		// type gives false.
		return messageType == null ? messageType == STUNMessageType.SuccessResponse : messageType.equals(STUNMessageType.SuccessResponse);
	}

	/// <summary>
	/// Sets connection ID. Required.
	/// </summary>
	public void setConnectionId(long value)
	{
		_request.setConnectionId(new STUNConnectionIdAttribute(value));
	}
}
