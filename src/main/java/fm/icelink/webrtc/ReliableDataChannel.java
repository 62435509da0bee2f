package fm.icelink.webrtc;

import fm.AsyncException;
import fm.Delegate;
import fm.Guid;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.UnhandledExceptionArgs;

/** 
* Represents a WebRTC reliable data channel.
*/
public class ReliableDataChannel {
	private String _identifier;
	String getIdentifier() {
    	return _identifier;
	}
	void setIdentifier(String value) {
    	_identifier = value;
	}

	private String _label;
	/** 
	* Gets the channel label.
	*/
	public String getLabel() {
    	return _label;
	}
	/** 
	* Sets the channel label.
	 * @param value The label for the channel.
	 */
	public void setLabel(String value) {
    	_label = value;
	}

	private SingleAction<ReliableDataReceiveArgs> _onReceive;
	/** 
	* Gets or sets the OnReceive handler.
	*/
	public SingleAction<ReliableDataReceiveArgs> getOnReceive() {
    	return _onReceive;
	}
	public void setOnReceive(SingleAction<ReliableDataReceiveArgs> value) {
    	_onReceive = value;
	}

	private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
	/** 
	* Adds an OnUnhandledException handler.
	*/
	public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
		// Handlers are combined, so adding several keeps all of them; removing one leaves the
		// rest.
		_onUnhandledException = Delegate.combine(_onUnhandledException, value);
		return value;
	}
	/** 
	* Removes an OnUnhandledException handler.
	*/
	public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
		_onUnhandledException = Delegate.remove(_onUnhandledException, value);
	}

	private String _subprotocol;
	/** 
	* Gets the channel subprotocol.
	*/
	public String getSubprotocol() {
    	return _subprotocol;
	}
	/** 
	* Sets the channel subprotocol.
	 * @param value The subprotocol for the channel.
	 */
	public void setSubprotocol(String value) {
    	_subprotocol = value;
	}

	private boolean _unordered;
	/** 
	* Gets whether the channel supports unordered delivery.
	*/
	public boolean getUnordered() {
    	return _unordered;
	}
	/** 
	* Sets whether the channel supports unordered delivery.
	 * @param value Whether the channel supports unordered delivery.
	 */
	public void setUnordered(boolean value) {
    	_unordered = value;
	}

	/** 
	 * Creates a reliable data channel using a JSON definition.
	 * @param channelJson A JSON definition of a channel.
	 * @return A channel deserialized from the definition.
     */
	public static ReliableDataChannel fromJson(String channelJson) throws Exception {
		return Serializer.deserializeReliableDataChannel(channelJson);
	}
	
	/** 
	 * Creates an array of reliable data channels using a JSON definition.
	 * @param channelsJson A JSON definition of one or more channels.
	 * @return A array of channels deserialized from the definition.
     */
	public static ReliableDataChannel[] fromJsonMultiple(String channelsJson) throws Exception {
		return Serializer.deserializeReliableDataChannelArray(channelsJson);
	}
	
	void raiseOnReceiveBytes(Link link, byte[] dataBytes) throws Exception {
		// The handler is read once into a local variable so a concurrent setOnReceive cannot
		// change it between the null check and the call.
		SingleAction<ReliableDataReceiveArgs> onReceive = getOnReceive();
		if (onReceive != null) {
			try {
				ReliableDataReceiveArgs e = new ReliableDataReceiveArgs();
				e.setLink(link);
				e.setConference(link.getConference());
				e.setChannel(this);
				e.setDataBytes(dataBytes);
				e.setDynamicProperties(link.getDynamicProperties());
				// An exception from the receive handler is first offered to the
				// unhandled-exception handlers. It is thrown asynchronously only if none of them
				// marks it handled.
				onReceive.invoke(e);
			}
			catch (Exception ex) {
				if (!raiseUnhandledException(ex)) {
					AsyncException.asyncThrow(ex, "ReliableDataChannel -> OnReceiveBytes");
				}
			}
		}
	}

	/**
	 * This mirrors raiseOnReceiveBytes but fills the string field, so only one of the data fields
	 * is set for each message.
	 */
	void raiseOnReceiveString(Link link, String dataString) throws Exception {
		SingleAction<ReliableDataReceiveArgs> onReceive = getOnReceive();
		if (onReceive != null) {
			try {
				ReliableDataReceiveArgs e = new ReliableDataReceiveArgs();
				e.setLink(link);
				e.setConference(link.getConference());
				e.setChannel(this);
				e.setDataString(dataString);
				e.setDynamicProperties(link.getDynamicProperties());
				onReceive.invoke(e);
			}
			catch (Exception ex) {
				if (!raiseUnhandledException(ex)) {
					AsyncException.asyncThrow(ex, "ReliableDataChannel -> OnReceiveString");
				}
			}
		}
	}
	
	/**
	 * Returns whether a handler set Handled. It returns false when no handler is registered, or
	 * when a handler throws without setting the flag.
	 */
	private boolean raiseUnhandledException(Exception ex) throws Exception {
		SingleAction<UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
		if (onUnhandledException != null) {
			UnhandledExceptionArgs e = new UnhandledExceptionArgs();
			e.setException(ex);
			try {
				onUnhandledException.invoke(e);
			}
			catch (Exception exx) {
				// A failure inside the unhandled-exception handler is rethrown asynchronously so
				// it does not replace the original exception.
				AsyncException.asyncThrow(exx, "ReliableDataChannel -> OnUnhandledException");
			}
			return e.getHandled();
		}
		return false;
	}
	
	/** 
	 * Initializes a reliable data channel for byte transmission.
	 * @param label The channel label.
     */
	public ReliableDataChannel(String label) {
		this(false, label);
	}

	/** 
	 * Initializes a reliable data channel with a new unique identifier.
     */
	private ReliableDataChannel() {
		// Every channel gets a fresh GUID string as its identifier. The manager uses it as a map
		// key, so two channels never share an entry.
		setIdentifier(Guid.newGuid().toString());
	}
	
	/** 
	 * Initializes a reliable data channel.
	 * @param unordered Whether the channel supports unordered delivery.
	 * @param label The channel label.
	 * @param subprotocol The channel subprotocol.
     */
	public ReliableDataChannel(boolean unordered, String label, String subprotocol) {
		// The private constructor runs first so the identifier exists before any other field is
		// set.
		this();
		setUnordered(unordered);
		setLabel(label);
		setSubprotocol(subprotocol);
	}
	
	/** 
	 * Initializes a reliable data channel.
	 * @param unordered Whether the channel supports unordered delivery.
	 * @param label The channel label.
     */
	public ReliableDataChannel(boolean unordered, String label) {
		// An empty subprotocol is used when none is given, so getSubprotocol does not return null
		// for channels built this way.
		this(unordered, label, "");
	}
	
	/** 
	 * Serializes a reliable data channel to JSON.
	 * @return A JSON representation of the channel.
     */
	public static String toJson(ReliableDataChannel channel) {
		return Serializer.serializeReliableDataChannel(channel);
	}
	
	/** 
	 * Serializes a reliable data channel to JSON.
	 * @return A JSON representation of the channel.
     */
	public String toJson() {
		return toJson(this);
	}
	
	/** 
	 * Serializes an array of reliable data channels to JSON.
	 * @param channels One or more channels to serialize.
	 * @return A JSON representation of the channels.
     */
	public static String toJsonMultiple(ReliableDataChannel[] channels) {
		return Serializer.serializeReliableDataChannelArray(channels);
	}
}
