package fm.icelink;

/**
 * Wraps a TURN Refresh request and its response, if one has been made.
 */
public class RefreshInfo {

	private STUNMessage _request;
	private STUNMessage _response;

	/**
	 * No response yet: getLifetime returns -1 and getSuccess returns false.
	 */
	RefreshInfo(STUNMessage request) {
		this(request, null);
	}

	RefreshInfo(STUNMessage request, STUNMessage response) {
		_request = request;
		_response = response;
	}

	/// <summary>
	/// Returns the lifetime in seconds the server granted (0 deletes the allocation), or -1
	/// before the response or when it carries none.
	/// </summary>
	public int getLifetime()
	{
		if(_response == null || _response.getLifetime() == null)
			return -1;

		return _response.getLifetime().getLifetime();
	}

	/// <summary>
	/// If true, indicates that the TURN server refreshed (or deleted) the allocation.
	/// </summary>
	public boolean getSuccess()
	{
		// False both before a response arrives and for any response that is not a success
		// response.
		return _response != null && _response.getMessageType() == STUNMessageType.SuccessResponse;
	}
}
