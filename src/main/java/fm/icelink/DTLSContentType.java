/*
 * Maps the four DTLS record content-type codes to readable names, and getDisplayName checks each
 * getter in turn before falling back to a default.
 */
package fm.icelink;

class DTLSContentType
{
	public DTLSContentType()
	{
	}

	public static int getChangeCipherSpec()
	{
		return 20;
	}

	public static int getAlert()
	{
		return 21;
	}

	public static int getHandshake()
	{
		return 22;
	}

	public static int getApplicationData()
	{
		return 23;
	}

	/**
	 * For example, 22 matches getHandshake and yields "Handshake", while 24 or any negative value
	 * matches none of them and yields "Unknown".
	 */
	public static String getDisplayName(int contentType)
	{
		if (contentType == getChangeCipherSpec())
		{
			return "ChangeCipherSpec";
		}
		else if (contentType == getAlert())
		{
			return "Alert";
		}
		else if (contentType == getHandshake())
		{
			return "Handshake";
		}
		else if (contentType == getApplicationData())
		{
			return "ApplicationData";
		}
		else
		{
			return "Unknown";
		}
	}
}
