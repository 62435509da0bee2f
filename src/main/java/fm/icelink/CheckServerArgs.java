package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/// <summary>
/// Provides data for the CheckServer event.
/// </summary>
public class CheckServerArgs extends Dynamic
{
	/// <summary>
	/// Constructs CheckServerArgs.
	/// </summary>
	/// <param name="serverIPAddress">The server IP address to query.</param>
	/// <param name="serverPort">The server port to query.</param>
	public CheckServerArgs(String serverIPAddress, int serverPort)
	{
		// Address and port come only from the constructor arguments, and no check is made here, so
		// null or out-of-range values pass through unchanged.
		setServerIPAddress(serverIPAddress);
		setServerPort(serverPort);
		// The check gives up after 5000 ms (5 seconds) unless the caller sets another timeout
		// after construction.
		setTimeout(5000);
	}

	private SingleAction<CheckServerFailureArgs> _onFailure;
	/// <summary>
	/// Gets or sets an action to perform upon failure of the check.
	/// </summary>
	public SingleAction<CheckServerFailureArgs> getOnFailure()
	{
		return _onFailure;
	}
	/// <summary>
	/// Gets or sets an action to perform upon failure of the check.
	/// </summary>
	public void setOnFailure(SingleAction<CheckServerFailureArgs> value)
	{
		_onFailure = value;
	}

	private SingleAction<CheckServerSuccessArgs> _onSuccess;
	/// <summary>
	/// Gets or sets an action to perform upon success of the check.
	/// </summary>
	public SingleAction<CheckServerSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}
	/// <summary>
	/// Gets or sets an action to perform upon success of the check.
	/// </summary>
	public void setOnSuccess(SingleAction<CheckServerSuccessArgs> value)
	{
		_onSuccess = value;
	}

	/**
	 * The relay username, password and realm are read only when the server issues a TURN
	 * challenge, so they may stay null for servers that do not ask for one.
	 */
	private String _relayPassword;
	/// <summary>
	/// Used during the checking process if a TURN challenge is requested by the server.
	/// </summary>
	public String getRelayPassword()
	{
		return _relayPassword;
	}
	/// <summary>
	/// Used during the checking process if a TURN challenge is requested by the server.
	/// </summary>
	public void setRelayPassword(String value)
	{
		_relayPassword = value;
	}

	private String _relayRealm;
	/// <summary>
	/// Used during the checking process if a TURN challenge is requested by the server.
	/// </summary>
	public String getRelayRealm()
	{
		return _relayRealm;
	}
	/// <summary>
	/// Used during the checking process if a TURN challenge is requested by the server.
	/// </summary>
	public void setRelayRealm(String value)
	{
		_relayRealm = value;
	}

	private String _relayUsername;
	/// <summary>
	/// Used during the checking process if a TURN challenge is requested by the server.
	/// </summary>
	public String getRelayUsername()
	{
		return _relayUsername;
	}
	/// <summary>
	/// Used during the checking process if a TURN challenge is requested by the server.
	/// </summary>
	public void setRelayUsername(String value)
	{
		_relayUsername = value;
	}

	private String _serverIPAddress;
	/// <summary>
	/// Gets the server IP address to query.
	/// </summary>
	public String getServerIPAddress()
	{
		return _serverIPAddress;
	}
	/// <summary>
	/// Sets the server IP address to query.
	/// </summary>
	public void setServerIPAddress(String value)
	{
		_serverIPAddress = value;
	}

	private int _serverPort;
	/// <summary>
	/// The server port to query.
	/// </summary>
	public int getServerPort()
	{
		return _serverPort;
	}
	/// <summary>
	/// The server port to query.
	/// </summary>
	public void setServerPort(int value)
	{
		_serverPort = value;
	}

	private int _timeout;
	/// <summary>
	/// Gets the timeout in milliseconds.
	/// </summary>
	public int getTimeout()
	{
		return _timeout;
	}
	/// <summary>
	/// Sets the timeout in milliseconds.
	/// </summary>
	public void setTimeout(int value)
	{
		_timeout = value;
	}

	/// <summary>
	/// Checks if the server uses an IPv6 address.
	/// </summary>
	public boolean getIpv6()
	{
		// A null or empty address is reported as not IPv6 rather than passed to address-type
		// detection.
		String serverIipAddress = getServerIPAddress();
		if (fm.StringExtensions.isNullOrEmpty(serverIipAddress))
			return false;
    	AddressType addrType = LocalNetwork.getAddressType(serverIipAddress);
		// When the address type cannot be determined, the null branch compares null with IPv6,
		// which is always false, so an unrecognised address counts as not IPv6.
		return addrType == null ? addrType == AddressType.IPv6 : addrType.equals(AddressType.IPv6);
	}
}
