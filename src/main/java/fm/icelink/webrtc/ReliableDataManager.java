/*
 * Tracks the reliable data channels of one stream on one link and runs the DCEP open handshake
 * over SCTP. start subscribes to the link's SCTP receive events, and on the DTLS server side it
 * sends an open request for every channel; the peer answers with an ack. Incoming messages for
 * this stream index are routed by SCTP channel index and handled according to channel state: open
 * channels deliver data to the ReliableDataChannel handlers, closed channels accept open requests,
 * and requested channels accept acks. sendData queues messages for channels that are not yet open
 * or requested. stop removes the subscription.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Encoding;
import fm.HashMapExtensions;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveSCTPArgs;
import fm.icelink.SCTPMessage;
import fm.icelink.SendSCTPArgs;
import fm.icelink.Stream;

import java.util.ArrayList;
import java.util.HashMap;

class ReliableDataManager {
	/**
	 * Keyed by ReliableDataChannel identifier; sendData looks channels up here.
	 */
	private HashMap<String, InternalReliableDataChannel> _channelsByGuidMap = new HashMap<String, InternalReliableDataChannel>();
	private int _streamIndex;
	/**
	 * Holds the same channel objects, keyed by SCTP channel index as a decimal string; the receive
	 * path looks channels up here.
	 */
	private HashMap<String, InternalReliableDataChannel> _channelBySCTPIDMap;
	private boolean _isDTLSServer;
	private Stream _stream;
	private Link _link;
	/**
	 * Kept so that stop removes exactly the handler that start added.
	 */
	private SingleAction<LinkReceiveSCTPArgs> _onLinkReceiveSCTP;

	private void onLinkReceiveSCTP(LinkReceiveSCTPArgs e) throws Exception {
		try {

			// The link carries SCTP traffic for every stream, so events for other stream indexes
			// are ignored; failures are logged, not rethrown.
			if (e.getStreamIndex() == _streamIndex) {
				receiveMessage(e);
			}
		}
		catch (Exception ex) {
			Log.error("Could not capture remote reliable data frame.", ex);
		}
	}

	public void openChannel(final InternalReliableDataChannel channel) throws Exception {
		Log.debugFormat("IceLink WebRTC: requesting to open channel {0}", new String[] { IntegerExtensions.toString(Integer.valueOf(channel.getSCTPChannelIndex())) });
		// The state becomes Requested before the request is sent, so an ack that arrives is
		// accepted and sendData sends immediately instead of queuing.
		channel.setState(ReliableChannelState.Requested);
		byte messageType = ReliableChannelType.getDataChannelReliable();
		if (channel.getChannelInfo().getUnordered()) {
			messageType = ReliableChannelType.getDataChannelReliableUnordered();
		}
		sendSCTP(new WebRTCDCEPDataChannelOpen(messageType, channel.getChannelInfo().getLabel(), channel.getChannelInfo().getSubprotocol()).getBytes(), channel.getSCTPChannelIndex(), false, 50);
	}

	public void processChannelOpenAck(final WebRTCDCEPDataChannelAck ack, int incomingChannelID) throws Exception {
		// Precondition: the index must be registered, otherwise channel is null.
		InternalReliableDataChannel channel = HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(incomingChannelID)));
		ReliableChannelState state = channel.getState();
		// An ack is valid only while Requested; otherwise this throws and the state is left
		// unchanged.
		if (state == null ? (state != ReliableChannelState.Requested) : !state.equals(ReliableChannelState.Requested)) {
			throw new Exception(StringExtensions.format("Received channel open acknowledgement on channel {0}, but this channel is not in the channel requested state.", IntegerExtensions.toString(Integer.valueOf(incomingChannelID))));
		}
		channel.setState(ReliableChannelState.Open);
	}

	public void receiveMessage(LinkReceiveSCTPArgs args) throws Exception {
		try {
			// Traffic on an index with no registered channel is logged and dropped.
			if (!_channelBySCTPIDMap.containsKey(IntegerExtensions.toString(Integer.valueOf(args.getChannelIndex())))) {
				Log.debugFormat("IceLink WebRTC: attempt to communicate on an unassigned channel {0}", new String[] { IntegerExtensions.toString(Integer.valueOf(args.getChannelIndex())) });
			}
			else {
				InternalReliableDataChannel channel = HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(args.getChannelIndex())));

				if (channel != null) {
					ReliableChannelState state = channel.getState();
					// On an open channel the payload type selects the value: 56 gives an empty
					// string, 51 a UTF-8 string, 57 an empty byte array and 53 the raw bytes; e.g.
					// type 51 carrying the bytes of "hi" calls raiseOnReceiveString with "hi".
					if (state == null ? (state == ReliableChannelState.Open) : state.equals(ReliableChannelState.Open)) {
						String dataString = null;
						byte[] dataBytes = null;

						if (args.getMessage().getPayloadType() == 56) {
							dataString = "";
						}
						else if (args.getMessage().getPayloadType() == 51) {
							dataString = Encoding.getUTF8().getString(args.getMessage().getPayload(), 0, ArrayExtensions.getLength(args.getMessage().getPayload()));
						}
						else if (args.getMessage().getPayloadType() == 57) {
							dataBytes = new byte[0];
						}
						else if (args.getMessage().getPayloadType() == 53) {
							dataBytes = args.getMessage().getPayload();
						}
						else if (args.getMessage().getPayloadType() == 50) {
							throw new Exception("IceLinkWebRTC: received a webrtc dcep message on an open channel. This scenario is not supported.");
						}
						else {
							throw new Exception("IceLinkWebRTC: received a webrtc message of an unknown type.");
						}

						// Exactly one of the two values is set here, and an empty string is
						// non-null, so type 56 reaches the string handler.
						if (dataString != null) {
							channel.getChannelInfo().raiseOnReceiveString(_link, dataString);
						}
						else {
							channel.getChannelInfo().raiseOnReceiveBytes(_link, dataBytes);
						}
					}
					else {
						state = channel.getState();
						// On a Closed channel only type 50 control messages are handled; any other
						// message is dropped without a log.
						if (state == null ? (state == ReliableChannelState.Closed) : state.equals(ReliableChannelState.Closed)) {
							if (args.getMessage().getPayloadType() == 50) {
								WebRTCDCEPDataChannelOpen openRequest = null;
								WebRTCDCEPMessage message = WebRTCDCEPMessage.parseBytes(args.getMessage().getPayload(), 0);
								// DCEP message type 3 is an open request; anything else throws,
								// and the outer catch logs it.
								if (message != null && message.getMessageType() == 3) {
									openRequest = (WebRTCDCEPDataChannelOpen)message;
								}
								else {
									throw new Exception("IceLink WebRTC: received an invalid webrtc message");
								}

								try {
									Log.debugFormat("IceLink WebRTC: received request to open a reliable channel {0}. Responding.", new String[] { IntegerExtensions.toString(Integer.valueOf(args.getChannelIndex())) });
									respondToOpenChannelRequest(openRequest, args.getChannelIndex());
								}
								catch (Exception ex) {
									Log.error(StringExtensions.format("IceLink WebRTC: could not process incoming channel open request: {0}", ex.getMessage()));
								}
							}
						}
						else {
							state = channel.getState();
							if (state == null ? (state == ReliableChannelState.Requested) : state.equals(ReliableChannelState.Requested)) {
								if (args.getMessage().getPayloadType() == 50) {
									WebRTCDCEPDataChannelAck ack = null;
									WebRTCDCEPMessage message = WebRTCDCEPMessage.parseBytes(args.getMessage().getPayload(), 0);
									// DCEP message type 2 is an ack; anything else throws, and the
									// outer catch logs it.
									if (message != null && message.getMessageType() == 2) {
										ack = (WebRTCDCEPDataChannelAck)message;
									}
									else {
										throw new Exception("IceLinkWebRTC: received an invalid webrtc message");
									}

									try {
										Log.debugFormat("IceLink WebRTC: remote party acknowledged opening reliable channel {0} for communication.", new String[] { IntegerExtensions.toString(Integer.valueOf(args.getChannelIndex())) });
										processChannelOpenAck(ack, args.getChannelIndex());
									}
									catch (Exception ex) {
										Log.error(StringExtensions.format("IceLink WebRTC: could not process incoming channel open request: {0}", ex.getMessage()));
									}
								}
							}
						}
					}
				}
				else {
					throw new Exception(StringExtensions.format("IceLink WebRTC: Channel ID {0} could not be retrieved.", Integer.valueOf(args.getChannelIndex())));
				}
			}
		}
		catch (Exception ex) {
			// Every failure on the receive path ends here as a log entry, so the caller never sees
			// an exception.
			Log.error("Could not process the reliable channel onFrame event.", ex);
		}
	}

	public ReliableDataManager(boolean isDTLSServer, Stream stream, int streamIndex, Link link, ReliableDataChannel[] channelInfos) {

		_channelBySCTPIDMap = new HashMap<String, InternalReliableDataChannel>();

		_streamIndex = streamIndex;
		_stream = stream;
		_link = link;
		_isDTLSServer = isDTLSServer;

		for (int i = 0; i < ArrayExtensions.getLength(channelInfos); i++) {
			ReliableDataChannel channel = channelInfos[i];

			// Each channel gets the odd SCTP index i*2+1 and starts Closed, e.g. the third channel
			// (i=2) gets index 5. A later channel with the same identifier replaces the earlier
			// one in the identifier map.
			InternalReliableDataChannel internalRDC = new InternalReliableDataChannel(i * 2 + 1, ReliableChannelState.Closed, channel);

			HashMapExtensions.getItem(_channelsByGuidMap).put(channel.getIdentifier(), internalRDC);
			HashMapExtensions.getItem(_channelBySCTPIDMap).put(IntegerExtensions.toString(Integer.valueOf(internalRDC.getSCTPChannelIndex())), internalRDC);
		}
	}

	public void respondToOpenChannelRequest(WebRTCDCEPDataChannelOpen channelOpenRequest, final int incomingChannelID) throws Exception {
		// Precondition: the index is registered and the channel is Closed; otherwise this throws
		// before any state change or send.
		ReliableChannelState state = HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(incomingChannelID))).getState();
		if (state == null ? (state != ReliableChannelState.Closed) : !state.equals(ReliableChannelState.Closed)) {
			throw new Exception(StringExtensions.format("Received channel open request on channel {0}, which is not in closed state. Check channel ownership convention.", IntegerExtensions.toString(Integer.valueOf(incomingChannelID))));
		}
		Log.debugFormat("IceLink WebRTC: opening channel {0} on request", new String[] { IntegerExtensions.toString(Integer.valueOf(incomingChannelID)) });

		// The state is set to Open before the ack and the buffer flush, so sendData calls made
		// from here on send directly instead of adding to the buffer being drained.
		HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(incomingChannelID))).setState(ReliableChannelState.Open);

		sendSCTP(new WebRTCDCEPDataChannelAck().getBytes(), incomingChannelID, false, 50);

		for (final ReliableMessage pair : HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(incomingChannelID))).getOutgoingBuffer()) {

			// Queued messages go out in queue order, with their own payload types and the
			// channel's unordered setting.
			sendSCTP(pair.getPayload(), incomingChannelID, HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(incomingChannelID))).getChannelInfo().getUnordered(), pair.getPPI());
		}

		// The buffer is replaced once flushed, so no queued message is sent twice.
		HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(incomingChannelID))).setOutgoingBuffer(new ArrayList<ReliableMessage>());
	}

	public void sendData(ReliableDataChannel channel, byte[] payload, long ppi) throws Exception {
		boolean unordered = channel.getUnordered();

		// Types 57 and 56 stand for empty binary and empty string data, so they carry a one-byte
		// placeholder that passes the length check below; receiveMessage ignores the payload for
		// these types.
		if (ppi == 57 || ppi == 56) {
			payload = new byte[1];
		}

		// Other types need a non-empty payload, e.g. an empty array sent with type 53 throws here.
		if (payload == null || ArrayExtensions.getLength(payload) == 0) {
			throw new Exception("Reliable Data Manager: empty string or binary data must be declared with appropreate ppi.");
		}

		ReliableChannelState state = HashMapExtensions.getItem(_channelsByGuidMap).get(channel.getIdentifier()).getState();
		ReliableChannelState state2 = HashMapExtensions.getItem(_channelsByGuidMap).get(channel.getIdentifier()).getState();
		// A message for a channel that is neither Open nor Requested is queued until
		// respondToOpenChannelRequest flushes it.
		if ((state == null ? (state != ReliableChannelState.Open) : !state.equals(ReliableChannelState.Open)) && (state2 == null ? (state2 != ReliableChannelState.Requested) : !state2.equals(ReliableChannelState.Requested))) {
			HashMapExtensions.getItem(_channelsByGuidMap).get(channel.getIdentifier()).getOutgoingBuffer().add(new ReliableMessage(ppi, payload));
		}
		else {
			state = HashMapExtensions.getItem(_channelsByGuidMap).get(channel.getIdentifier()).getState();
			// While the open request is still unacknowledged, data is sent ordered so that it
			// cannot overtake the DCEP open message.
			if (state == null ? (state == ReliableChannelState.Requested) : state.equals(ReliableChannelState.Requested)) {
				unordered = false;
			}
			// The identifier must be registered; an unknown channel fails at this lookup.
			sendSCTP(payload, HashMapExtensions.getItem(_channelsByGuidMap).get(channel.getIdentifier()).getSCTPChannelIndex(), unordered, ppi);
		}
	}

	void sendSCTP(byte[] payload, int channelID, boolean unordered, long ppi) throws Exception {
		try {
			// Send failures are logged and swallowed, so callers of sendSCTP cannot tell whether a
			// message went out.
			SCTPMessage message = new SCTPMessage(payload);
			message.setPayloadType(ppi);
			message.setUnordered(unordered);

			_link.sendSCTP(new SendSCTPArgs(_stream, channelID, message));
		}
		catch (Exception ex) {
			Log.error("IceLink WebRTC: Could not send data.", ex);
		}
	}

	public void start() throws Exception {
		final ReliableDataManager manager = this;
		
		_link.removeOnReceiveSCTP(new SingleAction<LinkReceiveSCTPArgs>() {
				
			@Override
			public void invoke(LinkReceiveSCTPArgs e) {
				try {
					manager.onLinkReceiveSCTP(e);
				}
				catch (Exception ex) { }
			}
		});
		
		// The added handler is stored for stop, and any exception it raises is discarded.
		_link.addOnReceiveSCTP(_onLinkReceiveSCTP = new SingleAction<LinkReceiveSCTPArgs>() {

			@Override
			public void invoke(LinkReceiveSCTPArgs e) {
				try {
					manager.onLinkReceiveSCTP(e);
				}
				catch (Exception ex) { }
			}
		});

		// Only the DTLS server side starts the handshake; the other side waits in receiveMessage
		// for open requests on its Closed channels.
		if (_isDTLSServer) {
			for (InternalReliableDataChannel channel : HashMapExtensions.getValues(_channelBySCTPIDMap)) {

				openChannel(channel);
			}
		}
	}

	public void stop() throws Exception {
		// Does nothing if start was never called.
		if (_onLinkReceiveSCTP != null) {
			_link.removeOnReceiveSCTP(_onLinkReceiveSCTP);
		}
	}
}
