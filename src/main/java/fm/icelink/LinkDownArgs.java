package fm.icelink;

/**
 * Connection down arguments.
 */
public class LinkDownArgs extends BaseLinkArgs
{
	/**
	 * Returns a new <see cref="LinkDownArgs"/> instantiated from the JSON.
     * @param linkDownArgsJson The link down args in JSON.
	 * @return The link down args deserialized from JSON.
     * @throws Exception Exception.
	 */
	public static LinkDownArgs fromJson(String linkDownArgsJson) throws Exception
	{
		return Serializer.deserializeLinkDownArgs(linkDownArgsJson);
	}


	/**
	 * All flags default to false, so a fresh instance reports no cause until the library sets one.
	 */
	private boolean _deadStreamDetected;
	/**
	 * Whether or not this event was caused by detection of a dead stream.
	 */
	public boolean getDeadStreamDetected(){
		return _deadStreamDetected;
	}
	/**
	 * The setters are package-private, so only fm.icelink fills these in, and applications see
	 * read-only values.
	 */
	void setDeadStreamDetected(boolean value){
		_deadStreamDetected = value;
	}

	/**
	 * Null when the link went down without an exception.
	 */
	private Exception _exception;
	/**
	 * The exception that triggered the call, if any.
	 */
	public Exception getException(){
		return _exception;
	}
	void setException(Exception value){
		_exception = value;
	}

	private boolean _isSwitchingRoles;
	/**
	 * Whether or not the client is switching roles.
	 */
	public boolean getIsSwitchingRoles(){
		return _isSwitchingRoles;
	}
	void setIsSwitchingRoles(boolean value){
		_isSwitchingRoles = value;
	}

	private boolean _newOfferReceived;
	/**
	 * Whether or not a new offer was received.
	 */
	public boolean getNewOfferReceived(){
		return _newOfferReceived;
	}
	void setNewOfferReceived(boolean value){
		_newOfferReceived = value;
	}

	private String _reason;
	/**
	 * The reason for the failure, if provided.
	 */
	public String getReason(){
		return _reason;
	}
	void setReason(String value){
		_reason = value;
	}

	private boolean _relayFailureDetected;
	/**
	 * Whether or not this event was caused by detection of a relay failure.
	 */
	public boolean getRelayFailureDetected(){
		return _relayFailureDetected;
	}
	void setRelayFailureDetected(boolean value){
		_relayFailureDetected = value;
	}

	private boolean _timedOut;
	/**
	 * Whether or not this event was caused by a connection timeout.
	 */
	public boolean getTimedOut(){
		return _timedOut;
	}
	void setTimedOut(boolean value){
		_timedOut = value;
	}

    /**
     * Returns the given link down args represented as a JSON <see cref="String"/>.
     *
     * @param linkDownArgs The link down args to serialize.
     * @return A JSON representation of the object.
     */
    public static String toJson(LinkDownArgs linkDownArgs)
    {
        return Serializer.serializeLinkDownArgs(linkDownArgs);
    }


	/**
	 * Returns the object represented as a JSON {@link String}.
	 * 
	 * @return A JSON representation of the object.
	 */
	public String toJson()
	{
		// Delegates to the static form, so both give the same JSON for one instance.
		return toJson(this);
	}
}
