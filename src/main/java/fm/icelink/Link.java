/*
 * Connects a link to a remote peer by driving an ICE agent through its life: resolve servers,
 * create or accept an offer or answer, exchange candidates, move media, close. Initialization
 * parses and resolves every configured server address in parallel and fills a shared array, then
 * runs the caller's callback once the last lookup returns. The first create or accept call builds
 * the agent from the link's settings, streams and resolved servers, so initialization should come
 * first. Caller callbacks ride on the agent's args as dynamic values and are read back by the
 * private result handlers. Agent events are turned into link-level events, and the candidate
 * getters read each component's active pair.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.Dns;
import fm.DoubleAction;
import fm.EmptyAction;
import fm.Global;
import fm.Holder;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;

/**
 * Represents a logical link to a remote peer.
 */
public class Link extends BaseLink {
	// <hide>

	private ICEAgent _agent = null;
	/**
	 * Holds one resolved address for each configured server, at the same position as that server.
	 * This keeps the configured order no matter which DNS callback returns first.
	 */
	private TransportAddress[] _resolvedServerAddresses;
	/**
	 * Counts DNS lookups still outstanding. It is set to the server count before any lookup starts
	 * and lowered only under the lock below.
	 */
	private int _resolvesRemaining = 0;
	private Object _resolvesRemainingLock = new Object();

	/**
	 * Key under which each ICE media stream carries its link Stream, so that receive handlers can
	 * map agent streams back to link streams.
	 */
	private static String _streamKey = "fm.icelink.stream"; 

	// </hide>

	/**
	 * Initializes the link.
	 * @param complete An optional anonymous delegate to execute when the link is initialized. 
	 */
	@Override
	void initializeInternal(final SingleAction<Link> complete) {
		// This is only a log line; nothing in this class enforces a time limit.
		Log.info("Link initializing with LAN/WAN support. WAN links are terminated after 30 seconds in the Community Edition.");

		String[] serverAddresses = this.getServerAddresses();
		if (serverAddresses != null && ArrayExtensions.getLength(serverAddresses) != 0) {
			// Set the counter before starting any lookup, because a callback could run before the
			// loop ends and would otherwise count down from the wrong total.
			_resolvesRemaining = ArrayExtensions.getLength(serverAddresses);
			_resolvedServerAddresses = new TransportAddress[_resolvesRemaining];

			// iterate over server addresses
			for (int i = 0; i < ArrayExtensions.getLength(serverAddresses); i++) {
				// parse host name and port
				String host = null;
				int port = 0;
				String address = serverAddresses[i];
				// The holders act as out parameters: parseAddress writes the host and port into
				// them and the locals are read back just after.
				Holder<String> hostHolder = new Holder<String>(host);
				IntegerHolder portHolder = new IntegerHolder(port);
				boolean parsed = BaseConference.parseAddress(address, hostHolder, portHolder);
				host = hostHolder.getValue();
				port = portHolder.getValue();

				// A bad address still gets a lookup, with a null host and port 0, so the count of
				// pending lookups still reaches zero and complete still runs.
				if (!parsed) {
					// parse failed
					host = null;
					port = 0;
					Log.errorFormat("Could not parse server address '{0}'.", new String[] { address });
				}

				// create state
				LinkInitializeState state = new LinkInitializeState();
				state.setComplete(complete);
				state.setHost(host);
				state.setPort(port);
				state.setIndex(i);
				final Link resolveLink = this;
				
				// start DNS resolution on this host name.
				Dns.resolve(host, new DoubleAction<String[], Object>() { public void invoke(String[] serverIPAddresses, Object stateObj) {
					try {
						resolveLink.dnsResolveCallback(serverIPAddresses, stateObj);
					} catch (Exception ex) {
					}
				}}, state);
			}
		}
		else {
			// no servers to resolve
			_resolvesRemaining = 0;
			// With no servers the resolved array is empty rather than null, so the agent can still
			// be built from it, and complete runs at once on the calling thread.
			_resolvedServerAddresses = new TransportAddress[_resolvesRemaining];

			// execute callback
			if (complete != null) {
				complete.invoke(this);
			}
		}
	}

	// <hide>

	private void dnsResolveCallback(String[] serverIPAddresses, Object stateObj) {
		// handle resolve callback
		LinkInitializeState state = (LinkInitializeState)stateObj;
		// An empty or missing lookup result falls back to a single address. That is the host
		// itself when it is already an IP literal; otherwise it is the loopback default and an
		// error is logged.
		if (serverIPAddresses == null || ArrayExtensions.getLength(serverIPAddresses) == 0) {
			String host = "127.0.0.1";
			if (TransportAddress.isIPAddress(state.getHost())) {
				host = state.getHost();
			}
			else {
				Log.errorFormat("Server address '{0}' could not be resolved. Defaulting to '{1}'.", new String[] { state.getHost(), host });
			}
			serverIPAddresses = new String[] { host };
		}
		// Only the first resolved IP is used, paired with the port parsed for this server.
		TransportAddress address = new TransportAddress(serverIPAddresses[0], state.getPort());
		String stateHost = state.getHost();
		// Logs only when the host text differs from the resolved address text, so an IP literal
		// that resolves to itself is not logged again.
		if (stateHost == null ? stateHost != address.toString() : !stateHost.equals(address.toString())) {
			Log.infoFormat("Server address '{0}' resolved to {1}.", new String[] { state.getHost(), address.toString() });
		}
		
		// The slot write and the decrement share one lock, so the slot a thread writes is filled
		// before any thread can see the counter at zero. The early return leaves the completion
		// call to the last lookup only.
		synchronized (_resolvesRemainingLock) {
			_resolvedServerAddresses[state.getIndex()] = address;
			_resolvesRemaining--;
			if (_resolvesRemaining > 0) {
				return;
			}
		}

		// all addresses are resolved
		if (state.getComplete() != null) {
			state.getComplete().invoke(this);
		}
	}

	// </hide>

	/**
	 * Closes the link internally.
	 * @param closeArgs Close operation arguments.
	 * @param complete An anonymous delegate to execute when the link is closed internally. 
	 */
	@Override
	void closeInternal(CloseArgs closeArgs, SingleAction<Exception> complete) throws Exception {
		// With no agent there is nothing to disconnect, and complete receives null, meaning no
		// error.
		if (_agent == null) {
			complete.invoke(null);
		}
		else {
			ICEDisconnectArgs newArgs = new ICEDisconnectArgs(closeArgs.getReason());

			final Link completeLink = this;
			newArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() { public void invoke(ICEDisconnectCompleteArgs e) {
				try {
					completeLink.onDisconnectComplete(e);
				} catch (Exception ex) {
				}
			}});

			ICEDisconnectArgs disconnectArgs = newArgs;
			// The caller's callback is stored on the disconnect args under "complete", and
			// onDisconnectComplete reads it back by that key.
			disconnectArgs.setDynamicValue("complete", complete);
			_agent.disconnect(disconnectArgs);
		}
	}

	/**
	 * Creates a link offer or answer internally. Perform the outlined operation then invoke an anonymous delegate to return control to the calling method.
	 * @param createArgs Create operation arguments.
	 * @param controlling Indicates whether or not the link is controlling.
	 * @param success Returns control to the calling method upon success.
	 * @param failure Returns control to the calling method upon failure.
	 */
	@Override
	void createInternal(CreateArgs createArgs, boolean controlling, final SingleAction<OfferAnswer> success, final SingleAction<Exception> failure) throws Exception {
		if (_agent == null) {
			// The agent's role is fixed when it is created: controlling for whoever creates first.
			// A later call on an existing agent keeps its original role.
			_agent = this.createAgent(controlling ? ICEAgentRole.Controlling : ICEAgentRole.Controlled);
			this.attachEvents();
		}

		ICECreateArgs newArgs = new ICECreateArgs();

		final Link failureLink = this;
		newArgs.setOnFailure(new SingleAction<ICECreateFailureArgs>() { public void invoke(ICECreateFailureArgs e) {
			try {
				failureLink.onCreateInternalFailure(e);
			} catch (Exception ex) {
			}
		}});

		final Link successLink = this;
		newArgs.setOnSuccess(new SingleAction<ICECreateSuccessArgs>() { public void invoke(ICECreateSuccessArgs e) {
			try {
				successLink.onCreateInternalSuccess(e);
			} catch (Exception ex) {
			}
		}});

		ICECreateArgs agentCreateArgs = newArgs;
		// Both caller callbacks travel on the args under the keys "success" and "failure". The
		// private handlers read them back from the result args by the same keys, and exactly one
		// of the two is invoked.
		agentCreateArgs.setDynamicValue("success", success);
		agentCreateArgs.setDynamicValue("failure", failure);

		_agent.create(agentCreateArgs);
	}

	/**
	 * Accepts a link offer or answer internally. Perform the outlined operation then invoke an anonymous delegate to return control to the calling method.
	 * @param acceptArgs Accept operation arguments.
	 * @param success Returns control to the calling method upon success.
	 * @param failure Returns control to the calling method upon failure.
	  */
	@Override
	void acceptInternal(AcceptArgs acceptArgs, final EmptyAction success, final SingleAction<Exception> failure) throws Exception {
		if (_agent == null) {
			// An accept that comes before any create means this side is answering, so the new
			// agent is always controlled here.
			_agent = this.createAgent(ICEAgentRole.Controlled);
			this.attachEvents();
		}
		
		ICEAcceptArgs newArgs = new ICEAcceptArgs(acceptArgs.getOfferAnswer());

		final Link failureLink = this;
		newArgs.setOnFailure(new SingleAction<ICEAcceptFailureArgs>() { public void invoke(ICEAcceptFailureArgs e) {
			try {
				failureLink.onAcceptInternalFailure(e);
			} catch (Exception ex) {
			}
		}});

		final Link successLink = this;
		newArgs.setOnSuccess(new SingleAction<ICEAcceptSuccessArgs>() { public void invoke(ICEAcceptSuccessArgs e) {
			try {
				successLink.onAcceptInternalSuccess(e);
			} catch (Exception ex) {
			}
		}});

		ICEAcceptArgs agentAcceptArgs = newArgs;
		agentAcceptArgs.setDynamicValue("success", success);
		agentAcceptArgs.setDynamicValue("failure", failure);
		
		_agent.accept(agentAcceptArgs);
	}

	/**
	 * Adds a remote candidate to the link.
	 * @param candidate The remote candidate to add to the link.
	 */
	@Override
	void addRemoteCandidateInternal(Candidate candidate) throws Exception {
		// Assumes create or accept has already run, since only those build the agent.
		_agent.addRemoteCandidate(candidate);
	}

	/**
	 * Sends outbound RTP internally on the pre-determined primary connection.
	 * @param packet The RTP packet to transmit.
	 * @param payloadType The payload type of the packet.
	 * @param mediaIndex The zero-based index of the primary media stream.
	 * @returns The agent's send result, or -1 if no agent exists.
	 */
	@Override
	int sendRTPInternal(RTPPacket packet, int payloadType, int mediaIndex) throws Exception {
		if (_agent == null) {
			return -1;
		}
		// The cast keeps only the low 8 bits of the payload type.
		return _agent.sendRTP(packet, (byte)payloadType, mediaIndex);
	}

	/**
	 * Sends outbound RTCP internally on the pre-determined primary connection.
	 * @param packets An array of RTCP packets to transmit.
	 * @param mediaIndex The zero-based index of the primary media stream.
	 * @returns The agent's send result, or -1 if no agent exists.
	 */
	@Override
	int sendRTCPInternal(RTCPPacket[] packets, int mediaIndex) throws Exception {
		if (_agent == null) {
			return -1;
		}
		return _agent.sendRTCP(packets, mediaIndex);
	}

	/**
	 * Sends outbound SCTP internally.
	 * @param sendArgs The SCTP send arguments.
	 * @param mediaIndex The zero-based index of the media stream.
	 */
	@Override
	void sendSCTPInternal(SendSCTPArgs sendArgs, int mediaIndex) throws Exception {
		// Like adding a remote candidate, this needs an agent already built by create or accept.
		_agent.sendSCTP(sendArgs, mediaIndex);
	}

	// <hide>

	private void attachEvents() throws Exception {
		final Link removeInitLink = this;
		_agent.removeOnInit(new SingleAction<ICEAgentInitArgs>() { public void invoke(ICEAgentInitArgs e) {
			try {
				removeInitLink.onAgentInit(e);
			} catch (Exception ex) {
			}
		}});
		final Link removeUpLink = this;
		_agent.removeOnUp(new SingleAction<ICEAgentUpArgs>() { public void invoke(ICEAgentUpArgs e) {
			try {
				removeUpLink.onAgentUp(e);
			} catch (Exception ex) {
			}
		}});
		final Link removeCandidateLink = this;
		_agent.removeOnCandidate(new SingleAction<ICEAgentCandidateArgs>() { public void invoke(ICEAgentCandidateArgs e) {
			try {
				removeCandidateLink.onAgentCandidate(e);
			} catch (Exception ex) {
			}
		}});
		final Link removeLocalAddressesLink = this;
		_agent.removeOnLocalAddresses(new SingleAction<ICEAgentLocalAddressesArgs>() { public void invoke(ICEAgentLocalAddressesArgs e) {
			try {
				removeLocalAddressesLink.onAgentLocalAddresses(e);
			} catch (Exception ex) {
			}
		}});
		final Link removeRtpLink = this;
		_agent.removeOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() { public void invoke(ICEAgentReceiveRTPArgs e) {
			try {
				removeRtpLink.onAgentReceiveRTP(e);
			} catch (Exception ex) {
			}
		}});
		final Link removeRtcpLink = this;
		_agent.removeOnReceiveRTCP(new SingleAction<ICEAgentReceiveRTCPArgs>() { public void invoke(ICEAgentReceiveRTCPArgs e) {
			try {
				removeRtcpLink.onAgentReceiveRTCP(e);
			} catch (Exception ex) {
			}
		}});
		final Link removeSctpLink = this;
		_agent.removeOnReceiveSCTP(new SingleAction<ICEAgentReceiveSCTPArgs>() { public void invoke(ICEAgentReceiveSCTPArgs e) {
			try {
				removeSctpLink.onAgentReceiveSCTP(e);
			} catch (Exception ex) {
			}
		}});
		final Link removeDownLink = this;
		_agent.removeOnDown(new SingleAction<ICEAgentDownArgs>() { public void invoke(ICEAgentDownArgs e) {
			try {
				removeDownLink.onAgentDown(e);
			} catch (Exception ex) {
			}
		}});

		final Link addInitLink = this;
	    _agent.addOnInit(new SingleAction<ICEAgentInitArgs>() { public void invoke(ICEAgentInitArgs e) {
			try {
				addInitLink.onAgentInit(e);
			} catch (Exception ex) {
			}
		}});
		final Link addUpLink = this;
	    _agent.addOnUp(new SingleAction<ICEAgentUpArgs>() { public void invoke(ICEAgentUpArgs e) {
			try {
				addUpLink.onAgentUp(e);
			} catch (Exception ex) {
			}
		}});
		final Link addCandidateLink = this;
	    _agent.addOnCandidate(new SingleAction<ICEAgentCandidateArgs>() { public void invoke(ICEAgentCandidateArgs e) {
			try {
				addCandidateLink.onAgentCandidate(e);
			} catch (Exception ex) {
			}
		}});
		final Link addLocalAddressesLink = this;
	    _agent.addOnLocalAddresses(new SingleAction<ICEAgentLocalAddressesArgs>() { public void invoke(ICEAgentLocalAddressesArgs e) {
			try {
				addLocalAddressesLink.onAgentLocalAddresses(e);
			} catch (Exception ex) {
			}
		}});
		final Link addRtpLink = this;
	    _agent.addOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() { public void invoke(ICEAgentReceiveRTPArgs e) {
			try {
				addRtpLink.onAgentReceiveRTP(e);
			} catch (Exception ex) {
			}
		}});
		final Link addRtcpLink = this;
	    _agent.addOnReceiveRTCP(new SingleAction<ICEAgentReceiveRTCPArgs>() { public void invoke(ICEAgentReceiveRTCPArgs e) {
			try {
				addRtcpLink.onAgentReceiveRTCP(e);
			} catch (Exception ex) {
			}
		}});
		final Link addSctpLink = this;
	    _agent.addOnReceiveSCTP(new SingleAction<ICEAgentReceiveSCTPArgs>() { public void invoke(ICEAgentReceiveSCTPArgs e) {
			try {
				addSctpLink.onAgentReceiveSCTP(e);
			} catch (Exception ex) {
			}
		}});
		final Link addDownLink = this;
	    _agent.addOnDown(new SingleAction<ICEAgentDownArgs>() { public void invoke(ICEAgentDownArgs e) {
			try {
				addDownLink.onAgentDown(e);
			} catch (Exception ex) {
			}
		}});
	}

	/**
	 * Builds the agent from the link's current settings. It needs the resolved server array from
	 * initialization, and it calls getMediaStreams, which also tags each media stream with its
	 * link Stream.
	 */
	private ICEAgent createAgent(ICEAgentRole role) throws Exception {
		CandidateMode candidateMode = this.getCandidateMode();
		return new ICEAgent(
			role, 
			_resolvedServerAddresses,
			this.getMediaStreams(),
			this.getRelayUsernames(), 
			this.getRelayRealms(),
			this.getRelayPasswords(),
			this.getDtlsCertificate(), 
			candidateMode == null ? candidateMode == CandidateMode.Early : candidateMode.equals(CandidateMode.Early),
			this.getEarlyCandidatesTimeout(),
			this.getVirtualAdapters(),
			this.getSuppressPrivateCandidates(),
			this.getSuppressPublicCandidates(),
			this.getSuppressRelayCandidates(),
			this.getDisableAutomaticReports()
		);
	}

	/**
	 * Raises the event on the owning link Stream first, then at link level. The negotiated stream
	 * is chosen by media index, or null when no streams are negotiated yet or the index is out of
	 * range (for example, index 2 with two negotiated streams).
	 */
	private void doRaiseReceiveRTCP(RTCPPacket[] packets, ICEMediaStream mediaStream, int streamIndex, int mediaIndex) throws Exception {
		Stream stream = Stream.fromICEMediaStream(mediaStream);
		Stream[] negotiatedStreams = this.getNegotiatedStreams();
		Stream negotiatedStream = negotiatedStreams == null || mediaIndex >= ArrayExtensions.getLength(negotiatedStreams) ? null : negotiatedStreams[mediaIndex];
		this.getStream(mediaStream).doRaiseReceiveRTCP(this, packets, streamIndex, mediaIndex, negotiatedStream);
		this.raiseReceiveRTCP(packets, stream, streamIndex, mediaIndex, negotiatedStream);
	}

	private void doRaiseReceiveRTP(RTPPacket packet, ICEMediaStream mediaStream, ICEMediaFormat mediaFormat, int streamIndex, int mediaIndex) throws Exception {
		Stream stream = Stream.fromICEMediaStream(mediaStream);
		// The matching format is looked up on a Stream rebuilt from the agent's media stream. It
		// may be null when no payload type matches.
		StreamFormat matchingStreamFormat = this.getMatchingStreamFormat(stream, mediaFormat);
		Stream[] negotiatedStreams = this.getNegotiatedStreams();
		Stream negotiatedStream = negotiatedStreams == null || mediaIndex >= ArrayExtensions.getLength(negotiatedStreams) ? null : negotiatedStreams[mediaIndex];
		this.getStream(mediaStream).doRaiseReceiveRTP(this, packet, streamIndex, mediaIndex, negotiatedStream, matchingStreamFormat);
		this.raiseReceiveRTP(packet, stream, streamIndex, mediaIndex, negotiatedStream, matchingStreamFormat);
	}

	private void doRaiseReceiveSCTP(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream, int streamIndex, int mediaIndex) throws Exception {
		Stream stream = Stream.fromICEMediaStream(mediaStream);
		Stream[] negotiatedStreams = this.getNegotiatedStreams();
		Stream negotiatedStream = negotiatedStreams == null || mediaIndex >= ArrayExtensions.getLength(negotiatedStreams) ? null : negotiatedStreams[mediaIndex];
		this.getStream(mediaStream).doRaiseReceiveSCTP(this, message, channelIndex, streamIndex, mediaIndex, negotiatedStream);
		this.raiseReceiveSCTP(message, channelIndex, stream, streamIndex, mediaIndex, negotiatedStream);
	}

	/**
	 * Maps SDP candidate types to link types: server-reflexive and peer-reflexive both become
	 * Public, relayed becomes Relay, and any other value falls through to Private.
	 */
	private CandidateType getCandidateTypeFromSDP(String sdpCandidateType) {
		if (sdpCandidateType == null ? sdpCandidateType == SDPCandidateType.getServerReflexive() : sdpCandidateType.equals(SDPCandidateType.getServerReflexive())) {
			return CandidateType.Public;
		}
		else if (sdpCandidateType == null ? sdpCandidateType == SDPCandidateType.getPeerReflexive() : sdpCandidateType.equals(SDPCandidateType.getPeerReflexive())) {
			return CandidateType.Public;
		}
		else if (sdpCandidateType == null ? sdpCandidateType == SDPCandidateType.getRelayed() : sdpCandidateType.equals(SDPCandidateType.getRelayed())) {
			return CandidateType.Relay;
		}
		else {
			return CandidateType.Private;
		}
	}

	/**
	 * Returns the first format whose payload type equals the packet's RTP payload type, or null if
	 * none does.
	 */
	private StreamFormat getMatchingStreamFormat(Stream stream, ICEMediaFormat mediaFormat) {
		for (StreamFormat streamFormat : stream.getFormats()) {
			if (streamFormat.getPayloadType() == mediaFormat.getRtpPayloadType()) {
				return streamFormat;
			}
		}
		return null;
	}

	private ICEMediaStream[] getMediaStreams() throws Exception {
		ArrayList<ICEMediaStream> results = new ArrayList<ICEMediaStream>();

		// first dynamic RTP payload type
		int dynamicPayloadType = 96;
		int streamNumber = 0;
		for (Stream stream : this.getStreams()) {
			IntegerHolder dynamicPayloadTypeHolder = new IntegerHolder(0);
			// Stream numbers are given in link order starting at 0, because of the post-increment.
			ICEMediaStream mediaStream = Stream.toICEMediaStream(stream, dynamicPayloadType, dynamicPayloadTypeHolder, _resolvedServerAddresses, streamNumber++);
			dynamicPayloadType = dynamicPayloadTypeHolder.getValue();
			
			StreamProtocol protocol = mediaStream.getProtocol();
			// The port range depends on the transport: SCTP streams use the link's SCTP port
			// limits, and all other protocols use the RTP limits.
			if (protocol == null ? protocol == StreamProtocol.Sctp : protocol.equals(StreamProtocol.Sctp)) {
				mediaStream._portMin = this.getSctpPortMin();
				mediaStream._portMax = this.getSctpPortMax();
			}
			else {
				mediaStream._portMin = this.getRtpPortMin();
				mediaStream._portMax = this.getRtpPortMax();
			}

			mediaStream._maxQueuedPackets = stream.getMaxQueuedPackets();
			mediaStream.setDisableKeepAliveThread(stream.getDisableKeepAliveThread());

			results.add(mediaStream);

			// Tags the agent stream with its link Stream so that getStream can find it when
			// packets arrive.
			setStream(mediaStream, stream);
		}

		return results.toArray(new ICEMediaStream[0]);
	}

	private Stream getStream(ICEMediaStream mediaStream) {
		// Returns null if the stored value is missing or is not a Stream.
		return Global.tryCast(mediaStream.getDynamicValue(_streamKey), Stream.class);
	}

	private void onAcceptInternalFailure(ICEAcceptFailureArgs e) throws Exception {
		ICEAgentRole role = _agent.getRole();
		// A controlling agent sent the offer and so is accepting an answer, which picks the
		// message. The agent is disconnected before the caller hears of the failure.
		String failureMessage = (role == null ? role == ICEAgentRole.Controlling : role.equals(ICEAgentRole.Controlling)) ? "Could not accept answer." : "Could not accept offer.";
		_agent.disconnect(new ICEDisconnectArgs(failureMessage));
		SingleAction<Exception> dynamicValue = (SingleAction<Exception>)e.getDynamicValue("failure");
		// Both keys are cleared on either outcome, so the args stop holding the caller's callbacks
		// once the result is reported.
		e.unsetDynamicValue("success");
		e.unsetDynamicValue("failure");
		// The caller's exception message joins the stage text and the cause's message, for example
		// "Could not accept offer. " plus the inner text, and keeps the original exception as its
		// cause.
		dynamicValue.invoke(new Exception(StringExtensions.format("{0} {1}", failureMessage, e.getException().getMessage()), e.getException()));
	}

	private void onAcceptInternalSuccess(ICEAcceptSuccessArgs e) {
		EmptyAction dynamicValue = (EmptyAction)e.getDynamicValue("success");
		e.unsetDynamicValue("success");
		e.unsetDynamicValue("failure");
		dynamicValue.invoke();
	}

	private void onAgentCandidate(ICEAgentCandidateArgs e) throws Exception {
		this.raiseCandidate(e.getCandidate());
	}

	private void onAgentDown(ICEAgentDownArgs e) throws Exception {
		// The agent's reason is added in parentheses when present. For example, the reason
		// "timeout" gives "Link closed. (timeout)". An empty or null reason leaves just "Link
		// closed."
		String downReason = "Link closed.";
		if (!StringExtensions.isNullOrEmpty(e.getReason())) {
			downReason = StringExtensions.concat(downReason, " (", e.getReason(), ")");
		}
		this.raiseDown(new Exception(downReason), e.getReason(), false, false, e.getDeadStreamDetected(), e.getRelayFailureDetected(), false);
	}

	private void onAgentInit(ICEAgentInitArgs e) throws Exception {
		ICEAgentRole role = e.getRole();
		// A null role counts as not controlling.
		this.raiseInit(role == null ? false : role.equals(ICEAgentRole.Controlling));
	}

	/**
	 * Lets link handlers filter or reorder the agent's local addresses by IP string, then writes
	 * the matching address objects back onto the args for the agent to use.
	 */
	private void onAgentLocalAddresses(ICEAgentLocalAddressesArgs e) throws Exception {
		ArrayList<ICELocalAddress> filteredAddresses = new ArrayList<ICELocalAddress>();
		ArrayListExtensions.addRange(filteredAddresses, e.getLocalAddresses());
		String[] addresses = new String[ArrayListExtensions.getCount(filteredAddresses)];
		for (int i = 0; i < ArrayExtensions.getLength(addresses); i++) {
			addresses[i] = ArrayListExtensions.getItem(filteredAddresses).get(i).getIPAddress();
		}
		// The handlers get plain IP strings and return the ones to keep, in the order they want.
		addresses = this.raiseLocalAddresses(addresses);
		ICELocalAddress[] remainingLocalAddresses = new ICELocalAddress[ArrayExtensions.getLength(addresses)];
		// Each returned string is mapped back to an address object with the same IP; when several
		// share it, the last one in the list wins. For example, agent addresses A, B, C with
		// handlers returning [C, A] give [C, A]. A string with no match leaves a null slot.
		for (int i = 0; i < ArrayExtensions.getLength(addresses); i++) {
			for (ICELocalAddress localAddress : filteredAddresses) {
				String address = addresses[i];
				if (address == null ? address == localAddress.getIPAddress() : address.equals(localAddress.getIPAddress())) {
					remainingLocalAddresses[i] = localAddress;
				}
			}
		}
		e.setLocalAddresses(remainingLocalAddresses);
	}

	private void onAgentReceiveRTCP(ICEAgentReceiveRTCPArgs e) throws Exception {
		this.doRaiseReceiveRTCP(e.getPackets(), e.getMediaStream(), e.getStreamIndex(), e.getMediaIndex());
	}

	private void onAgentReceiveRTP(ICEAgentReceiveRTPArgs e) throws Exception {
		this.doRaiseReceiveRTP(e.getPacket(), e.getMediaStream(), e.getMediaFormat(), e.getStreamIndex(), e.getMediaIndex());
	}

	private void onAgentReceiveSCTP(ICEAgentReceiveSCTPArgs e) throws Exception {
		this.doRaiseReceiveSCTP(e.getMessage(), e.getChannelIndex(), e.getMediaStream(), e.getStreamIndex(), e.getMediaIndex());
	}

	private void onAgentUp(ICEAgentUpArgs e) throws Exception {
		ArrayList<Stream> streams = new ArrayList<Stream>();
		for (int i = 0; i < ArrayExtensions.getLength(e.getMediaStreams()); i++) {
			ICEMediaStream mediaStream = e.getMediaStreams()[i];
			// Disabled streams are left out, so the negotiated list can be shorter than the
			// agent's stream list, and media indexes refer to this shorter list.
			if (!mediaStream.getDisabled()) {
				streams.add(Stream.fromICEMediaStream(mediaStream));
			}
		}
		// The negotiated streams must be stored before raising Up, so that handlers running on Up
		// already see them.
		__negotiatedStreams = streams.toArray(new Stream[0]);
		this.raiseUp();
	}

	private void onCreateInternalFailure(ICECreateFailureArgs e) throws Exception {
		ICEAgentRole role = _agent.getRole();
		// A controlling agent was creating the offer, and a controlled one the answer, which picks
		// the message. The same disconnect, callback clearing and exception wrapping follow as for
		// a failed accept.
		String failureMessage = (role == null ? role == ICEAgentRole.Controlling : role.equals(ICEAgentRole.Controlling)) ? "Could not create offer." : "Could not create answer.";
		_agent.disconnect(new ICEDisconnectArgs(failureMessage));
		SingleAction<Exception> dynamicValue = (SingleAction<Exception>)e.getDynamicValue("failure");
		e.unsetDynamicValue("success");
		e.unsetDynamicValue("failure");
		dynamicValue.invoke(new Exception(StringExtensions.format("{0} {1}", failureMessage, e.getException().getMessage()), e.getException()));
	}

	private void onCreateInternalSuccess(ICECreateSuccessArgs e) {
		SingleAction<OfferAnswer> dynamicValue = (SingleAction<OfferAnswer>)e.getDynamicValue("success");
		e.unsetDynamicValue("success");
		e.unsetDynamicValue("failure");
		// Hands the produced offer or answer back to the caller of createInternal.
		dynamicValue.invoke(e.getOfferAnswer());
	}

	private void onDisconnectComplete(ICEDisconnectCompleteArgs e) {
		SingleAction<Exception> dynamicValue = (SingleAction<Exception>)e.getDynamicValue("complete");
		e.unsetDynamicValue("complete");
		// Passes on the disconnect's exception, which may be null when there was no error.
		dynamicValue.invoke(e.getException());
	}

	private void setStream(ICEMediaStream mediaStream, Stream stream) {
		mediaStream.setDynamicValue(_streamKey, stream);
	}

	// </hide>

	/**
	 * The local candidates for the link.
	 */
	public Candidate[] getLocalCandidates() throws Exception {
		// Collects one candidate per component whose active pair has a local candidate, across
		// every agent stream. Before an agent or its streams exist, this returns an empty array.
		ArrayList<Candidate> results = new ArrayList<Candidate>();
		if (_agent != null && _agent.getMediaStreams() != null) {
			for (ICEMediaStream mediaStream : _agent.getMediaStreams()) {
				for (ICEComponent component : mediaStream.getComponents()) {
					if (component.getActiveCandidatePair() != null) {
						ICECandidate localCandidate = component.getActiveCandidatePair().getLocalCandidate();
						if (localCandidate != null) {
							results.add(localCandidate.toCandidate());
						}
					}
				}
			}
		}
		return results.toArray(new Candidate[0]);
	}

	/**
	 * The remote candidates for the link.
	 */
	public Candidate[] getRemoteCandidates() throws Exception {
		// Mirrors the local version, taking each active pair's remote candidate instead.
		ArrayList<Candidate> results = new ArrayList<Candidate>();
		if (_agent != null && _agent.getMediaStreams() != null) {
			for (ICEMediaStream mediaStream : _agent.getMediaStreams()) {
				for (ICEComponent component : mediaStream.getComponents()) {
					if (component.getActiveCandidatePair() != null) {
						ICECandidate remoteCandidate = component.getActiveCandidatePair().getRemoteCandidate();
						if (remoteCandidate != null) {
							results.add(remoteCandidate.toCandidate());
						}
					}
				}
			}
		}
		return results.toArray(new Candidate[0]);
	}

	/**
	 * The local candidate types for the link.
	 */
	public CandidateType[] getLocalCandidateTypes() throws Exception {
		ArrayList<CandidateType> results = new ArrayList<CandidateType>();
		if (_agent != null && _agent.getMediaStreams() != null) {
			for (ICEMediaStream mediaStream : _agent.getMediaStreams()) {
				for (ICEComponent component : mediaStream.getComponents()) {
					if (component.getActiveCandidatePair() != null) {
						// Adds one entry per component with an active pair, even when that pair's
						// candidate is null. So this count can be larger than the number of local
						// candidates returned above.
						results.add(this.getCandidateTypeFromSDP(SDPCandidateType.getCandidateTypeForCandidate(component.getActiveCandidatePair().getLocalCandidate())));
					}
				}
			}
		}
		return results.toArray(new CandidateType[0]);
	}

	/**
	 * The remote candidate types for the link.
	 */
	public CandidateType[] getRemoteCandidateTypes() throws Exception {
		ArrayList<CandidateType> results = new ArrayList<CandidateType>();
		if (_agent != null && _agent.getMediaStreams() != null) {
			for (ICEMediaStream mediaStream : _agent.getMediaStreams()) {
				for (ICEComponent component : mediaStream.getComponents()) {
					if (component.getActiveCandidatePair() != null) {
						// Walks the same streams and components in the same order as the local
						// type list, so entry i of each list describes the same active pair.
						results.add(this.getCandidateTypeFromSDP(SDPCandidateType.getCandidateTypeForCandidate(component.getActiveCandidatePair().getRemoteCandidate())));
					}
				}
			}
		}
		return results.toArray(new CandidateType[0]);
	}

	/**
	 * Indicates whether or not the link is relayed.
	 */
	public boolean getIsRelayed() throws Exception {
		// True as soon as any stream is relayed. A null result (mismatched counts) or an empty one
		// gives false.
		boolean[] streamRelayStates = this.getIsStreamRelayed();
		if (streamRelayStates != null) {
			for (boolean isStreamRelayed : streamRelayStates) {
				if (isStreamRelayed) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Indicates whether or not each of the active streams is relayed. Returns null if the
	 * numbers of local and remote candidate types differ.
	 */
	public boolean[] getIsStreamRelayed() throws Exception {
		CandidateType[] localCandidateTypes = this.getLocalCandidateTypes();
		CandidateType[] remoteCandidateTypes = this.getRemoteCandidateTypes();
		// Pairing needs both lists to line up. A length mismatch, which can happen if the agent's
		// pairs change between the two reads, returns null rather than pairing unrelated entries.
		if (ArrayExtensions.getLength(localCandidateTypes) != ArrayExtensions.getLength(remoteCandidateTypes)) {
			return null;
		}

		boolean[] relayStates = new boolean[ArrayExtensions.getLength(localCandidateTypes)];
		for (int i = 0; i < ArrayExtensions.getLength(relayStates); i ++) {
			CandidateType localCandidateType = localCandidateTypes[i];
			CandidateType remoteCandidateType = remoteCandidateTypes[i];
			// A stream counts as relayed if either end of its active pair is a relay candidate.
			// For example, local Relay with remote Public gives true, and Public with Private
			// gives false.
			relayStates[i] = (localCandidateType == null ? 
				localCandidateType == CandidateType.Relay : localCandidateType.equals(CandidateType.Relay)) || 
				(remoteCandidateType == null ? remoteCandidateType == CandidateType.Relay : remoteCandidateType.equals(CandidateType.Relay)
			);
		}
		return relayStates;
	}

}
