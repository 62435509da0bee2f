package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;
import fm.icelink.EncryptionRole;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/** 
* Provides an interface for a data channel stream to send frames to a remote peer.
*/
public class ReliableDataStream extends BaseWebRTCStream {

	private ReliableDataChannel[] _channels;
	/** 
	* Gets the reliable data channel definitions for this stream.
	*/
	public ReliableDataChannel[] getChannels() {
    	return _channels;
	}
	private void setChannels(ReliableDataChannel[] value) {
    	_channels = value;
	}

	private void onStreamLinkDown(StreamLinkDownArgs e) throws Exception {
		try {
			ReliableDataManager reliableDataManager = LinkExtensions.getReliableDataManager(e.getLink());

			if (reliableDataManager != null) {
				reliableDataManager.stop();
			}

			// The manager is detached even if stop was skipped because none was set.
			LinkExtensions.unsetReliableDataManager(e.getLink());
		}
		catch (Exception ex) {
			Log.error("Could not process the reliable data channel onStreamLinkDown event.", ex);
		}
	}

	private void onStreamLinkUp(StreamLinkUpArgs e) throws Exception {
		try {
			// Any role other than Active counts as the DTLS server, including a null role.
			boolean isDTLSServer = true;
			EncryptionRole role = e.getNegotiatedStream().getEncryptionRole();
			if (role == null ? (role == EncryptionRole.Active) : role.equals(EncryptionRole.Active)) {
				isDTLSServer = false;
			}

			ReliableDataManager reliableDataManager = new ReliableDataManager(isDTLSServer, e.getStream(), e.getStreamIndex(), e.getLink(), getChannels());
			// The manager is attached to the link before start, so lookups during start already
			// find it.
			LinkExtensions.setReliableDataManager(e.getLink(), reliableDataManager);
			reliableDataManager.start();
		}
		catch (Exception ex) {
			Log.error("IceLink WebRTC: Could not process reliable data channel link up event.", ex);
		}
	}
	
	/** 
	 * Initializes a new instance of the ReliableDataStream class.
	 * @param channel The channel that the stream supports.
	*/
	public ReliableDataStream(ReliableDataChannel channel) throws Exception {
		this(new ReliableDataChannel[] { channel });
	}
	
	/** 
	 * Initializes a new instance of the ReliableDataStream class.
	 * @param channels The channels that the stream supports.
	*/
	public ReliableDataStream(ReliableDataChannel[] channels) throws Exception {
		super(StreamType.Application, StreamProtocol.Sctp, new StreamFormat[0], true);

		setChannels(channels);
		// These settings advertise the webrtc-datachannel SCTP profile on port 5000. The channel
		// count allows 65535 streams, and the message size is 2147483648 bytes, one more than
		// Integer.MAX_VALUE, which is why it is a long.
		super.setSctpChannelCount(65535);
		super.setSctpMaxMessageSize(2147483648L);
		super.setSctpPort(5000);
		super.setSctpProtocol("webrtc-datachannel");
		
		final ReliableDataStream owner = this;

		super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() {
			
			@Override
			public void invoke (StreamLinkUpArgs e) {
				// Exceptions are swallowed here because the handlers already log their own
				// failures.
				try {
					owner.onStreamLinkUp(e);
				}
				catch (Exception ex) { }
			}
		});
		
		final ReliableDataStream streamOwner = this;

		super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() {
			
			@Override
			public void invoke(StreamLinkDownArgs e) {
				try {
					streamOwner.onStreamLinkDown(e);
				}
				catch (Exception ex) { }
			}
		});
	}
}
