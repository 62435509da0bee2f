/*
 * Describes one data channel: a label, a random synchronization source (SSRC) and canonical name
 * created at construction, and a receive delegate. DataChannelStream writes the SSRC, cname and
 * label into SDP and calls raiseOnReceive when a frame arrives for this channel. If the receive
 * handler throws, the exception goes to the unhandled-exception delegates, and if none marks it
 * handled it is rethrown asynchronously. JSON conversion is handed to Serializer.
 */
package fm.icelink.webrtc;

import fm.AsyncException;
import fm.Delegate;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.ParseAssistant;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.UnhandledExceptionArgs;

public class DataChannelInfo
{
	/**
	 * Combines the handler into the multicast delegate and returns it, so the same instance can
	 * later be passed to removeOnUnhandledException.
	 */
	public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
		_onUnhandledException = Delegate.combine(_onUnhandledException, value);
		return value;
	}

	public DataChannelInfo(String label) throws Exception {
		this();
		setLabel(label);
	}

	/**
	 * Builds the SSRC from four random bytes, the first limited by next(128). With non-negative
	 * bytes the sum stays within Integer.MAX_VALUE, since 127*16777216+255*65536+255*256+255 =
	 * 2147483647, so the result is non-negative. For example, bytes 1,2,3,4 give 16909060. The
	 * value is turned into a string and parsed back as a long.
	 */
	DataChannelInfo() throws Exception {
		int b1 = LockedRandomizer.next(128);
		int b2 = LockedRandomizer.next(256);
		int b3 = LockedRandomizer.next(256);
		int b4 = LockedRandomizer.next(256);
		setSynchronizationSource(ParseAssistant.parseLongValue(IntegerExtensions.toString(Integer.valueOf(b1 * 16777216 + b2 * 65536 + b3 * 256 + b4))));
		setCname(LockedRandomizer.randomString(16));
	}

	/**
	 * Deserialize a data channel description from JSON.
	 * @param dataChannelInfoJson Data channel description JSON.
	 */
	public static DataChannelInfo fromJson(String dataChannelInfoJson) throws Exception {
		return Serializer.deserializeDataChannelInfo(dataChannelInfoJson);
	}

	/**
	 * Deserialize an array of data channel descriptions from JSON.
	 * @param dataChannelInfosJson Data channel description array JSON.
	 */
	public static DataChannelInfo[] fromJsonMultiple(String dataChannelInfosJson) throws Exception {
		return Serializer.deserializeDataChannelInfoArray(dataChannelInfosJson);
	}
	/**
	 * The channel's canonical name.
	 */
	public String getCname() {
		return _cname;
	}
	private String _cname;

	/**
	 * The channel's label.
	 */
	public String getLabel() {
		return _label;
	}
	private String _label;

	/**
	 * A delegate to handle data channel receive events.
	 */
	public SingleAction<DataChannelReceiveArgs> getOnReceive() {
		return _onReceive;
	}
	private SingleAction<DataChannelReceiveArgs> _onReceive;

	/**
	 * The channel's synchronization source.
	 */
	public long getSynchronizationSource() {
		return _synchronizationSource;
	}
	private long _synchronizationSource;

	/**
	 * Does nothing when no receive handler is set. Otherwise it builds the args from the link, its
	 * conference and dynamic properties, this channel and the data, then invokes the handler. A
	 * thrown exception reaches AsyncException.asyncThrow only if no unhandled-exception delegate
	 * sets Handled.
	 */
	void raiseOnReceive(Link link, String data) throws Exception {
		SingleAction<DataChannelReceiveArgs> onReceive = getOnReceive();
		if (onReceive != null) {
			try {
				DataChannelReceiveArgs onReceiveArgs = new DataChannelReceiveArgs();
				onReceiveArgs.setLink(link);
				onReceiveArgs.setConference(link.getConference());
				onReceiveArgs.setChannelInfo(this);
				onReceiveArgs.setData(data);
				onReceiveArgs.setDynamicProperties(link.getDynamicProperties());
				onReceive.invoke(onReceiveArgs);
			} catch (Exception ex) {
				if (!raiseUnhandledException(ex)) {
					AsyncException.asyncThrow(ex, "DataChannelInfo -> OnReceive");
				}
			}
		}
	}
	/**
	 * Returns false when no delegates are registered. Otherwise it returns the Handled flag the
	 * delegates left on the args. If a delegate itself throws, that exception is passed to
	 * asyncThrow and the flag is still read afterwards.
	 */
	private boolean raiseUnhandledException(Exception ex) throws Exception {
		SingleAction<UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
		if (onUnhandledException != null) {
			UnhandledExceptionArgs args = new UnhandledExceptionArgs();
			args.setException(ex);
			try {
				onUnhandledException.invoke(args);
			} catch (Exception ex2) {
				AsyncException.asyncThrow(ex2, "DataChannelInfo -> OnUnhandledException");
			}
			return args.getHandled();
		}
		return false;
	}
	public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
		_onUnhandledException = Delegate.remove(_onUnhandledException, value);
	}
	private SingleAction<UnhandledExceptionArgs> _onUnhandledException;

	public void setCname(String value) {
		_cname = value;
	}

	public void setLabel(String value) {
		_label = value;
	}

	public void setOnReceive(SingleAction<DataChannelReceiveArgs> value) {
		_onReceive = value;
	}

	public void setSynchronizationSource(long value) {
		_synchronizationSource = value;
	}

	/**
	 * Serialize the data channel description to JSON.
	 */
	public String toJson() {
		return toJson(this);
	}

	/**
	 * Serialize a data channel description to JSON.
	 */
	public static String toJson(DataChannelInfo dataChannelInfo) {
		return Serializer.serializeDataChannelInfo(dataChannelInfo);
	}

	/**
	 * Serialize an array of data channel descriptions to JSON.
	 */
	public static String toJsonMultiple(DataChannelInfo[] dataChannelInfos) {
		return Serializer.serializeDataChannelInfoArray(dataChannelInfos);
	}

}
