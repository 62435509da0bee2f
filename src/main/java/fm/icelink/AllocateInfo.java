/*
 * Wraps a STUN allocate request and its optional response, reading and writing their attributes.
 * The even-port, reserve-next-higher, nonce, realm and username getters read the request. The
 * lifetime, reservation token, relayed address and success getters read the response and return
 * -1, null or false when there is no response or no matching attribute. Each setter stores a new
 * attribute object in the request, so later getter calls see the change.
 */
package fm.icelink;

public class AllocateInfo
{
	private STUNMessage _request;
	private STUNMessage _response;

	AllocateInfo(STUNMessage request, STUNMessage response)
	{
		_request = request;
		_response = response;
	}
	/**
	 * Used when no response exists yet, so each response-based getter returns its empty value.
	 */
	AllocateInfo(STUNMessage request)
	{
		this(request, null);
	}
	public boolean getEvenPort()
	{
		STUNEvenPortAttribute evenPort = _request.getEvenPort();
		if (evenPort == null)
		{
			return false;
		}
		
		return true;
	}
	public int getLifetime()
	{
		if (_response == null)
		{
			return -1;
		}
		
		STUNLifetimeAttribute lifetime = _response.getLifetime();
		if (lifetime == null)
		{
			return -1;
		}
		
		return lifetime.getLifetime();
	}
	public String getNonce()
	{
		STUNNonceAttribute nonce = _request.getNonce();
		if (nonce == null)
		{
			return null;
		}
		
		return nonce.getValue();
	}
	public String getRealm()
	{
		STUNRealmAttribute realm = _request.getRealm();
		if (realm == null)
		{
			return null;
		}
		
		return realm.getValue();
	}
	public byte[] getReservationToken()
	{
		if (_response == null)
		{
			return null;
		}
		
		STUNReservationTokenAttribute reservationToken = _response.getReservationToken();
		if (reservationToken == null)
		{
			return null;
		}
		
		return reservationToken.getToken();
	}
	public boolean getReserveNextHigher()
	{
		STUNEvenPortAttribute evenPort = _request.getEvenPort();
		if (evenPort == null)
		{
			return false;
		}
		
		return evenPort._reserveNextHigher;
	}
	public TransportAddress getSocketAddress()
	{
		if (_response == null)
		{
			return null;
		}
		
		STUNXorRelayedAddressAttribute xorRelayedAddress = _response.getXorRelayedAddress();
		if (xorRelayedAddress == null)
		{
			return null;
		}
		
		// Builds a new TransportAddress on each call from the attribute's IP address and port.
		return new TransportAddress(xorRelayedAddress.getIPAddress(), xorRelayedAddress.getPort());
	}
	public boolean getSuccess()
	{
		if (_response == null)
		{
			return false;
		}
		
		STUNMessageType messageType = _response.getMessageType();
		// Comparison that tolerates null, so a response with no message type gives false.
		return (messageType == null ? messageType == STUNMessageType.SuccessResponse : messageType.equals(STUNMessageType.SuccessResponse));
	}
	public String getUsername()
	{
		STUNUsernameAttribute username = _request.getUsername();
		if (username == null)
		{
			return null;
		}
		
		return username.getValue();
	}
	public void setEvenPort(boolean value)
	{
		// A true value sets an EVEN-PORT attribute and keeps the current reserve-next-higher flag;
		// a false value removes the attribute.
		_request.setEvenPort(value ? new STUNEvenPortAttribute(this.getReserveNextHigher()) : null);
	}
	public void setNonce(String value) throws Exception
	{
		_request.setNonce(new STUNNonceAttribute(value));
	}
	public void setRealm(String value) throws Exception
	{
		_request.setRealm(new STUNRealmAttribute(value));
	}
	public void setReserveNextHigher(boolean value)
	{
		// Always installs an EVEN-PORT attribute, so getEvenPort returns true afterward even when
		// value is false.
		_request.setEvenPort(new STUNEvenPortAttribute(value));
	}
	public void setUsername(String value) throws Exception
	{
		_request.setUsername(new STUNUsernameAttribute(value));
	}
}
