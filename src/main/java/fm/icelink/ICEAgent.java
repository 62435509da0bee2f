/*
 * Runs one side of an ICE session: it builds and parses SDP offers and answers, gathers local
 * candidates, runs connectivity checks and reports when the media streams come up or go down.
 * create and accept may run in either order, but each only once, and whichever runs second calls
 * doICE, which marks the check lists Running and starts the ICECheckThread. The check thread pulls
 * Waiting pairs from getWaitingCandidatePair and calls concludeProcessing, which also runs when
 * DTLS or SCTP finishes or a nomination arrives. Once checks, DTLS and SCTP have all settled, it
 * moves the state to Completing, raises up, replays queued peer traffic, and 500 ms later
 * finalProcessing locks the chosen pairs and starts keep-alives. _stateLock guards _state, and
 * until their gates open, local candidates, remote candidates and peer packets wait in lists;
 * disconnect closes every stream and counts down the close callbacks.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.Action5;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.CallbackState;
import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.EmptyAction;
import fm.EmptyFunction;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;

import java.util.ArrayList;

/** 
 * Manages ICE streams and connections.
*/
class ICEAgent extends Dynamic
{

    /** Retrieves the role for this agent. */
    private ICEAgentRole __role;

    /** Gets the username for this agent. */
    private String __generatedUsername;

    /** Gets the password for this agent. */
    private String __generatedPassword;

    /** Gets or sets the CNAME for this agent. */
    private String __generatedCname;

    /** Retrieves the tie-breaker for this agent. */
    private long __tieBreaker;

    /** Gets or sets whether non-relayed private interfaces should be suppressed. */
    private boolean __suppressPrivateCandidates;

    /** Gets or sets whether non-relayed public interfaces should be suppressed. */
    private boolean __suppressPublicCandidates;

    /** Gets or sets whether relayed interfaces should be suppressed. */
    private boolean __suppressRelayCandidates;

    /** Gets or sets whether automatic STUN/TURN discoveries/reports are disabled. */
    private boolean __disableAutomaticReports;

    /** Gets the media streams. */
    private ArrayList<ICEMediaStream> __mediaStreams;

    /** Gets the virtual adapters to use for filtering local addresses.  */
    private VirtualAdapter[] __virtualAdapters;

    /** Handles actual STUN/TURN requests. */
    private ICECheckThread _checkThread;

    /** The agent state. */
    private ICEAgentState _state;

    /** The accept args. */
    private ICEAcceptArgs _acceptArgs;

    /** The create args. */
    private ICECreateArgs _createArgs;

    /** Gets the list of early candidate results. */
    private ArrayList<ICECandidate> _earlyCandidateResults;

    /** The lock for the list of early candidate results. */
    private Object _earlyCandidateResultsLock;

    /** The accept message. */
    private SDPMessage _acceptMessage;

    /** Whether we are using early candidates. */
    private boolean _earlyCandidates;

    /** The amount of time (in milliseconds) to wait before we consider early candidate discovery complete. */
    private int _earlyCandidatesTimeout;

    /** Gets the timer that manages complete early candidate reporting. */
    private TimeoutTimer _earlyCandidatesTimer = null;

    /** A callback for when early candidates have been gathered. */
    private DoubleAction<ICECandidate[], SDPMessage> _gatherCandidatesEarlyCallback;

    /** Retrieves the desired media streams. */
    private ICEMediaStream[] _desiredMediaStreams;

    /** Retrieves the bound server addresses as an array. */
    private TransportAddress[] _serverAddresses;

    /** The TURN usernames. */
    private String[] _turnUsernames;

    /** The TURN realms. */
    private String[] _turnRealms;

    /** The TURN passwords. */
    private String[] _turnPasswords;

    /** The DTLS certificate. */
    private Certificate _dtlsCertificate;

    /** The state lock. */
    private Object _stateLock;

    /** The disconnect args. */
    private ICEDisconnectArgs _disconnectArgs;

    /** The number of disconnects remaining. */
    private int _disconnectsRemaining;

    /** The disconnect lock. */
    private Object _disconnectLock;

    /** The peer ready flag. */
    private boolean _peerReady;

    /** The peer ready lock. */
    private Object _peerReadyLock;

    /** The candidate args queue. */
    private ArrayList<ICELocalCandidateArgs> _candidateArgsQueue;

    /** The SCTP message args queue. */
    private ArrayList<ICEPeerSCTPMessageArgs> _peerSCTPMessageArgsQueue;

    /** The RTP packet args queue. */
    private ArrayList<ICEPeerRTPPacketArgs> _peerRTPPacketArgsQueue;

    /** The RTCP packets args queue. */
    private ArrayList<ICEPeerRTCPPacketsArgs> _peerRTCPPacketsArgsQueue;

    /** The peer close args queue. */
    private ArrayList<ICEPeerCloseArgs> _peerCloseArgsQueue;

    /** The ready for remote candidates flag. */
    private boolean _readyForRemoteCandidates;

    /** The remote candidate queue. */
    private ArrayList<Candidate> _remoteCandidateQueue;

    /** The remote candidate queue lock. */
    private Object _remoteCandidateQueueLock;

    /** Accepts an offer or answer from the remote peer. */
    public void accept(ICEAcceptArgs acceptArgs) throws Exception {
        // set state
        synchronized (_stateLock) {
            // The check and the assignment share _stateLock with create, so a second accept always
            // throws, and create sees _acceptArgs as soon as it is set. _acceptArgs is never
            // cleared, so a failed accept cannot be retried on this agent.
            if (_acceptArgs != null) {
                throw new Exception("Accept has already been invoked.");
            }
            _acceptArgs = acceptArgs;
        }

        // parse params
        _acceptMessage = SDPMessage.parse(acceptArgs.getOfferAnswer().getSdpMessage());

        // run callback
        try {
            // If create already ran, the remote message answers our offer: the local streams are
            // trimmed to the answer and its inline candidates are added. Otherwise the message is
            // an offer, and only init is raised here; create later builds the answer from
            // _acceptMessage and starts ICE through finishCreate.
            if (_createArgs != null) {
                // Streams parsed from the remote description carry the same server addresses as
                // ours, so media descriptions and __mediaStreams line up by position.
                ICEMediaStream[] answeredMediaStreams = ICEMediaStream.fromSDPMediaDescriptions(_acceptMessage.getMediaDescriptions(), _acceptMessage, getServerAddresses());
                processAnsweredMediaStreams(answeredMediaStreams);
                // This must follow processAnsweredMediaStreams, because performAddRemoteCandidate
                // checks each media index against the size of __mediaStreams.
                processEarlyRemoteCandidates(_acceptMessage);
            }
            else {
                // A remote offer arrived before create: listeners learn the role here so they can
                // call create to answer it.
                raiseInit();
            }
        }
        catch (Exception ex) {
            // On failure the listener gets failure and then complete, and ICE never starts.
            // _acceptArgs stays set, so a later accept throws.
            raiseAcceptFailure(ex);
            raiseAcceptComplete();
            return;
        }
        // Success and complete are raised before doICE, so listeners hear about the accepted
        // answer before any check traffic starts.
        raiseAcceptSuccess();
        raiseAcceptComplete();
        if (_createArgs != null) {
            // Only the offerer starts ICE here; the answerer starts it from finishCreate after its
            // answer has been produced.
            doICE();
        }
    }

    /** Raised when a new candidate has been found. */
    private SingleAction<ICEAgentCandidateArgs> _onCandidate;

    public SingleAction<ICEAgentCandidateArgs> addOnCandidate(SingleAction<ICEAgentCandidateArgs> value) {
        // Delegate.combine chains the handler onto any already registered; the same value is
        // returned so the caller can later pass it to removeOnCandidate.
        _onCandidate = Delegate.combine(_onCandidate, value);
        return value;
    }

    /** Raised when the agent has goes down. */
    private SingleAction<ICEAgentDownArgs> _onDown;

    public SingleAction<ICEAgentDownArgs> addOnDown(SingleAction<ICEAgentDownArgs> value) {
        // Same combine pattern as the candidate event; down handlers run from raiseDown.
        _onDown = Delegate.combine(_onDown, value);
        return value;
    }

    /** Raised when the ICE agent is ready to begin its connectivity checks. */
    private SingleAction<ICEAgentInitArgs> _onInit;

    public SingleAction<ICEAgentInitArgs> addOnInit(SingleAction<ICEAgentInitArgs> value) {
        // Init handlers run from raiseInit, before any offer or answer is built.
        _onInit = Delegate.combine(_onInit, value);
        return value;
    }

    /** Raised when local addresses are used. */
    private SingleAction<ICEAgentLocalAddressesArgs> _onLocalAddresses;

    public SingleAction<ICEAgentLocalAddressesArgs> addOnLocalAddresses(SingleAction<ICEAgentLocalAddressesArgs> value) {
        // A local addresses handler may replace the address array; raiseLocalAddresses returns
        // whatever it left in the args.
        _onLocalAddresses = Delegate.combine(_onLocalAddresses, value);
        return value;
    }

    /** Raised when the agent receives an RTCP packet. */
    private SingleAction<ICEAgentReceiveRTCPArgs> _onReceiveRTCP;

    public SingleAction<ICEAgentReceiveRTCPArgs> addOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value) {
        // RTCP handlers only run once the agent is Completing or Completed; earlier packets are
        // queued.
        _onReceiveRTCP = Delegate.combine(_onReceiveRTCP, value);
        return value;
    }

    /** Raised when the agent receives an RTP packet. */
    private SingleAction<ICEAgentReceiveRTPArgs> _onReceiveRTP;

    public SingleAction<ICEAgentReceiveRTPArgs> addOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value) {
        // RTP handlers get the same queueing as RTCP until the agent comes up.
        _onReceiveRTP = Delegate.combine(_onReceiveRTP, value);
        return value;
    }

    /** Raised when the agent receives an SCTP message. */
    private SingleAction<ICEAgentReceiveSCTPArgs> _onReceiveSCTP;

    public SingleAction<ICEAgentReceiveSCTPArgs> addOnReceiveSCTP(SingleAction<ICEAgentReceiveSCTPArgs> value) {
        // SCTP handlers also wait behind the Completing gate.
        _onReceiveSCTP = Delegate.combine(_onReceiveSCTP, value);
        return value;
    }

    /** Raised when the agent has come up. */
    private SingleAction<ICEAgentUpArgs> _onUp;

    public SingleAction<ICEAgentUpArgs> addOnUp(SingleAction<ICEAgentUpArgs> value) {
        // Up handlers run from raiseUp, inside concludeProcessing while _stateLock is held.
        _onUp = Delegate.combine(_onUp, value);
        return value;
    }

    /** Adds a remote candidate. */
    public boolean addRemoteCandidate(final Candidate candidate) throws Exception {
        // check args
        if (!candidate.getSdpMediaIndex().getHasValue()) {
            // Without a media index there is no way to pick a stream, so the candidate is dropped
            // and false returned instead of throwing.
            Log.error("Candidate received without media index.");
            return false;
        }

        // queue candidate until ready
        if (!_readyForRemoteCandidates) {
            // Double-checked gate: the flag is read again under the lock because
            // processEarlyRemoteCandidates drains the queue and sets the flag under this same
            // lock. Without the second read a candidate could be queued just after the drain and
            // never be added. A false return here means "queued", not "rejected".
            synchronized (_remoteCandidateQueueLock) {
                if (!_readyForRemoteCandidates) {
                    _remoteCandidateQueue.add(candidate);
                    return false;
                }
            }
        }

        // add candidate
        return performAddRemoteCandidate(candidate.getSdpMediaIndex().getValue(), ((SDPCandidateAttribute) (SDPAttribute.parse(candidate.getSdpCandidateAttribute()))));
    }

    /** Handles community disconnect. */
    private void communityDisconnect(Object state) throws Exception {
        // Runs from the 30000 ms timer that finalProcessing starts; if the agent has already gone
        // Inactive through another disconnect, nothing happens. The timer state is the remote IP
        // taken from getWideRemoteIPAddress.
        if (_state != ICEAgentState.Inactive) {
            String peerHostname = ((String) (state));
            // The literal reason is run through format with the peer address as argument, then
            // logged and used as the disconnect reason.
            String reason = StringExtensions.format("The Community edition is limited to links on the local subnet. The established link was made to a remote subnet.", peerHostname);
            Log.errorFormat("Shutting down link. {0}", new String[] { reason });
            disconnect(new ICEDisconnectArgs(reason));
        }
    }

    /** Concludes ICE processing. */
    void concludeProcessing() throws Exception {
        // update state
        boolean checkListsRunning = false;
        // First gate: if any component's check list is still Running and its valid list has no
        // nominated pair, conclusion waits. This method is called again from the check thread,
        // from DTLS and SCTP completion and from nominations, so an early return only postpones
        // the work.
        for (ICEMediaStream stream : __mediaStreams) {
            for (ICEComponent component : stream.getComponents()) {
                if (component.getCheckList().getState() == ICECheckListState.Running && !component.getValidList().getHasNominated()) {
                    checkListsRunning = true;
                    break;
                }
            }
            if (checkListsRunning) {
                break;
            }
        }
        if (checkListsRunning) {
            return;
        }

        // update state
        boolean dtlsRunning = false;
        // Second gate: only streams that use DTLS are checked; one running handshake in any
        // component postpones conclusion.
        for (ICEMediaStream stream : __mediaStreams) {
            if (stream.getUseDtls()) {
                for (ICEComponent component : stream.getComponents()) {
                    if (component.getDtlsState() == ICEDtlsHandshakeState.Running) {
                        dtlsRunning = true;
                        break;
                    }
                }
                if (dtlsRunning) {
                    break;
                }
            }
        }
        if (dtlsRunning) {
            return;
        }

        // update state
        boolean sctpRunning = false;
        // Third gate: only SCTP streams are checked for an initialization still in progress.
        for (ICEMediaStream stream : __mediaStreams) {
            if (stream.getProtocol() == StreamProtocol.Sctp) {
                for (ICEComponent component : stream.getComponents()) {
                    if (component.getSctpState() == ICESctpInitializationState.Running) {
                        sctpRunning = true;
                        break;
                    }
                }
                if (sctpRunning) {
                    break;
                }
            }
        }
        if (sctpRunning) {
            return;
        }

        // update state
        synchronized (_stateLock) {
            // The final decision runs under _stateLock so it cannot interleave with disconnect or
            // with the raisePeer* gates. A single Failed check list marks the whole agent Failed,
            // even when every other component succeeded.
            for (ICEMediaStream stream : __mediaStreams) {
                for (ICEComponent component : stream.getComponents()) {
                    if (component.getCheckList().getState() == ICECheckListState.Failed) {
                        _state = ICEAgentState.Failed;
                    }
                }
            }

            // raise failure notification, if necessary
            if (_state == ICEAgentState.Failed) {
                // Check list failures take precedence; the DTLS and SCTP failure checks only run
                // when no check list failed, so each failure is reported with exactly one reason.
                raiseDown("One or more media streams failed to initialize.", false, false);
            }

            // update state
            else {
                for (ICEMediaStream stream : __mediaStreams) {
                    if (stream.getUseDtls()) {
                        for (ICEComponent component : stream.getComponents()) {
                            if (component.getDtlsState() == ICEDtlsHandshakeState.Failed) {
                                // A failed handshake fails the agent only for streams that use
                                // DTLS, matching the gate above.
                                _state = ICEAgentState.Failed;
                            }
                        }
                    }
                }

                // raise failure notification, if necessary
                if (_state == ICEAgentState.Failed) {
                    // Down is raised without the dead stream or relay failure flags, since neither
                    // was detected.
                    raiseDown("One or more media streams failed to complete DTLS handshake.", false, false);
                }

                // update state
                else {
                    for (ICEMediaStream stream : __mediaStreams) {
                        if (stream.getProtocol() == StreamProtocol.Sctp) {
                            for (ICEComponent component : stream.getComponents()) {
                                if (component.getSctpState() == ICESctpInitializationState.Failed) {
                                    // SCTP failures are looked at last, only after checks and DTLS
                                    // have both passed.
                                    _state = ICEAgentState.Failed;
                                }
                            }
                        }
                    }

                    // raise failure notification, if necessary
                    if (_state == ICEAgentState.Failed) {
                        // Once state is Failed, later calls also end up here and raise down again.
                        raiseDown("One or more media streams failed to complete SCTP initialization.", false, false);
                    }

                    // finish ICE processing
                    else if (_state != ICEAgentState.Completing && _state != ICEAgentState.Completed) {
                        // The Completing and Completed test stops repeat runs: after the first
                        // call passes, later calls from the check thread or from other completion
                        // callbacks do nothing.
                        Log.debug("Concluding ICE processing...");
                        try {
                            // Completing is set while _stateLock is held. The raisePeer* methods
                            // test the state under the same lock, so packets that arrive during
                            // the replay block until this block exits and are then delivered
                            // directly; queued packets therefore reach listeners first, in arrival
                            // order.
                            _state = ICEAgentState.Completing;
                            // Up is raised before the queued traffic is replayed, so listeners are
                            // ready before their first packet arrives.
                            raiseUp();

                            // check peer RTP packets
                            for (ICEPeerRTPPacketArgs args : _peerRTPPacketArgsQueue) {
                                // RTP packets that arrived during checks, held by
                                // raisePeerRTPPacket, are now passed to the receive handlers.
                                processPeerRTPPacket(args.getPacket(), args.getLocalCandidate(), args.getRemoteAddress(), args.getMediaFormat(), args.getMediaStream());
                            }
                            // The queue is cleared after the loop; new packets go straight to the
                            // handlers because the state is now Completing.
                            _peerRTPPacketArgsQueue.clear();

                            // check peer RTCP packets
                            for (ICEPeerRTCPPacketsArgs args : _peerRTCPPacketsArgsQueue) {
                                // Queued RTCP batches are replayed the same way as RTP.
                                processPeerRTCPPackets(args.getPackets(), args.getLocalCandidate(), args.getRemoteAddress(), args.getMediaStream());
                            }
                            _peerRTCPPacketsArgsQueue.clear();

                            // check peer SCTP messages
                            for (ICEPeerSCTPMessageArgs args : _peerSCTPMessageArgsQueue) {
                                // Queued SCTP messages keep their channel index and stream.
                                processPeerSCTPMessage(args.getMessage(), args.getChannelIndex(), args.getMediaStream());
                            }
                            _peerSCTPMessageArgsQueue.clear();

                            // check peer close operations
                            for (ICEPeerCloseArgs peerCloseRcv : _peerCloseArgsQueue) {
                                // A peer close received during checks disconnects now. disconnect
                                // takes _stateLock again, which Java allows on the same thread,
                                // and sets the state to Inactive, so the deferred finalProcessing
                                // returns at once.
                                processPeerCloseArgs(peerCloseRcv.getReason());
                            }
                            _peerCloseArgsQueue.clear();

                            Log.debug("Setting timeout for final processing...");

		                    // defer final processing
		                    final ICEAgent agent = this;
                            // finalProcessing runs 500 ms later on the timer; the timer state is
                            // null, and exceptions inside it are swallowed.
                            new TimeoutTimer(new SingleAction<Object>() {
                                public void invoke(final Object useCandidateChecker) {
                                    try {
			                            agent.finalProcessing(useCandidateChecker);
		                            }
		                            catch (Exception ex) { }
                                }
                            }, null).start(500);
                        }
                        catch (Exception ex) {
                            // Any exception from the up handlers or from the replay is only
                            // logged; the state stays Completing, so final processing may never be
                            // scheduled.
                            Log.fatal("Could not conclude ICE processing.", ex);
                        }
                    }
                }
            }
        }
    }

    /** Begins the Create operation. */
    public void create(ICECreateArgs createArgs) throws Exception {
        // set state
        synchronized (_stateLock) {
            // Same one-time guard as accept, under the same lock; _createArgs is never cleared.
            if (_createArgs != null) {
                throw new Exception("Create has already been invoked.");
            }
            _createArgs = createArgs;
        }

        // build offer
        SDPMessage offer = null;
        try {
            // Accept already ran, so the remote message is an offer and this agent answers: each
            // offered stream is matched against the desired streams.
            if (_acceptArgs != null) {
                ICEMediaStream[] offeredMediaStreams = ICEMediaStream.fromSDPMediaDescriptions(_acceptMessage.getMediaDescriptions(), _acceptMessage, getServerAddresses());
                // __mediaStreams is filled before the early remote candidates are added, so their
                // media indexes can be validated against it.
                ArrayListExtensions.addRange(__mediaStreams, processOfferedMediaStreams(offeredMediaStreams));
                processEarlyRemoteCandidates(_acceptMessage);
            }
            else {
                // Without a remote offer the agent is the offerer: init is raised and the desired
                // streams are offered as they are.
                raiseInit();
                ArrayListExtensions.addRange(__mediaStreams, _desiredMediaStreams);
            }
            // The origin address and session name are fixed; the media descriptions follow the
            // order of __mediaStreams, and that order is the media index used by candidates and by
            // the send methods.
            offer = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");
            for (final ICEMediaStream stream : __mediaStreams) {
                offer.addMediaDescription(stream.toSDPMediaDescription());
            }
        }
        catch (Exception ex) {
            // On failure the listener gets failure and then complete, and no offer is produced.
            raiseCreateFailure(ex);
            raiseCreateComplete();
            return;
        }

        // use early candidates if enabled
        if (_earlyCandidates) {
            // With early candidates the offer is held back: gathering starts now, and after the
            // timeout the candidates found so far are written into the offer before it is
            // released.
            final ICEAgent agent = this;
            final SDPMessage offerMessage = offer;
            gatherCandidatesEarly(new DoubleAction<ICECandidate[], SDPMessage>() {
                public void invoke(final ICECandidate[] candidates, final SDPMessage newOffer) {
                    try {
			            agent.gatheredCandidatesEarly(candidates, newOffer);
		            }
		            catch (Exception ex) { }
                }
            }, offerMessage);
        }

        // continue processing
        else {
            // Without early candidates the offer leaves with no candidates; they are gathered
            // later in doICE and reported one by one through the candidate event.
            finishCreate(offer);
        }
    }

    /** Disconnects and shuts down the agent. */
    public void disconnect(ICEDisconnectArgs disconnectArgs) throws Exception {
        // A plain disconnect sets neither the dead stream nor the relay failure flag.
        disconnect(disconnectArgs, false, false);
    }

    /** Disconnects and shuts down the agent. */
    public void disconnect(ICEDisconnectArgs disconnectArgs, boolean isDeadStream, boolean isRelayFailure) throws Exception {
        // set state
        try {
            synchronized (_stateLock) {
                // Only one disconnect may run at a time. The args are stored before the inactive
                // check, so the catch block below can tell whether this call owns the field.
                if (_disconnectArgs != null) {
                    throw new Exception("Disconnect operation is currently running.");
                }
                _disconnectArgs = disconnectArgs;
                if (_state == ICEAgentState.Inactive) {
                    // Throwing here sends control to the catch block, so disconnecting an inactive
                    // agent still raises down and completes with this exception.
                    throw new Exception("Agent is inactive.");
                }
                // The check thread is stopped before the state becomes Inactive, so no further
                // pairs are pulled for checking.
                _checkThread.stop();
                Log.debugFormat("Disconnect requested. {0}", new String[] { disconnectArgs.getReason() != null ? disconnectArgs.getReason() : "" });
                _state = ICEAgentState.Inactive;
                // One close callback per stream is expected; disconnectComplete counts them down
                // and reports completion when the last one arrives.
                _disconnectsRemaining = ArrayListExtensions.getCount(__mediaStreams);
                for (final ICEMediaStream stream : __mediaStreams) {
                    final ICEAgent agent = this;
                    // Each stream closes asynchronously and calls disconnectComplete with the
                    // reason as its state; exceptions in that callback are swallowed.
                    stream.close(disconnectArgs.getReason(), new CallbackState(new SingleAction<Object>() {
                        public void invoke(final Object state) {
                            try {
			                    agent.disconnectComplete(state);
		                    }
		                    catch (Exception ex) { }
                        }
                    }, disconnectArgs.getReason()));
                }
            }

            // attempt successful shutdown
            raiseDown(disconnectArgs.getReason(), isDeadStream, isRelayFailure);
        }

        // rescue disconnect
        catch (Exception ex) {
            // Any failure still raises down and reports completion with the exception, then clears
            // the args this call stored so a later disconnect may run.
            raiseDown(disconnectArgs.getReason(), isDeadStream, isRelayFailure);
            raiseDisconnectComplete(disconnectArgs, ex);
            synchronized (_stateLock) {
                // The field is cleared only if it still holds this call's args. When the throw
                // came from the "already running" check, the field belongs to the other disconnect
                // and is left alone.
                if (_disconnectArgs == disconnectArgs) {
                    _disconnectArgs = null;
                }
            }
        }
    }

    /** Handles completion of disconnect operation. */
    private void disconnectComplete(final Object state) {
        // The counter is changed under _disconnectLock because streams may finish closing on
        // different threads. With two streams, the first callback takes it from 2 to 1 and
        // returns; the second takes it to 0 and reports completion.
        synchronized (_disconnectLock) {
            _disconnectsRemaining--;
            if (_disconnectsRemaining > 0) {
                return;
            }
        }
        // Completion goes to the args stored by disconnect; clearing them afterwards lets a later
        // disconnect run.
        raiseDisconnectComplete(_disconnectArgs, null);
        _disconnectArgs = null;
    }

    /** Begins running STUN cycles against one or more remote candidates. */
    private void doICE() throws Exception {
        // check state
        synchronized (_stateLock) {
            // Only an Inactive agent starts ICE; moving to Running under the lock makes a second
            // call return at once.
            if (_state != ICEAgentState.Inactive) {
                return;
            }
            _state = ICEAgentState.Running;
        }

        // gather candidates
        if (!_earlyCandidates) {
            // With early candidates, gathering already started in create, so it is not repeated
            // here.
            gatherCandidates();
        }

        // connect peers
        try {
            // apply session attributes
            for (final SDPAttribute att : _acceptMessage.getSessionAttributes()) {
                // Session-level attributes apply to every stream and overwrite per-stream peer
                // values set earlier from media-level attributes. Only ssrc attributes named
                // cname, ice-ufrag and ice-pwd are used.
                if (att instanceof SDPSsrcAttribute) {
                    SDPSsrcAttribute ssrcAtt = ((SDPSsrcAttribute) (att));
                    if ("cname".equals(ssrcAtt.getAttributeName())) {
                        String cname = ssrcAtt.getAttributeValue();
                        for (ICEMediaStream stream : __mediaStreams) {
                            stream.setPeerCname(cname);
                        }
                    }
                }
                else if (att instanceof SDPIceUfragAttribute) {
                    String username = ((SDPIceUfragAttribute) (att)).getUfrag();
                    for (ICEMediaStream stream : __mediaStreams) {
                        stream.setPeerUsername(username);
                    }
                }
                else if (att instanceof SDPIcePasswordAttribute) {
                    String password = ((SDPIcePasswordAttribute) (att)).getPassword();
                    for (ICEMediaStream stream : __mediaStreams) {
                        stream.setPeerPassword(password);
                    }
                }
            }

            // parse media streams
            ArrayList<ICEMediaStream> peerStreams = new ArrayList<ICEMediaStream>();
            int peerStreamCounter = 0;
            for (final SDPMediaDescription desc : _acceptMessage.getMediaDescriptions()) {
                // Each remote description is parsed again with its position as index, so peer
                // streams line up with local ones by order.
                peerStreams.add(ICEMediaStream.fromSDPMediaDescription(desc, _acceptMessage, getServerAddresses(), peerStreamCounter++));
            }

            // validate
            if (ArrayListExtensions.getCount(__mediaStreams) != ArrayListExtensions.getCount(peerStreams)) {
                // Local and remote stream counts must match; a mismatch is caught below and raised
                // as down.
                throw new Exception("Remote answer had an incompatible number of stream descriptions.");
            }
            else {
                for (int i = 0; i < ArrayListExtensions.getCount(__mediaStreams); i++) {
                    ICEMediaStream localStream = ArrayListExtensions.getItem(__mediaStreams).get(i);
                    ICEMediaStream peerStream = ArrayListExtensions.getItem(peerStreams).get(i);
                    // Each local stream is initialized from the remote stream at the same
                    // position.
                    localStream.initialize(peerStream);
                }
            }

            // update state
            for (ICEMediaStream stream : __mediaStreams) {
                for (ICEComponent component : stream.getComponents()) {
                    // Marking every check list Running makes getWaitingCandidatePair return pairs
                    // and makes concludeProcessing wait for them.
                    component.getCheckList().setState(ICECheckListState.Running);
                }
            }

            // start STUN/TURN processing
            _checkThread.start();

            // update peer state
            synchronized (_peerReadyLock) {
                // peerReady is set and the queue drained under _peerReadyLock, the same lock
                // raiseLocalCandidate takes for its second check, so no local candidate is lost
                // between the two.
                _peerReady = true;
                for (final ICELocalCandidateArgs args : _candidateArgsQueue) {
                    processCandidate(args.getCandidate());
                }
                _candidateArgsQueue.clear();
            }
        }

        // rescue ICE processing
        catch (Exception ex) {
            // Parse or validation errors raise down with the exception message, but the state
            // stays Running and nothing is thrown to the caller.
            raiseDown(StringExtensions.concat("ICE processing failed. ", ex.getMessage()), false, false);
        }
    }

    /** Performs final processing steps once ICE processing has concluded. */
    private void finalProcessing(final Object useCandidateChecker) throws Exception {
        // update state
        synchronized (_stateLock) {
            // A disconnect during the delay has closed the streams: no keep-alives to start.
            if (_state != ICEAgentState.Completing) {
                return;
            }
            // Everything below runs under _stateLock, so a disconnect cannot close streams halfway
            // through.
            Log.debug("Stopping threads...");
            _state = ICEAgentState.Completed;
            // Checks are over, so the check thread is stopped once the state is Completed.
            _checkThread.stop();

            // stop check lists
            Log.debug("Locking active candidate pairs...");
            for (final ICEMediaStream stream : __mediaStreams) {
                for (final ICEComponent component : stream.getComponents()) {
                    // For each component the check list is closed, the active pair is locked in
                    // and its keep-alive starts; every component is assumed to have an active pair
                    // by now.
                    component.getCheckList().setState(ICECheckListState.Completed);
                    component.lockActiveCandidatePair();
                    component.getActiveCandidatePair().startKeepAlive();
                }
            }

            // close relayed candidates
            for (final ICEMediaStream stream : __mediaStreams) {
                for (final ICEComponent component : stream.getComponents()) {
                    for (final ICEUdpRelayedCandidate relayedCandidate : component.getRelayedCandidates()) {
                        // TURN relayed candidates that are not the local side of the active pair
                        // are deallocated, so only the relay in use keeps its allocation.
                        if (relayedCandidate == null ? component.getActiveCandidatePair().getLocalCandidate() != null : !relayedCandidate.equals(component.getActiveCandidatePair().getLocalCandidate())) {
                            relayedCandidate.deallocate(null);
                        }
                    }
                    for (final ICECandidate candidate : component.getCandidates()) {
                        // So are the TCP relayed ones; their connections close with the component.
                        if (candidate instanceof ICETcpRelayedCandidate && !candidate.equals(component.getActiveCandidatePair().getLocalCandidate())) {
                            ((ICETcpRelayedCandidate)candidate).deallocate(null);
                        }
                    }
                }
            }

            // start community variant
            String peerHostname = getWideRemoteIPAddress();
            // When the active pair uses a reflexive or relayed candidate on either side,
            // communityDisconnect is scheduled 30000 ms later with the remote IP; host-only links
            // get no timer.
            if (peerHostname != null) {
                final ICEAgent agent = this;
                new TimeoutTimer(new SingleAction<Object>() {
                    public void invoke(final Object state) {
                        try {
			                agent.communityDisconnect(state);
		                }
		                catch (Exception ex) { }
                    }
                }, peerHostname).start(30000);
            }
        }
    }

    /** Completes create operation. */
    private void finishCreate(SDPMessage offer) throws Exception {
        // The offer, or answer, is serialized to SDP text for the success callback.
        OfferAnswer offerAnswer = new OfferAnswer();
        offerAnswer.setSdpMessage(offer.toString());
        // Success and complete are raised before ICE starts, so listeners can send the SDP on
        // before any check runs.
        raiseCreateSuccess(offerAnswer);
        raiseCreateComplete();
        if (_acceptArgs != null) {
            // Only the answerer, which already has the remote offer, starts ICE here; the offerer
            // waits for accept.
            doICE();
        }
    }

    /** Generates candidates for each media stream. */
    private void gatherCandidates() throws Exception {
        try {
            // process local addresses
            ICELocalAddress[] localAddresses;
            // Without virtual adapters the real interfaces are listed, filtered to the address
            // family of the first server address, or IPv4 when no servers are set.
            if (getVirtualAdapters() == null) {
                AddressType type = ArrayExtensions.getLength(getServerAddresses()) == 0 ? AddressType.IPv4 : LocalNetwork.getAddressType(getServerAddresses()[0].getIPAddress());
                localAddresses = LocalNetwork.getLocalAddresses(type);
                for (ICELocalAddress localAddress : localAddresses) {
                    for (TransportAddress serverAddress : getServerAddresses()) {
                        String ipAddr = localAddress.getIPAddress();
                        // Only logs an error when a local interface and a STUN or TURN server look
                        // like the same local network but are different addresses; the address is
                        // still used.
                        if (localAddress.isLocalAddress(serverAddress.getIPAddress())) {
                            if (ipAddr == null ? serverAddress.getIPAddress() != null : !ipAddr.equals(serverAddress.getIPAddress())) {
                                Log.errorFormat("Local address {0} and server address {1} appear to be on the same local network. STUN (and TURN) servers should reside on public networks separate from peer networks.", new String[] { localAddress.getIPAddress(), serverAddress.getIPAddress() });
                            }
                        }
                    }
                }
            }
            else {
                // With virtual adapters the host interfaces are not read at all: each adapter
                // becomes one local address with the fixed mask and the constant value shown.
                localAddresses = new ICELocalAddress[ArrayExtensions.getLength(getVirtualAdapters())];
                for (int i = 0; i < ArrayExtensions.getLength(getVirtualAdapters()); i++) {
                    localAddresses[i] = new ICELocalAddress(getVirtualAdapters()[i].getIPAddress(), "255.255.255.0", 1000000000L);
                }
            }
            // A local addresses handler may filter or replace the list; the returned array is what
            // the streams gather from.
            localAddresses = raiseLocalAddresses(localAddresses);
            if (Log.getIsDebugEnabled()) {
                for (ICELocalAddress localAddress : localAddresses) {
                    Log.debugFormat("Discovered local address {0}.", new String[] { localAddress.toString() });
                }
            }

            // create candidates
            for (ICEMediaStream stream : __mediaStreams) {
                // Disabled streams, for example offered streams this agent could not match, gather
                // no candidates.
                if (!stream.getDisabled()) {
                    // The TURN credential arrays are passed unchanged; the constructor replaces
                    // null arrays with one-element arrays.
                    stream.discoverCandidates(localAddresses, _turnUsernames, _turnRealms, _turnPasswords);
                }
            }
        }
        catch (Exception ex) {
            // Discovery errors are only logged; doICE continues and checks run with whatever
            // candidates exist.
            Log.error("Could not discover candidates.", ex);
        }
    }

    /** Gathers candidates and invokes the callback once the early candidates timeout has elapsed. */
    private void gatherCandidatesEarly(DoubleAction<ICECandidate[], SDPMessage> callback, SDPMessage offer) throws Exception {
        // The callback is stored in a field because the timer passes only the offer as state.
        _gatherCandidatesEarlyCallback = callback;
        final ICEAgent agent = this;
        // The timer is armed before gathering starts, so the timeout counts from the start of
        // discovery. Candidates found meanwhile go to _earlyCandidateResults, because
        // processCandidate collects them when early candidates are on.
        _earlyCandidatesTimer = new TimeoutTimer(new SingleAction<Object>() {
            public void invoke(final Object newOffer) {
                try {
			        agent.gatherCandidatesEarlyTimeout(newOffer);
		        }
		        catch (Exception ex) { }
            }
        }, offer);
        // The timeout is in milliseconds, as set in the constructor.
        _earlyCandidatesTimer.start(_earlyCandidatesTimeout);
        gatherCandidates();
    }

    /** Invokes early gather callback. */
    private void gatherCandidatesEarlyTimeout(final Object state) {
        // A snapshot is taken under the results lock so discovery threads can keep adding while
        // the callback runs; candidates added after the snapshot do not appear in this offer.
        SDPMessage newOffer = ((SDPMessage) (state));
        ICECandidate[] candidates;
        synchronized (_earlyCandidateResultsLock) {
            candidates = _earlyCandidateResults.toArray(new ICECandidate[0]);
        }
        _gatherCandidatesEarlyCallback.invoke(candidates, newOffer);
    }

    /** Invoked when early candidates have been gathered. Adds them to SDP offer and finishes create. */
    private void gatheredCandidatesEarly(ICECandidate[] candidates, SDPMessage offer) throws Exception {
        // update offer
        for (ICECandidate candidate : candidates) {
            // Each candidate picks its media description by its media stream index, which equals
            // the description's position in the offer.
            offer.getMediaDescriptions()[candidate.getMediaStreamIndex()].addMediaAttribute(candidate.toSDPCandidateAttribute());
        }

        // update media descriptions
        for (SDPMediaDescription mediaStream : offer.getMediaDescriptions()) {
            // find best candidates
            SDPCandidateAttribute rtp = null;
            // Scanning keeps the last candidate attribute for component 1 as RTP and the last for
            // component 2 as RTCP, in attribute order.
            SDPCandidateAttribute rtcp = null;
            for (final SDPAttribute att : mediaStream.getMediaAttributes()) {
                if (att instanceof SDPCandidateAttribute) {
                    SDPCandidateAttribute candidate = ((SDPCandidateAttribute) (att));
                    if (candidate.getComponentId() == 1) {
                        rtp = candidate;
                    }
                    else if (candidate.getComponentId() == 2) {
                        rtcp = candidate;
                    }
                }
            }

            // update RTCP, if RTP exists
            if (rtp != null && rtcp == null) {
                // With no component-2 candidate, as for a stream that multiplexes RTP and RTCP,
                // RTCP uses the RTP candidate's address.
                rtcp = rtp;
            }

            // update RTP & c
            if (rtp != null) {
                if (mediaStream.getMedia() != null) {
                    // The m-line port and the c-line address are rewritten to the chosen RTP
                    // candidate, so the offer no longer points at placeholder values.
                    mediaStream.getMedia().setTransportPort(rtp.getPort());
                }
                if (mediaStream.getConnectionData() != null) {
                    mediaStream.getConnectionData().update(rtp.getConnectionAddress());
                }
            }

            // update RTCP
            if (rtcp != null) {
                // Each rtcp attribute is updated to the RTCP candidate's port and address.
                for (final SDPAttribute att : mediaStream.getMediaAttributes()) {
                    if (att instanceof SDPRtcpAttribute) {
                        ((SDPRtcpAttribute) (att)).update(rtcp.getPort(), rtcp.getConnectionAddress());
                    }
                }
            }
        }

        // The updated offer goes through the same completion path as one without early candidates.
        finishCreate(offer);
    }

    /** Gets whether automatic STUN/TURN discoveries/reports are disabled. */
    public boolean getDisableAutomaticReports() {
        return __disableAutomaticReports;
    }

    /** Gets the CNAME for this agent. */
    public String getGeneratedCname() {
        return __generatedCname;
    }

    /** Gets the password for this agent. */
    public String getGeneratedPassword() {
        return __generatedPassword;
    }

    /** Gets the username for this agent. */
    public String getGeneratedUsername() {
        return __generatedUsername;
    }

    /** Gets the media streams. */
    public ICEMediaStream[] getMediaStreams() {
        // Returns a new array on each call; a position in it is the media index used by the send
        // methods and by the receive events.
        return __mediaStreams.toArray(new ICEMediaStream[0]);
    }

    /** Gets the role for this agent. */
    public ICEAgentRole getRole() {
        return __role;
    }

    /** Gets the bound server addresses as an array. */
    public TransportAddress[] getServerAddresses() {
        return _serverAddresses;
    }

    /** Gets whether non-relayed private interfaces should be suppressed. */
    public boolean getSuppressPrivateCandidates() {
        return __suppressPrivateCandidates;
    }

    /** Gets whether non-relayed public interfaces should be suppressed. */
    public boolean getSuppressPublicCandidates() {
        return __suppressPublicCandidates;
    }

    /** Gets whether relayed interfaces should be suppressed. */
    public boolean getSuppressRelayCandidates() {
        return __suppressRelayCandidates;
    }

    /** Gets the tie-breaker for this agent. */
    public long getTieBreaker() {
        return __tieBreaker;
    }

    /** Gets the virtual adapters to use for filtering local addresses.  */
    public VirtualAdapter[] getVirtualAdapters() {
        return __virtualAdapters;
    }

    /** Gets the next waiting candidate pair via ICE algorithm or null. */
    ICECandidatePair getWaitingCandidatePair() {
        // search for pair
        for (final ICEMediaStream stream : __mediaStreams) {
            for (final ICEComponent component : stream.getComponents()) {
                // Only components whose check list is still Running give pairs; lists marked
                // Completed by finalProcessing are skipped.
                if (component.getCheckList().getState() == ICECheckListState.Running) {
                    for (final ICECandidatePair pair : component.getCheckList().getCandidatePairs()) {
                        if (pair.getState() == ICECandidatePairState.Waiting) {
                            // Peer credentials are copied onto the remote candidate on every pass,
                            // because they may arrive after the pair was built, for example from a
                            // late answer.
                            pair.getRemoteCandidate().setCname(stream.getPeerCname());
                            pair.getRemoteCandidate().setUsername(stream.getPeerUsername());
                            pair.getRemoteCandidate().setPassword(stream.getPeerPassword());
                            // A Waiting pair is handed out only once both username and password
                            // are known; otherwise it stays Waiting and is looked at again on the
                            // next call.
                            if (pair.getRemoteCandidate().getUsername() != null && pair.getRemoteCandidate().getPassword() != null) {
                                return pair;
                            }
                        }
                    }
                }
            }
        }
        // Null tells the check thread there is nothing to check right now. Pairs are searched by
        // stream, then component, then list order.
        return null;
    }

    /** Gets the public facing IP address to use for the community variant. */
    private String getWideRemoteIPAddress() {
        // retrieve ip addresses in use
        for (final ICEMediaStream stream : __mediaStreams) {
            for (final ICEComponent component : stream.getComponents()) {
                // The first component whose active pair has a server reflexive or relayed
                // candidate on either side decides the result.
                ICECandidatePair activePair = component.getActiveCandidatePair();
                ICECandidate localCandidate = activePair.getLocalCandidate();
                ICECandidate remoteCandidate = activePair.getRemoteCandidate();

                // use wide-facing IP addresses, if available
                if (localCandidate instanceof ICEUdpServerReflexiveCandidate || localCandidate instanceof ICEUdpRelayedCandidate || localCandidate instanceof ICETcpRelayedCandidate || remoteCandidate instanceof ICEUdpServerReflexiveCandidate || remoteCandidate instanceof ICEUdpRelayedCandidate || remoteCandidate instanceof ICETcpRelayedCandidate) {
                    // The remote candidate's IP is returned even when only the local side is
                    // reflexive or relayed.
                    return remoteCandidate.getIPAddress();
                }
            }
        }
        return null;
    }

    /** Instantiates the ICEAgent class. */
    public ICEAgent(ICEAgentRole role, TransportAddress[] serverAddresses, ICEMediaStream[] mediaStreams, String[] turnUsernames, String[] turnRealms, String[] turnPasswords, Certificate certificate, boolean enableEarlyCandidates, int earlyCandidatesTimeout, VirtualAdapter[] virtualAdapters, boolean suppressPrivateCandidates, boolean suppressPublicCandidates, boolean suppressRelayCandidates, boolean disableAutomaticReports) throws Exception {
        // default properties
        _earlyCandidateResults = new ArrayList<ICECandidate>();
        // The collections and locks are created first because the setters below call
        // updateMediaStreamProps, which reads __mediaStreams through getMediaStreams.
        _earlyCandidateResultsLock = new Object();
        __mediaStreams = new ArrayList<ICEMediaStream>();
        _stateLock = new Object();
        _peerReady = false;
        _peerReadyLock = new Object();
        _candidateArgsQueue = new ArrayList<ICELocalCandidateArgs>();
        _peerSCTPMessageArgsQueue = new ArrayList<ICEPeerSCTPMessageArgs>();
        _peerRTPPacketArgsQueue = new ArrayList<ICEPeerRTPPacketArgs>();
        _peerRTCPPacketsArgsQueue = new ArrayList<ICEPeerRTCPPacketsArgs>();
        _peerCloseArgsQueue = new ArrayList<ICEPeerCloseArgs>();
        _readyForRemoteCandidates = false;
        _remoteCandidateQueue = new ArrayList<Candidate>();
        _remoteCandidateQueueLock = new Object();
        _disconnectsRemaining = 0;
        _disconnectLock = new Object();

        // process params
        setRole(role);
        // A null server list becomes an empty array, so getServerAddresses never returns null and
        // gatherCandidates falls back to IPv4.
        setServerAddresses(serverAddresses != null ? serverAddresses : new TransportAddress[0]);
        // The desired streams are stored after setRole, so that first update touches no stream;
        // from setVirtualAdapters on, each setter also updates the desired streams.
        _desiredMediaStreams = mediaStreams;
        // A null TURN list becomes a one-element array, as do the realms and passwords below.
        _turnUsernames = turnUsernames != null ? turnUsernames : new String[] { StringExtensions.empty };
        _turnRealms = turnRealms != null ? turnRealms : new String[] { StringExtensions.empty };
        _turnPasswords = turnPasswords != null ? turnPasswords : new String[] { StringExtensions.empty };
        _dtlsCertificate = certificate;
        _earlyCandidates = enableEarlyCandidates;
        _earlyCandidatesTimeout = earlyCandidatesTimeout;
        setVirtualAdapters(virtualAdapters);
        setSuppressPrivateCandidates(suppressPrivateCandidates);
        setSuppressPublicCandidates(suppressPublicCandidates);
        setSuppressRelayCandidates(suppressRelayCandidates);
        setDisableAutomaticReports(disableAutomaticReports);

        // default values
        setGeneratedCname(SDPIceUfragAttribute.generateUfrag());
        // The username comes from the ufrag generator, and the password is derived from that
        // username, so the username must be set first.
        setGeneratedUsername(SDPIceUfragAttribute.generateUfrag());
        setGeneratedPassword(SDPIcePasswordAttribute.generatePassword(getGeneratedUsername()));
        // Eight random bytes, read in network order, give the 64-bit tie-breaker; setTieBreaker
        // pushes it to the desired streams.
        byte[] tieBreakerBytes = new byte[8];
        LockedRandomizer.nextBytes(tieBreakerBytes);
        setTieBreaker(BitAssistant.toLongNetwork(tieBreakerBytes, 0));
        for (ICEMediaStream mediaStream : _desiredMediaStreams) {
            // Each desired stream gets the agent's properties and its callbacks before encryption
            // is set up.
            updateMediaStreamProps(mediaStream);
            setMediaStreamCallbacks(mediaStream);

            // use DTLS certificate, if available
            if (mediaStream.getOfferDtls()) {
                // One certificate is shared by all DTLS streams: it is generated on first need, or
                // regenerated when expiring if auto-regeneration is on.
                if (_dtlsCertificate == null) {
                    _dtlsCertificate = Certificate.generateCertificate();
                }
                else if (_dtlsCertificate.getIsExpiring() && _dtlsCertificate.getAutoRegenerate()) {
                    _dtlsCertificate.regenerate();
                }
                mediaStream.setDtlsCertificate(_dtlsCertificate);
            }

            // Encryption is set up with the stream's own DTLS offer flag; answered streams set it
            // up later in processOfferedMediaStreams.
            mediaStream.initializeEncryption(mediaStream.getOfferDtls());
        }

        // set state
        _state = ICEAgentState.Inactive;
        final ICEAgent agent = this;
        final ICEAgent agent2 = this;
        // The check thread gets the role, a source of Waiting pairs and the conclusion callback;
        // exceptions in the source are swallowed and make it return null.
        _checkThread = new ICECheckThread(getRole(), new EmptyFunction<ICECandidatePair>() {
            public ICECandidatePair invoke() {
                try {
			        return agent.getWaitingCandidatePair();
		        }
		        catch (Exception ex) { }
                return null;
            }
        }, new EmptyAction() {
            public void invoke() {
                try {
			        agent2.concludeProcessing();
		        }
		        catch (Exception ex) { }
            }
        });
    }

    /** Processes a remote candidate. */
    private boolean performAddRemoteCandidate(int mediaIndex, SDPCandidateAttribute candidate) throws Exception {
        // validate index
        if (mediaIndex >= ArrayListExtensions.getCount(__mediaStreams)) {
            // An index at or beyond the stream count is rejected with an error log and false.
            Log.error("Candidate received with invalid media index.");
            return false;
        }
        ICEMediaStream mediaStream = ArrayListExtensions.getItem(__mediaStreams).get(mediaIndex);
        String transport = StringExtensions.toLower(candidate.getProtocol());
        // The protocol is lower-cased before the test, so "UDP" and "udp" are both accepted; any
        // other transport is dropped.
        if (!"udp".equals(transport)) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Could not add SDP candidate '{0}' for {1} stream. Non-UDP candidates are not supported.", new String[] { candidate.toString(), mediaStream.getSdpMediaType() });
            }
            return false;
        }
        // Component ids are 1-based: with two components, id 2 maps to components[1], and id 3 is
        // rejected here.
        if (candidate.getComponentId() > ArrayExtensions.getLength(mediaStream.getComponents())) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Could not add SDP candidate '{0}' for {1} stream. Component with index {2} does not exist.", new String[] { candidate.toString(), mediaStream.getSdpMediaType(), IntegerExtensions.toString(candidate.getComponentId()) });
            }
            return false;
        }

        // retrieve parameters
        ICEComponent component = mediaStream.getComponents()[candidate.getComponentId() - 1];

        // add candidate
        ICECandidate nextCandidate = ICECandidate.fromSDPCandidateAttribute(candidate, component);
        // The remote candidate carries the peer's cname and ICE credentials so checks against it
        // can be signed.
        nextCandidate.setCname(mediaStream.getPeerCname());
        nextCandidate.setUsername(mediaStream.getPeerUsername());
        nextCandidate.setPassword(mediaStream.getPeerPassword());
        component.addRemoteCandidate(nextCandidate);
        return true;
    }

    /** Updates state to reflect explicit answer for proposed media streams. */
    private void processAnsweredMediaStreams(ICEMediaStream[] answeredMediaStreams) throws Exception {
        // validate answer
        if (ArrayListExtensions.getCount(__mediaStreams) != ArrayExtensions.getLength(answeredMediaStreams)) {
            // An answer must have exactly as many streams as were offered, since streams are
            // matched by position.
            throw new Exception("Answer contained an unexpected number of media streams.");
        }
        for (int i = 0; i < ArrayExtensions.getLength(answeredMediaStreams); i++) {
            final ICEMediaStream answeredStream = answeredMediaStreams[i];
            ICEMediaStream localStream = ArrayListExtensions.getItem(__mediaStreams).get(i);
            // Disabled state, DTLS fingerprint and peer credentials are taken from the answered
            // stream at the same position.
            localStream.setDisabled(answeredStream.getDisabled());
            localStream.setRemoteFingerprintAttribute(answeredStream.getFingerprintAttribute());
            localStream.setPeerCname(answeredStream.getCname());
            localStream.setPeerUsername(answeredStream.getUsername());
            localStream.setPeerPassword(answeredStream.getPassword());
            // Local encryption modes the answer does not list are removed, leaving the
            // intersection.
            for (final EncryptionMode mode : localStream.getEncryptionModes()) {
                boolean matchingMode = false;
                for (final EncryptionMode answeredMode : answeredStream.getEncryptionModes()) {
                    if (mode == answeredMode) {
                        matchingMode = true;
                        break;
                    }
                }
                if (!matchingMode) {
                    localStream.removeEncryptionMode(mode);
                }
            }
            // A local format survives only if the answer has one with the same encoding name,
            // clock rate, encoding parameters and payload type; a match on name and rate with a
            // different payload type still removes it.
            for (final ICEMediaFormat format : localStream.getMediaFormats()) {
                boolean matchingFormat = false;
                for (final ICEMediaFormat answeredFormat : answeredStream.getMediaFormats()) {
                    String encodingName = format.getEncodingName();
                    String encodingParameters = format.getEncodingParameters();
                    if ((encodingName == null ? answeredFormat.getEncodingName() == null : encodingName.equals(answeredFormat.getEncodingName())) && format.getClockRate() == answeredFormat.getClockRate() && (encodingParameters == null ? answeredFormat.getEncodingParameters() == null : encodingParameters.equals(answeredFormat.getEncodingParameters())) && format.getRtpPayloadType() == answeredFormat.getRtpPayloadType()) {
                        matchingFormat = true;
                        break;
                    }
                }
                if (!matchingFormat) {
                    localStream.removeMediaFormat(format);
                }
            }

            // update DTLS mode
            if (localStream.getEncryptionRole() == EncryptionRole.Default) {
                // Only a Default encryption role is settled here: a Passive answer gives
                // updateEncryption(false), and any other answered role gives true.
                if (answeredStream.getEncryptionRole() == EncryptionRole.Passive) {
                    localStream.updateEncryption(false);
                }
                else {
                    localStream.updateEncryption(true);
                }
            }
        }
    }

    /** Collects the candidate for the early offer if early candidates are used, or raises it immediately. */
    private void processCandidate(ICECandidate candidate) throws Exception {
        // With early candidates, local candidates are collected for the delayed offer and never
        // raised as events.
        if (_earlyCandidates) {
            synchronized (_earlyCandidateResultsLock) {
                _earlyCandidateResults.add(candidate);
            }
        }
        else {
            // Otherwise each candidate is converted to the public Candidate form and raised at
            // once.
            raiseCandidate(candidate.toCandidate());
        }
    }

    /** Handles dead stream detection. */
    private void processDeadStream(final ICEMediaStream mediaStream) throws Exception {
        // A dead stream from any media stream disconnects the whole agent.
        raiseDeadStream(mediaStream);
    }

    /** Finishes any uncompleted processing if DTLS negotiation has successfully completed. */
    private void processDTLSFinished() throws Exception {
        // DTLS completion retries conclusion, which may have been waiting on the handshake.
        concludeProcessing();
    }

    /** Adds the remote candidates contained in an SDP message and flushes queued remote candidates. */
    private void processEarlyRemoteCandidates(SDPMessage sdpMessage) throws Exception {
        // add remote candidates
        for (int mediaIndex = 0; mediaIndex < ArrayExtensions.getLength(sdpMessage.getMediaDescriptions()); mediaIndex++) {
            final SDPMediaDescription stream = sdpMessage.getMediaDescriptions()[mediaIndex];
            for (final SDPAttribute att : stream.getMediaAttributes()) {
                if (att instanceof SDPCandidateAttribute) {
                    // The media index is the description's position; return values are ignored, so
                    // unsupported candidates are skipped.
                    performAddRemoteCandidate(mediaIndex, ((SDPCandidateAttribute) (att)));
                }
            }
        }

        // flush queue
        if (!_readyForRemoteCandidates) {
            // Queued remote candidates are added and the gate opened under the same lock
            // addRemoteCandidate uses, so no candidate is queued after the drain.
            synchronized (_remoteCandidateQueueLock) {
                if (!_readyForRemoteCandidates) {
                    for (Candidate candidate : _remoteCandidateQueue) {
                        performAddRemoteCandidate(candidate.getSdpMediaIndex().getValue(), ((SDPCandidateAttribute) (SDPAttribute.parse(candidate.getSdpCandidateAttribute()))));
                    }
                    _remoteCandidateQueue.clear();
                    _readyForRemoteCandidates = true;
                }
            }
        }
    }

    /** Handles local candidate detection. */
    private void processLocalCandidate(ICECandidate candidate) throws Exception {
        // Local candidates from a stream go through raiseLocalCandidate's queue before any event
        // is raised.
        raiseLocalCandidate(candidate);
    }

    /** Builds locally-matching stream definitions based on remote streams. */
    private ICEMediaStream[] processOfferedMediaStreams(ICEMediaStream[] offeredMediaStreams) throws Exception {
        ArrayList<ICEMediaStream> localStreams = new ArrayList<ICEMediaStream>();

        // create answer
        for (final ICEMediaStream offeredStream : offeredMediaStreams) {
            // Defaults for an offered stream that matches no desired stream: no DTLS, with
            // multiplexing on.
            boolean useDtls = false;
            boolean multiplexRtpRtcp = true;
            ICEMediaStream localStream = null;
            for (final ICEMediaStream mediaStream : _desiredMediaStreams) {
                String mediaType = mediaStream.getSdpMediaType();
                StreamProtocol protocol = mediaStream.getProtocol();
                // A desired stream is a candidate only with the same media type and protocol; the
                // first one that passes all checks below is used.
                if ((mediaType == null ? offeredStream.getSdpMediaType() == null : mediaType.equals(offeredStream.getSdpMediaType())) && protocol == offeredStream.getProtocol()) {
                    // DTLS and RTP/RTCP multiplexing are each used only when both sides want them.
                    useDtls = mediaStream.getOfferDtls() && offeredStream.getOfferDtls();
                    multiplexRtpRtcp = mediaStream.getMultiplexRtpRtcp() && offeredStream.getMultiplexRtpRtcp();

                    // validate handshake
                    if (ArrayExtensions.getLength(offeredStream.getEncryptionModes()) > 0 || useDtls) {
                        // pull matching formats
                        ArrayList<ICEMediaFormat> matchingFormats = new ArrayList<ICEMediaFormat>();
                        // Formats match on name, clock rate and parameters but not payload type,
                        // and the offered format is kept, so the answer reuses the offerer's
                        // payload numbers.
                        for (final ICEMediaFormat offeredFormat : offeredStream.getMediaFormats()) {
                            for (final ICEMediaFormat format : mediaStream.getMediaFormats()) {
                                String encodingName = format.getEncodingName();
                                String encodingParameters = format.getEncodingParameters();
                                if ((encodingName == null ? offeredFormat.getEncodingName() == null : encodingName.equals(offeredFormat.getEncodingName())) && format.getClockRate() == offeredFormat.getClockRate() && (encodingParameters == null ? offeredFormat.getEncodingParameters() == null : encodingParameters.equals(offeredFormat.getEncodingParameters()))) {
                                    matchingFormats.add(offeredFormat);
                                    break;
                                }
                            }
                        }

                        // pull matching encryption modes
                        ArrayList<EncryptionMode> matchingEncryptionModes = new ArrayList<EncryptionMode>();
                        // Common encryption modes are kept in the offer's order.
                        for (final EncryptionMode offeredEncryptionMode : offeredStream.getEncryptionModes()) {
                            for (final EncryptionMode encryptionMode : mediaStream.getEncryptionModes()) {
                                if (encryptionMode == offeredEncryptionMode) {
                                    matchingEncryptionModes.add(offeredEncryptionMode);
                                    break;
                                }
                            }
                        }

                        // create stream
                        boolean isMatch = true;
                        // An SCTP stream needs the same SCTP protocol on both sides and DTLS.
                        if (mediaStream.getProtocol() == StreamProtocol.Sctp) {
                            if (mediaStream.getSctpProtocol() == null ? offeredStream.getSctpProtocol() != null : !mediaStream.getSctpProtocol().equals(offeredStream.getSctpProtocol())) {
                                isMatch = false;
                            }
                            if (!useDtls) {
                                isMatch = false;
                            }
                        }
                        else {
                            // An RTP stream needs at least one common format and either DTLS or a
                            // common encryption mode.
                            if (ArrayListExtensions.getCount(matchingFormats) == 0) {
                                isMatch = false;
                            }
                            if (!useDtls && ArrayListExtensions.getCount(matchingEncryptionModes) == 0) {
                                isMatch = false;
                            }
                        }
                        if (isMatch) {
                            // With DTLS no other encryption mode is listed; otherwise only the
                            // first common mode in offer order is answered.
                            EncryptionMode[] encryptionModes = useDtls ? new EncryptionMode[0] : new EncryptionMode[] { ArrayListExtensions.getItem(matchingEncryptionModes).get(0) };
                            Direction direction = mediaStream.getDirection();
                            // A SendReceive preference is mirrored to fit the offer: a ReceiveOnly
                            // offer gives SendOnly, a SendOnly offer gives ReceiveOnly, and
                            // anything else is kept.
                            if (direction == Direction.SendReceive) {
                                if (offeredStream.getDirection() == Direction.ReceiveOnly) {
                                    direction = Direction.SendOnly;
                                }
                                else if (offeredStream.getDirection() == Direction.SendOnly) {
                                    direction = Direction.ReceiveOnly;
                                }
                            }
                            EncryptionRole role = mediaStream.getEncryptionRole();
                            // A Default role takes the opposite of the offer: an Active offer
                            // makes this side Passive, and any other offered role makes it Active.
                            if (role == EncryptionRole.Default) {
                                if (offeredStream.getEncryptionRole() == EncryptionRole.Active) {
                                    role = EncryptionRole.Passive;
                                }
                                else {
                                    role = EncryptionRole.Active;
                                }
                            }
                            // The answered stream keeps the offered stream's index, so media
                            // indexes match the offer's order.
                            localStream = new ICEMediaStream(getServerAddresses(), matchingFormats.toArray(new ICEMediaFormat[0]), mediaStream.getSdpMediaType(), mediaStream.getProtocol(), mediaStream.getRtpMode(), direction, encryptionModes, role, useDtls, multiplexRtpRtcp, mediaStream.getSctpProtocol(), mediaStream.getSctpChannelCount(), mediaStream.getSctpPort(), mediaStream.getSctpMaxMessageSize(), offeredStream.getIndex());
                            // Port range, packet queue limit, keep-alive setting and dynamic
                            // properties are copied from the desired stream, since the constructor
                            // does not take them.
                            localStream._portMin = mediaStream._portMin;
                            localStream._portMax = mediaStream._portMax;
                            localStream._maxQueuedPackets = mediaStream._maxQueuedPackets;
                            localStream.setDisableKeepAliveThread(mediaStream.getDisableKeepAliveThread());
                            localStream.setDynamicProperties(mediaStream.getDynamicProperties());
                            if (useDtls) {
                                // The remote fingerprint is kept only when DTLS is in use.
                                localStream.setRemoteFingerprintAttribute(offeredStream.getFingerprintAttribute());
                            }
                            break;
                        }
                    }
                }
            }

            // disable stream if no match was found
            if (localStream == null) {
                // With no match the answer still has a stream in this position: a copy of the
                // offered stream, marked Inactive and disabled, so stream counts and order agree.
                localStream = new ICEMediaStream(getServerAddresses(), offeredStream.getMediaFormats(), offeredStream.getSdpMediaType(), offeredStream.getProtocol(), offeredStream.getRtpMode(), Direction.Inactive, offeredStream.getEncryptionModes(), offeredStream.getEncryptionRole(), offeredStream.getOfferDtls(), offeredStream.getMultiplexRtpRtcp(), offeredStream.getSctpProtocol(), offeredStream.getSctpChannelCount(), offeredStream.getSctpPort(), offeredStream.getSctpMaxMessageSize(), offeredStream.getIndex());
                localStream.setDisabled(true);
            }

            // update props and callbacks
            localStream.setPeerCname(offeredStream.getCname());
            // Peer credentials come from the offered stream; doICE may later overwrite them with
            // session-level values.
            localStream.setPeerUsername(offeredStream.getUsername());
            localStream.setPeerPassword(offeredStream.getPassword());
            // Every answered stream, matched or not, gets the agent's properties and callbacks.
            updateMediaStreamProps(localStream);
            setMediaStreamCallbacks(localStream);

            // use DTLS certificate, if available
            if (localStream.getOfferDtls()) {
                // Same shared-certificate rule as in the constructor.
                if (_dtlsCertificate == null) {
                    _dtlsCertificate = Certificate.generateCertificate();
                }
                else if (_dtlsCertificate.getIsExpiring() && _dtlsCertificate.getAutoRegenerate()) {
                    _dtlsCertificate.regenerate();
                }
                localStream.setDtlsCertificate(_dtlsCertificate);
            }

            // Encryption follows the negotiated DTLS flag; for an unmatched stream useDtls stays
            // false.
            localStream.initializeEncryption(useDtls);

            // update crypto attributes, if available
            if (offeredStream.getCryptoAttributes() != null && localStream.getCryptoAttributes() != null) {
                for (SDPCryptoAttribute offeredAtt : offeredStream.getCryptoAttributes()) {
                    for (SDPCryptoAttribute localAtt : localStream.getCryptoAttributes()) {
                        // Each local crypto attribute takes the tag of the offered attribute with
                        // the same suite, so the answer refers to the offered tags.
                        if (offeredAtt.getCryptoSuite() == null ? localAtt.getCryptoSuite() == null : offeredAtt.getCryptoSuite().equals(localAtt.getCryptoSuite())) {
                            localAtt.setTag(offeredAtt.getTag());
                        }
                    }
                }
            }
            localStreams.add(localStream);
        }

        // The result has one stream per offered stream, in offer order.
        return localStreams.toArray(new ICEMediaStream[0]);
    }

    /** Handles peer close and provides no exception handling. */
    private void processPeerClose(final String reason) throws Exception {
        // A peer close is queued until the agent comes up; see raisePeerClose.
        raisePeerClose(reason);
    }

    /** Disconnects ICE and dispatches an on-down call. */
    private void processPeerCloseArgs(final String reason) throws Exception {
        // The disconnect args carry a completion handler that raises down again with the reason
        // when no exception occurred, beyond the down that disconnect itself raises.
        ICEDisconnectArgs args = new ICEDisconnectArgs(reason);
        final ICEAgent agent = this;
        args.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() {
            public void invoke(final ICEDisconnectCompleteArgs e) {
                try {
			        agent.processPeerCloseArgsComplete(e);
		        }
		        catch (Exception ex) { }
            }
        });
        disconnect(args);
    }

    /** Dispatches on-down event if the disconnect succeeded. */
    private void processPeerCloseArgsComplete(ICEDisconnectCompleteArgs e) {
        // A failed disconnect has already raised down in disconnect's catch block, so nothing more
        // happens here.
        if (e.getException() == null) {
            raiseDown(e.getReason(), false, false);
        }
    }

    /** Handles processing peer RTCP packets once the client has come up. */
    private void processPeerRTCPPackets(RTCPPacket[] rtcpPackets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream) {
        // Null packet arrays are ignored.
        if (rtcpPackets != null) {
            raiseReceiveRTCP(mediaStream, rtcpPackets);
        }
    }

    /** Handles processing peer RTP packets once the client has come up. */
    private void processPeerRTPPacket(RTPPacket rtpPacket, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream) {
        // Null packets are ignored rather than raised.
        if (rtpPacket != null) {
            raiseReceiveRTP(mediaStream, mediaFormat, rtpPacket);
        }
    }

    /** Handles processing peer SCTP messages once the client has come up. */
    private void processPeerSCTPMessage(SCTPMessage sctpMessage, int channelIndex, ICEMediaStream mediaStream) {
        // Null messages are ignored.
        if (sctpMessage != null) {
            raiseReceiveSCTP(mediaStream, sctpMessage, channelIndex);
        }
    }

    /** Handles relay failure detection. */
    private void processRelayFailure(final ICEMediaStream mediaStream) throws Exception {
        // A relay failure from any stream disconnects the whole agent.
        raiseRelayFailure(mediaStream);
    }

    /** Passes on RTCP packets. */
    private void processRTCPPackets(RTCPPacket[] rtcpPackets, final ICECandidate candidate, TransportAddress remoteAddress, final ICEMediaStream mediaStream) {
        // Incoming RTCP goes through the Completing gate before reaching handlers.
        raisePeerRTCPPackets(rtcpPackets, candidate, remoteAddress, mediaStream);
    }

    /** Passes on RTP packets. */
    private void processRTPPacket(RTPPacket rtpPacket, final ICECandidate candidate, TransportAddress remoteAddress, final ICEMediaFormat mediaFormat, final ICEMediaStream mediaStream) {
        // Incoming RTP goes through the same gate.
        raisePeerRTPPacket(rtpPacket, candidate, remoteAddress, mediaFormat, mediaStream);
    }

    /** Finishes any uncompleted processing if SCTP initialization has successfully completed. */
    private void processSCTPFinished() throws Exception {
        concludeProcessing();
    }

    /** Passes on SCTP messages. */
    private void processSCTPMessage(SCTPMessage sctpMessage, int channelIndex, ICEMediaStream mediaStream) {
        // Incoming SCTP messages go through the same gate.
        raisePeerSCTPMessage(sctpMessage, channelIndex, mediaStream);
    }

    /** Handles STUN message processing once the client has come up. */
    private void processSTUNMessage(STUNMessage stunMessage, ICECandidate candidate, TransportAddress remoteAddress) throws Exception {
        // Each STUN request a stream receives can add or nominate a candidate pair.
        updateCandidatePair(stunMessage, candidate, remoteAddress);
    }

    private void raiseAcceptComplete() {
        // _acceptArgs is always set before this is called, so only the handler needs a null check.
        if (_acceptArgs.getOnComplete() != null) {
            ICEAcceptCompleteArgs e = new ICEAcceptCompleteArgs();
            e.setOfferAnswer(_acceptArgs.getOfferAnswer());
            e.setDynamicProperties(_acceptArgs.getDynamicProperties());
            _acceptArgs.getOnComplete().invoke(e);
        }
    }

    private void raiseAcceptFailure(Exception exception) {
        // The failure args carry the original offer or answer and the exception.
        if (_acceptArgs.getOnFailure() != null) {
            ICEAcceptFailureArgs e = new ICEAcceptFailureArgs();
            e.setOfferAnswer(_acceptArgs.getOfferAnswer());
            e.setDynamicProperties(_acceptArgs.getDynamicProperties());
            e.setException(exception);
            _acceptArgs.getOnFailure().invoke(e);
        }
    }

    private void raiseAcceptSuccess() {
        if (_acceptArgs.getOnSuccess() != null) {
            ICEAcceptSuccessArgs e = new ICEAcceptSuccessArgs();
            e.setOfferAnswer(_acceptArgs.getOfferAnswer());
            e.setDynamicProperties(_acceptArgs.getDynamicProperties());
            // On the answering side create has not yet run when accept finishes, so this array is
            // empty there.
            e.setMediaStreams(__mediaStreams.toArray(new ICEMediaStream[0]));
            _acceptArgs.getOnSuccess().invoke(e);
        }
    }

    private void raiseCandidate(Candidate candidate) {
        // The delegate is read once into a local, so a handler removed on another thread cannot
        // leave a null between the check and the call.
        SingleAction<ICEAgentCandidateArgs> onCandidate = _onCandidate;
        if (onCandidate != null) {
            ICEAgentCandidateArgs e = new ICEAgentCandidateArgs();
            e.setCandidate(candidate);
            e.setDynamicProperties(super.getDynamicProperties());
            onCandidate.invoke(e);
        }
    }

    private void raiseCreateComplete() {
        // _createArgs is set before any create event, so only the handler needs a null check.
        if (_createArgs.getOnComplete() != null) {
            ICECreateCompleteArgs e = new ICECreateCompleteArgs();
            e.setDynamicProperties(_createArgs.getDynamicProperties());
            _createArgs.getOnComplete().invoke(e);
        }
    }

    private void raiseCreateFailure(Exception exception) {
        // The failure args carry the exception that stopped building the offer or answer.
        if (_createArgs.getOnFailure() != null) {
            ICECreateFailureArgs e = new ICECreateFailureArgs();
            e.setDynamicProperties(_createArgs.getDynamicProperties());
            e.setException(exception);
            _createArgs.getOnFailure().invoke(e);
        }
    }

    private void raiseCreateSuccess(OfferAnswer offerAnswer) {
        // The success args carry the SDP text built in finishCreate.
        if (_createArgs.getOnSuccess() != null) {
            ICECreateSuccessArgs e = new ICECreateSuccessArgs();
            e.setDynamicProperties(_createArgs.getDynamicProperties());
            e.setOfferAnswer(offerAnswer);
            _createArgs.getOnSuccess().invoke(e);
        }
    }

    /** Handles dead stream detection. */
    void raiseDeadStream(final ICEMediaStream mediaStream) throws Exception {
        // The reason names the stream's media type; the disconnect sets the dead stream flag.
        ICEDisconnectArgs args = new ICEDisconnectArgs(StringExtensions.format("Dead stream detected ({0}).", mediaStream.getSdpMediaType()));
        final ICEAgent agent = this;
        args.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() {
            public void invoke(final ICEDisconnectCompleteArgs e) {
                try {
			        agent.raiseDeadStreamComplete(e);
		        }
		        catch (Exception ex) { }
            }
        });
        disconnect(args, true, false);
    }

    /** Dispatches on-down event if the disconnect succeeded. */
    private void raiseDeadStreamComplete(ICEDisconnectCompleteArgs e) {
        // On a clean disconnect, down is raised again with the dead stream flag set.
        if (e.getException() == null) {
            raiseDown(e.getReason(), true, false);
        }
    }

    /** Handles completion of a disconnect operation. */
    private void raiseDisconnectComplete(final ICEDisconnectArgs disconnectArgs, final Exception exception) {
        // Null args or a missing handler make this a no-op, so disconnectComplete can call it
        // whatever state it finds.
        if (disconnectArgs != null && disconnectArgs.getOnComplete() != null) {
            ICEDisconnectCompleteArgs args = new ICEDisconnectCompleteArgs();
            args.setDynamicProperties(disconnectArgs.getDynamicProperties());
            args.setReason(disconnectArgs.getReason());
            args.setException(exception);
            disconnectArgs.getOnComplete().invoke(args);
        }
    }

    /** Marks the media streams as completed and raises the down event. */
    private void raiseDown(String reason, boolean isDeadStream, boolean isRelayFailure) {
        // Streams are marked completed before listeners hear of the down event.
        for (ICEMediaStream mediaStream : __mediaStreams) {
            mediaStream.setCompleted();
        }
        // Read once into a local, as in raiseCandidate.
        SingleAction<ICEAgentDownArgs> onDown = _onDown;
        if (onDown != null) {
            ICEAgentDownArgs e = new ICEAgentDownArgs();
            e.setReason(reason);
            e.setDynamicProperties(super.getDynamicProperties());
            e.setDeadStreamDetected(isDeadStream);
            e.setRelayFailureDetected(isRelayFailure);
            onDown.invoke(e);
        }
    }

    private void raiseInit() {
        // The init args carry this agent's role.
        SingleAction<ICEAgentInitArgs> onInit = _onInit;
        if (onInit != null) {
            ICEAgentInitArgs e = new ICEAgentInitArgs();
            e.setRole(getRole());
            e.setDynamicProperties(super.getDynamicProperties());
            onInit.invoke(e);
        }
    }

    private ICELocalAddress[] raiseLocalAddresses(ICELocalAddress[] localAddresses) {
        SingleAction<ICEAgentLocalAddressesArgs> onLocalAddresses = _onLocalAddresses;
        if (onLocalAddresses != null) {
            ICEAgentLocalAddressesArgs e = new ICEAgentLocalAddressesArgs();
            e.setLocalAddresses(localAddresses);
            e.setDynamicProperties(super.getDynamicProperties());
            onLocalAddresses.invoke(e);
            // The handler's array replaces the input, so a handler can drop or add addresses.
            return e.getLocalAddresses();
        }
        return localAddresses;
    }

    /** Fires local candidate events or queues them for delayed forwarding until peer has been processed. */
    void raiseLocalCandidate(ICECandidate candidate) throws Exception {
        // Candidates are queued only while the peer is not ready and early candidates are off;
        // with early candidates they are collected at once. The flag is read again under the lock
        // that doICE uses to drain the queue.
        if (!_peerReady && !_earlyCandidates) {
            synchronized (_peerReadyLock) {
                if (!_peerReady) {
                    ICELocalCandidateArgs args = new ICELocalCandidateArgs();
                    args.setCandidate(candidate);
                    _candidateArgsQueue.add(args);
                    return;
                }
            }
        }
        processCandidate(candidate);
    }

    /** Fires peer close event or queues them for delayed forwarding until peer has been processed. */
    void raisePeerClose(final String reason) throws Exception {
        synchronized (_stateLock) {
            // Before Completing a peer close is queued; concludeProcessing replays it after
            // raising up.
            if (_state != ICEAgentState.Completing && _state != ICEAgentState.Completed) {
                ICEPeerCloseArgs args = new ICEPeerCloseArgs();
                args.setReason(reason);
                _peerCloseArgsQueue.add(args);
                return;
            }
        }
        processPeerCloseArgs(reason);
    }

    /** Fires peer RTCP packets events or queues them for delayed forwarding until peer has been processed. */
    void raisePeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream) {
        synchronized (_stateLock) {
            // RTCP arriving before the agent is up is queued with its local candidate, remote
            // address and stream.
            if (_state != ICEAgentState.Completing && _state != ICEAgentState.Completed) {
                ICEPeerRTCPPacketsArgs args = new ICEPeerRTCPPacketsArgs();
                args.setPackets(packets);
                args.setLocalCandidate(localCandidate);
                args.setRemoteAddress(remoteAddress);
                args.setMediaStream(mediaStream);
                _peerRTCPPacketsArgsQueue.add(args);
                return;
            }
        }
        processPeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
    }

    /** Fires peer RTP packet events or queues them for delayed forwarding until peer has been processed. */
    void raisePeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream) {
        synchronized (_stateLock) {
            // RTP is queued with its media format so it can be raised later exactly as if it had
            // just arrived.
            if (_state != ICEAgentState.Completing && _state != ICEAgentState.Completed) {
                ICEPeerRTPPacketArgs args = new ICEPeerRTPPacketArgs();
                args.setPacket(packet);
                args.setLocalCandidate(localCandidate);
                args.setRemoteAddress(remoteAddress);
                args.setMediaStream(mediaStream);
                args.setMediaFormat(mediaFormat);
                _peerRTPPacketArgsQueue.add(args);
                return;
            }
        }
        processPeerRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, mediaStream);
    }

    /** Fires peer SCTP message events or queues them for delayed forwarding until peer has been processed. */
    void raisePeerSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream) {
        synchronized (_stateLock) {
            // SCTP messages are queued with their channel index.
            if (_state != ICEAgentState.Completing && _state != ICEAgentState.Completed) {
                ICEPeerSCTPMessageArgs args = new ICEPeerSCTPMessageArgs();
                args.setMessage(message);
                args.setChannelIndex(channelIndex);
                args.setMediaStream(mediaStream);
                _peerSCTPMessageArgsQueue.add(args);
                return;
            }
        }
        processPeerSCTPMessage(message, channelIndex, mediaStream);
    }

    /** Formats and fires RTCP packets event. */
    private void raiseReceiveRTCP(ICEMediaStream mediaStream, RTCPPacket[] rtcpPackets) {
        // The media index is the stream's overall position; the stream index counts only earlier
        // streams of the same media type. With audio, video, audio, the third stream has media
        // index 2 and stream index 1.
        int mediaIndex = mediaStream.getIndex();
        int streamIndex = mediaStream.getIndex();
        ICEMediaStream[] mediaStreams = getMediaStreams();
        int precedingStreams = streamIndex;
        for (int i = 0; i < precedingStreams; i++) {
            String localMediaType = mediaStreams[i].getSdpMediaType();
            if (localMediaType == null ? mediaStream.getSdpMediaType() != null : !localMediaType.equals(mediaStream.getSdpMediaType())) {
                streamIndex--;
            }
        }
        // The handler gets both indexes, the stream itself and the packets.
        SingleAction<ICEAgentReceiveRTCPArgs> onReceiveRTCP = _onReceiveRTCP;
        if (onReceiveRTCP != null) {
            ICEAgentReceiveRTCPArgs e = new ICEAgentReceiveRTCPArgs();
            e.setMediaStream(mediaStream);
            e.setPackets(rtcpPackets);
            e.setStreamIndex(streamIndex);
            e.setMediaIndex(mediaIndex);
            e.setDynamicProperties(super.getDynamicProperties());
            onReceiveRTCP.invoke(e);
        }
    }

    /** Formats and raises RTP packet event. */
    private void raiseReceiveRTP(ICEMediaStream mediaStream, ICEMediaFormat format, RTPPacket rtpPacket) {
        // Same index calculation as for RTCP.
        int mediaIndex = mediaStream.getIndex();
        int streamIndex = mediaStream.getIndex();
        ICEMediaStream[] mediaStreams = getMediaStreams();
        int precedingStreams = streamIndex;
        for (int i = 0; i < precedingStreams; i++) {
            String localMediaType = mediaStreams[i].getSdpMediaType();
            if (localMediaType == null ? mediaStream.getSdpMediaType() != null : !localMediaType.equals(mediaStream.getSdpMediaType())) {
                streamIndex--;
            }
        }
        SingleAction<ICEAgentReceiveRTPArgs> onReceiveRTP = _onReceiveRTP;
        if (onReceiveRTP != null) {
            ICEAgentReceiveRTPArgs e = new ICEAgentReceiveRTPArgs();
            e.setMediaStream(mediaStream);
            e.setMediaFormat(format);
            e.setPacket(rtpPacket);
            e.setStreamIndex(streamIndex);
            e.setMediaIndex(mediaIndex);
            e.setDynamicProperties(super.getDynamicProperties());
            onReceiveRTP.invoke(e);
        }
    }

    /** Formats and raises SCTP message event. */
    private void raiseReceiveSCTP(ICEMediaStream mediaStream, SCTPMessage message, int channelIndex) {
        // Same index calculation, with the SCTP channel index passed along.
        int mediaIndex = mediaStream.getIndex();
        int streamIndex = mediaStream.getIndex();
        ICEMediaStream[] mediaStreams = getMediaStreams();
        int precedingStreams = streamIndex;
        for (int i = 0; i < precedingStreams; i++) {
            String localMediaType = mediaStreams[i].getSdpMediaType();
            if (localMediaType == null ? mediaStream.getSdpMediaType() != null : !localMediaType.equals(mediaStream.getSdpMediaType())) {
                streamIndex--;
            }
        }
        SingleAction<ICEAgentReceiveSCTPArgs> onReceiveSCTP = _onReceiveSCTP;
        if (onReceiveSCTP != null) {
            ICEAgentReceiveSCTPArgs e = new ICEAgentReceiveSCTPArgs();
            e.setMediaStream(mediaStream);
            e.setMessage(message);
            e.setChannelIndex(channelIndex);
            e.setStreamIndex(streamIndex);
            e.setMediaIndex(mediaIndex);
            e.setDynamicProperties(super.getDynamicProperties());
            onReceiveSCTP.invoke(e);
        }
    }

    /** Handles relay failure detection. */
    void raiseRelayFailure(final ICEMediaStream mediaStream) throws Exception {
        // The reason names the media type; the disconnect sets the relay failure flag.
        ICEDisconnectArgs args = new ICEDisconnectArgs(StringExtensions.format("Relay failure detected ({0}).", mediaStream.getSdpMediaType()));
        final ICEAgent agent = this;
        args.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() {
            public void invoke(final ICEDisconnectCompleteArgs e) {
                try {
			        agent.raiseRelayFailureComplete(e);
		        }
		        catch (Exception ex) { }
            }
        });
        disconnect(args, false, true);
    }

    /** Dispatches on-down event if the disconnect succeeded. */
    private void raiseRelayFailureComplete(ICEDisconnectCompleteArgs e) {
        // On a clean disconnect, down is raised again with the relay failure flag.
        if (e.getException() == null) {
            raiseDown(e.getReason(), false, true);
        }
    }

    /** Marks the media streams as completed and raises the up event. */
    private void raiseUp() {
        // Streams are marked completed before the up event, which carries the role and a snapshot
        // of the streams.
        for (ICEMediaStream mediaStream : __mediaStreams) {
            mediaStream.setCompleted();
        }
        SingleAction<ICEAgentUpArgs> onUp = _onUp;
        if (onUp != null) {
            ICEAgentUpArgs e = new ICEAgentUpArgs();
            e.setRole(getRole());
            e.setMediaStreams(getMediaStreams());
            e.setDynamicProperties(super.getDynamicProperties());
            onUp.invoke(e);
        }
    }

    /** Raised when a new candidate has been found. */
    public void removeOnCandidate(SingleAction<ICEAgentCandidateArgs> value) {
        // Delegate.remove drops the handler from the combined chain; the same applies to the
        // remove methods below.
        _onCandidate = Delegate.remove(_onCandidate, value);
    }

    /** Raised when the agent has goes down. */
    public void removeOnDown(SingleAction<ICEAgentDownArgs> value) {
        _onDown = Delegate.remove(_onDown, value);
    }

    /** Raised when the ICE agent is ready to begin its connectivity checks. */
    public void removeOnInit(SingleAction<ICEAgentInitArgs> value) {
        _onInit = Delegate.remove(_onInit, value);
    }

    /** Raised when local addresses are used. */
    public void removeOnLocalAddresses(SingleAction<ICEAgentLocalAddressesArgs> value) {
        _onLocalAddresses = Delegate.remove(_onLocalAddresses, value);
    }

    /** Raised when the agent receives an RTCP packet. */
    public void removeOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value) {
        _onReceiveRTCP = Delegate.remove(_onReceiveRTCP, value);
    }

    /** Raised when the agent receives an RTP packet. */
    public void removeOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value) {
        _onReceiveRTP = Delegate.remove(_onReceiveRTP, value);
    }

    /** Raised when the agent receives an SCTP message. */
    public void removeOnReceiveSCTP(SingleAction<ICEAgentReceiveSCTPArgs> value) {
        _onReceiveSCTP = Delegate.remove(_onReceiveSCTP, value);
    }

    /** Raised when the agent has come up. */
    public void removeOnUp(SingleAction<ICEAgentUpArgs> value) {
        _onUp = Delegate.remove(_onUp, value);
    }

    /** Sends an RTCP packet to an established peer. */
    public int sendRTCP(RTCPPacket[] packets, final int index) throws Exception {
        synchronized (_stateLock) {
            // Before the agent is Completing nothing is sent, and -1 is returned.
            if (!(_state == ICEAgentState.Completing || _state == ICEAgentState.Completed)) {
                return -1;
            }
        }

        // send packets
        ICEMediaStream stream = getMediaStreams()[index];
        // The index is a position in getMediaStreams, so an index out of range throws before this
        // check.
        if (stream != null) {
            if (stream.getDisabled()) {
                // Sending on a stream the peer rejected in negotiation throws instead of returning
                // -1.
                throw new Exception("Cannot send. Media stream is unsupported by peer.");
            }
            try {
                // The stream's result is passed back to the caller.
                return stream.sendRTCP(packets);
            }
            catch (Exception ex) {
                // A send failure disconnects the agent and returns -1; the exception is not passed
                // on.
                disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send RTCP. {0}", ex.getMessage())));
            }
        }
        return -1;
    }

    /** Sends an RTP packet to an established peer. */
    public int sendRTP(RTPPacket packet, byte payloadType, final int index) throws Exception {
        synchronized (_stateLock) {
            if (!(_state == ICEAgentState.Completing || _state == ICEAgentState.Completed)) {
                return -1;
            }
        }

        // send packet
        ICEMediaStream stream = getMediaStreams()[index];
        if (stream != null) {
            if (stream.getDisabled()) {
                throw new Exception("Cannot send. Media stream is unsupported by peer.");
            }
            // The payload type is written into the caller's packet before sending.
            packet.setPayloadType(payloadType);
            try {
                return stream.sendRTP(packet);
            }
            catch (Exception ex) {
                // Same disconnect-and-return -1 handling as RTCP.
                disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send RTP. {0}", ex.getMessage())));
            }
        }
        return -1;
    }

    /** Sends an SCTP message to an established peer. */
    public void sendSCTP(SendSCTPArgs sendArgs, int index) throws Exception {
        synchronized (_stateLock) {
            if (!(_state == ICEAgentState.Completing || _state == ICEAgentState.Completed)) {
                // Unlike RTP and RTCP, sending SCTP before Completing throws instead of returning
                // -1.
                throw new Exception("Media stream is not ready.");
            }
        }

        // send message
        ICEMediaStream stream = getMediaStreams()[index];
        // This stream is used without a null check.
        if (stream.getDisabled()) {
            throw new Exception("Media stream is unsupported by peer.");
        }
        try {
            stream.sendSCTP(sendArgs);
        }
        catch (Exception ex) {
            // The agent is disconnected and the send exception is thrown again to the caller.
            disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send SCTP. {0}", ex.getMessage())));
            throw ex;
        }
    }

    /** Sets whether automatic STUN/TURN discoveries/reports are disabled. */
    private void setDisableAutomaticReports(boolean value) {
        // Each setter pushes the new value to every current and desired stream.
        __disableAutomaticReports = value;
        updateMediaStreamProps();
    }

    /** Sets the CNAME for this agent. */
    private void setGeneratedCname(String value) {
        __generatedCname = value;
        // Runs during construction, when only the desired streams exist.
        updateMediaStreamProps();
    }

    /** Sets the password for this agent. */
    private void setGeneratedPassword(String value) {
        __generatedPassword = value;
        updateMediaStreamProps();
    }

    /** Sets the username for this agent. */
    private void setGeneratedUsername(String value) {
        __generatedUsername = value;
        updateMediaStreamProps();
    }

    /** Sets the media stream callbacks. */
    private void setMediaStreamCallbacks(final ICEMediaStream mediaStream) throws Exception {
        final ICEAgent agent = this;
        // Each stream event is forwarded to an agent method; exceptions are swallowed in each
        // adapter, so a stream never sees failures from the agent.
        mediaStream.setOnDeadStream(new SingleAction<ICEMediaStream>() {
            public void invoke(final ICEMediaStream deadStream) {
                try {
			        agent.processDeadStream(deadStream);
		        }
		        catch (Exception ex) { }
            }
        });
        final ICEAgent agent2 = this;
        mediaStream.setOnRelayFailure(new SingleAction<ICEMediaStream>() {
            public void invoke(final ICEMediaStream failedStream) {
                try {
			        agent2.processRelayFailure(failedStream);
		        }
		        catch (Exception ex) { }
            }
        });
        final ICEAgent agent3 = this;
        // STUN requests feed updateCandidatePair through processSTUNMessage.
        mediaStream.setOnSTUNMessage(new Action3<STUNMessage, ICECandidate, TransportAddress>() {
            public void invoke(final STUNMessage message, final ICECandidate candidate, final TransportAddress remoteAddress) {
                try {
			        agent3.processSTUNMessage(message, candidate, remoteAddress);
		        }
		        catch (Exception ex) { }
            }
        });
        final ICEAgent agent4 = this;
        mediaStream.setOnRTPPacket(new Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream>() {
            public void invoke(final RTPPacket packet, final ICECandidate candidate, final TransportAddress remoteAddress, final ICEMediaFormat mediaFormat, final ICEMediaStream nextMediaStream) {
                try {
			        agent4.processRTPPacket(packet, candidate, remoteAddress, mediaFormat, nextMediaStream);
		        }
		        catch (Exception ex) { }
            }
        });
        final ICEAgent agent5 = this;
        mediaStream.setOnRTCPPackets(new Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream>() {
            public void invoke(final RTCPPacket[] packets, final ICECandidate candidate, final TransportAddress remoteAddress, final ICEMediaStream nextMediaStream) {
                try {
			        agent5.processRTCPPackets(packets, candidate, remoteAddress, nextMediaStream);
		        }
		        catch (Exception ex) { }
            }
        });
        final ICEAgent agent6 = this;
        // The boxed channel index is unboxed when passed on.
        mediaStream.setOnSCTPMessage(new Action3<SCTPMessage, Integer, ICEMediaStream>() {
            public void invoke(final SCTPMessage message, final Integer channelIndex, final ICEMediaStream nextMediaStream) {
                try {
			        agent6.processSCTPMessage(message, channelIndex, nextMediaStream);
		        }
		        catch (Exception ex) { }
            }
        });
        final ICEAgent agent7 = this;
        mediaStream.setOnLocalCandidate(new SingleAction<ICECandidate>() {
            public void invoke(final ICECandidate candidate) {
                try {
			        agent7.processLocalCandidate(candidate);
		        }
		        catch (Exception ex) { }
            }
        });
        final ICEAgent agent8 = this;
        mediaStream.setOnPeerClose(new SingleAction<String>() {
            public void invoke(final String reason) {
                try {
			        agent8.processPeerClose(reason);
		        }
		        catch (Exception ex) { }
            }
        });
        final ICEAgent agent9 = this;
        // DTLS and SCTP completion both call concludeProcessing again.
        mediaStream.setOnDTLSFinished(new EmptyAction() {
            public void invoke() {
                try {
			        agent9.processDTLSFinished();
		        }
		        catch (Exception ex) { }
            }
        });
        final ICEAgent agent10 = this;
        mediaStream.setOnSCTPFinished(new EmptyAction() {
            public void invoke() {
                try {
			        agent10.processSCTPFinished();
		        }
		        catch (Exception ex) { }
            }
        });
        // Component callbacks are set last, after every stream-level handler is in place.
        mediaStream.setComponentCallbacks();
    }

    /** Sets the role for this agent. */
    private void setRole(ICEAgentRole value) {
        __role = value;
        // The role goes to every stream; updateCandidatePair also reads it when assigning pair
        // priorities.
        updateMediaStreamProps();
    }

    /** Sets the bound server addresses as an array. */
    private void setServerAddresses(TransportAddress[] value) {
        // Unlike the other setters this does not update the streams; the addresses are read
        // directly where needed.
        _serverAddresses = value;
    }

    /** Sets whether non-relayed private interfaces should be suppressed. */
    private void setSuppressPrivateCandidates(boolean value) {
        __suppressPrivateCandidates = value;
        updateMediaStreamProps();
    }

    /** Sets whether non-relayed public interfaces should be suppressed. */
    private void setSuppressPublicCandidates(boolean value) {
        __suppressPublicCandidates = value;
        updateMediaStreamProps();
    }

    /** Sets whether relayed interfaces should be suppressed. */
    private void setSuppressRelayCandidates(boolean value) {
        __suppressRelayCandidates = value;
        updateMediaStreamProps();
    }

    /** Sets the tie-breaker for this agent. */
    private void setTieBreaker(long value) {
        // The tie-breaker reaches every stream through updateMediaStreamProps.
        __tieBreaker = value;
        updateMediaStreamProps();
    }

    /** Sets the virtual adapters to use for filtering local addresses.  */
    private void setVirtualAdapters(VirtualAdapter[] value) {
        __virtualAdapters = value;
        // The adapters go to the streams and decide, in gatherCandidates, which local addresses
        // are used.
        updateMediaStreamProps();
    }

    /** Updates the candidate pair matching the specified STUN request and local candidate. */
    void updateCandidatePair(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception {
        // The local candidate's stream index and 1-based component id locate the component that
        // received the request.
        ICEMediaStream mediaStream = getMediaStreams()[localCandidate.getMediaStreamIndex()];
        ICEComponent component = mediaStream.getComponents()[localCandidate.getComponentId() - 1];

        // find matching remote candidate
        ICECandidate remoteCandidate = component.getCheckList().findMatchingRemoteCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort());

        // add peer reflexive candidate
        if (remoteCandidate == null) {
            // A request from an address with no known remote candidate creates a peer reflexive
            // candidate, whose priority is taken from the request; the base is the local candidate
            // only if it is UDP.
            ICEUdpPeerReflexiveCandidate peerReflexiveCandidate = new ICEUdpPeerReflexiveCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex(), (localCandidate instanceof ICEUdpCandidate) ? (ICEUdpCandidate) localCandidate : null);
            peerReflexiveCandidate.setPriority(request.getPriority().getPriority());

            // update
            peerReflexiveCandidate.setCname(mediaStream.getPeerCname());
            // The new candidate gets the peer's credentials so it can be checked like any signaled
            // candidate.
            peerReflexiveCandidate.setUsername(mediaStream.getPeerUsername());
            peerReflexiveCandidate.setPassword(mediaStream.getPeerPassword());
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Learned new remote peer reflexive candidate {0} for {1} stream.", new String[] { peerReflexiveCandidate.toString(), component.getSdpMediaType() });
            }
            remoteCandidate = peerReflexiveCandidate;
        }

        // update candidate pair
        ICECandidatePair pair = new ICECandidatePair(localCandidate, remoteCandidate);
        // Priority depends on this agent's role; an existing pair with the same candidates is
        // reused, otherwise the new one is added as Waiting for the check thread to pick up.
        pair.assignPriority(getRole());
        ICECandidatePair matchingPair = component.getCheckList().findMatchingCandidatePair(pair);
        if (matchingPair != null) {
            pair = matchingPair;
        }

        // add new pair
        else {
            pair.setState(ICECandidatePairState.Waiting);
            component.getCheckList().addCandidatePair(pair);
        }
        // Only a controlled agent acts on USE-CANDIDATE. If the pair has already succeeded, its
        // valid pair is nominated and conclusion tried; otherwise the flag is stored for when the
        // check succeeds.
        if (getRole() == ICEAgentRole.Controlled && request.getUseCandidate() != null) {
            if (pair.getState() == ICECandidatePairState.Succeeded) {
                pair.getValidPair().setNominated(true);
                pair.getValidPair().getLocalCandidate().getOnNominatedPairFound().invoke();
                concludeProcessing();
            }
            else {
                pair.setUseCandidateReceived(true);
            }
        }
    }

    /** Updates media streams with new agent properties. */
    private void updateMediaStreamProps(final ICEMediaStream mediaStream) {
        // Every agent-level property is pushed to the stream; updateComponentProps runs last so
        // components see the new stream values.
        mediaStream.setRole(getRole());
        mediaStream.setSuppressPrivateCandidates(getSuppressPrivateCandidates());
        mediaStream.setSuppressPublicCandidates(getSuppressPublicCandidates());
        mediaStream.setSuppressRelayCandidates(getSuppressRelayCandidates());
        mediaStream.setCname(getGeneratedCname());
        mediaStream.setUsername(getGeneratedUsername());
        mediaStream.setPassword(getGeneratedPassword());
        mediaStream.setTieBreaker(getTieBreaker());
        mediaStream.setDisableAutomaticReports(getDisableAutomaticReports());
        mediaStream.setVirtualAdapters(getVirtualAdapters());
        mediaStream.updateComponentProps();
    }

    /** Updates media streams with new agent properties. */
    private void updateMediaStreamProps(final ICEMediaStream[] mediaStreams) {
        // Null is allowed because _desiredMediaStreams is still null during the first setter calls
        // in the constructor.
        if (mediaStreams != null) {
            for (final ICEMediaStream mediaStream : mediaStreams) {
                updateMediaStreamProps(mediaStream);
            }
        }
    }

    /** Updates media streams with new agent properties. */
    private void updateMediaStreamProps() {
        // Both the negotiated and the desired streams are updated, since before create only the
        // desired streams exist.
        updateMediaStreamProps(getMediaStreams());
        updateMediaStreamProps(_desiredMediaStreams);
    }
}
