/*
 * Drives one peer link through its lifecycle: initialize, then create an offer or answer and
 * accept the peer's, then exchange candidates, and finally close, with the transport work handed
 * to abstract methods that subclasses implement and that report back through callbacks. Public
 * entry points validate input, flip state flags under a shared state lock, and call the internal
 * method; its callback routes the result to a private handler that updates the flags and raises
 * the caller's success, failure and complete callbacks. Remote candidates that arrive before both
 * create and accept have succeeded are parked and drained by whichever of the two finishes last.
 * Package-level raise methods fan lifecycle and media events out to the configured streams and to
 * registered handlers, and handler exceptions go to the unhandled exception event. Send methods
 * map a stream to its position in the stream list before passing data to the subclass.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.EmptyAction;
import fm.Global;
import fm.Guid;
import fm.IntegerExtensions;
import fm.Log;
import fm.LongExtensions;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;

/**
 * Represents a base class for a link.
 */
public abstract class BaseLink extends BaseConference {

    /**
     * Gets whether the link is controlling or not.
     * Controlling links make the offers when creating the initial offer/answer exchange.
     */
    private boolean __controlling;

    /**
     * Gets whether the link is controlling or not.
     * Controlling links make the offers when creating the initial offer/answer exchange.
     */
    public boolean getControlling() {
        // Set by create from the role chosen by createOffer (true) or createAnswer (false); it
        // stays false until a create call passes its checks.
        return __controlling;
    }

    /**
     * Gets a tie breaker for comparing the initial offer/answers of a link with those of its peer.
     */
    private String __tieBreaker = Guid.newGuid().toString();

    /**
     * Gets a tie breaker for comparing the initial offer/answers of a link with those of its peer.
     */
    public String getTieBreaker() {
        // The GUID is generated once per instance when the field is initialized, and
        // onCreateSuccess stamps it onto the offer/answer this link produces.
        return __tieBreaker;
    }

    /**
     * Written only under _stateLock; true from the moment a create call passes its checks until
     * the subclass reports success or failure.
     */
    private boolean __isCreating;

    /**
     * Gets whether a create operation is in progress.
     * This value will change before a create complete event is raised.
     */
    public boolean getIsCreating() {
        return __isCreating;
    }

    /**
     * Set true only by onCreateSuccess; together with __hasAccepted it decides whether
     * addRemoteCandidate forwards a candidate now or parks it.
     */
    private boolean __hasCreated;

    /**
     * Gets whether a create operation has completed.
     * This value will change before a create complete event is raised.
     */
    public boolean getHasCreated() {
        return __hasCreated;
    }

    /**
     * Written only under _stateLock; true while the subclass is processing the peer's
     * offer/answer.
     */
    private boolean __isAccepting;

    /**
     * Gets whether a accept operation is in progress.
     * This value will change before an accept complete event is raised.
     */
    public boolean getIsAccepting() {
        return __isAccepting;
    }

    /**
     * Set true only by onAcceptSuccess; once both this and __hasCreated are true, remote
     * candidates go straight to the subclass.
     */
    private boolean __hasAccepted;

    /**
     * Gets whether a accept operation has completed.
     * This value will change before an accept complete event is raised.
     */
    public boolean getHasAccepted() {
        return __hasAccepted;
    }

    /**
     * Set by close before closeInternal runs and cleared in onCloseComplete; while it is true the
     * send methods refuse to send.
     */
    private boolean __isClosing;

    /**
     * Gets whether a close operation is in progress.
     * This value will change before a close complete event is raised.
     */
    public boolean getIsClosing() {
        return __isClosing;
    }

    /**
     * Set when the subclass reports close completion and never reset in this class, so close
     * cannot be repeated and sends stay refused.
     */
    private boolean __hasClosed;

    /**
     * Gets whether a close operation has completed.
     * This value will change before a close complete event is raised.
     */
    public boolean getHasClosed() {
        return __hasClosed;
    }

    /**
     * Set by raiseInit and cleared by raiseUp or raiseDown.
     */
    private boolean __isOpening;

    /**
     * Gets whether an open operation is in progress.
     */
    public boolean getIsOpening() {
        return __isOpening;
    }

    /**
     * Set by raiseUp and never cleared, unlike __isOpened, which raiseDown resets.
     */
    private boolean __hasOpened;

    /**
     * Gets whether a open operation has completed.
     * This value will change before the up event is raised.
     */
    public boolean getHasOpened() {
        return __hasOpened;
    }

    /**
     * True between raiseUp and raiseDown; each send method checks it first and returns -1 or
     * reports failure when it is false.
     */
    private boolean __isOpened;

    /**
     * Gets whether the link is currently open.
     */
    public boolean getIsOpened() {
        return __isOpened;
    }

    /**
     * sendRTP indexes this array by media index, so entry i must describe the i-th configured
     * stream; while it is null sendRTP returns -1, and raiseUp passes it to the up event as is.
     */
    Stream[] __negotiatedStreams;

    /**
     * Gets the negotiated streams.
     */
    public Stream[] getNegotiatedStreams() {
        return __negotiatedStreams;
    }

    /**
     * Replaced by raiseOfferAnswer each time a local offer/answer is raised.
     */
    private OfferAnswer __localOfferAnswer;

    /**
     * Gets the local offer/answer.
     */
    public OfferAnswer getLocalOfferAnswer() {
        return __localOfferAnswer;
    }

    /**
     * Set by accept from the accepted args before the subclass processes them, so it keeps its
     * value even if accept later fails.
     */
    private OfferAnswer __remoteOfferAnswer;

    /**
     * Gets the remote offer/answer.
     */
    public OfferAnswer getRemoteOfferAnswer() {
        return __remoteOfferAnswer;
    }

    /**
     * Appended by raiseCandidate, which records only candidates that pass the suppression checks
     * and are raised while an OnCandidate handler is registered.
     */
    private ArrayList<Candidate> __allLocalCandidates;

    /**
     * Gets all of the local candidates that were raised (in the order they were raised).
     */
    public Candidate[] getAllLocalCandidates() {
        synchronized (__allLocalCandidatesLock) {
            // Copying to an array while holding the lock gives callers a stable snapshot even as
            // new candidates arrive on another thread.
            Candidate[] allLocalCandidates = __allLocalCandidates.toArray(new Candidate[] {});
            return allLocalCandidates;
        }
    }

    /**
     * Guards __allLocalCandidates only; it is separate from _stateLock, so recording candidates
     * does not contend with lifecycle transitions.
     */
    private Object __allLocalCandidatesLock;

    /**
     * Gets the types for all of the local candidates.
     */
    public CandidateType[] getAllLocalCandidateTypes() {
        ArrayList<CandidateType> types = new ArrayList<CandidateType>();
        // Iterates the snapshot rather than the live list, so no lock is held while building the
        // result; types keep the order in which candidates were raised.
        for (Candidate __tempCandidate : getAllLocalCandidates()) {
            types.add(__tempCandidate.getType());
        }
        return types.toArray(new CandidateType[] {});
    }

    /**
     * Every non-null candidate passed to addRemoteCandidate is recorded here, including ones that
     * are parked as early candidates.
     */
    private ArrayList<Candidate> __allRemoteCandidates;

    /**
     * Gets all of the remote candidates (in the order they were added).
     */
    public Candidate[] getAllRemoteCandidates() {
        synchronized (__allRemoteCandidatesLock) {
            // Same snapshot-under-lock approach as getAllLocalCandidates.
            Candidate[] allRemoteCandidates = __allRemoteCandidates.toArray(new Candidate[] {});
            return allRemoteCandidates;
        }
    }

    /**
     * Guards __allRemoteCandidates only, independent of the state and event locks.
     */
    private Object __allRemoteCandidatesLock;

    /**
     * Gets the types for all of the remote candidates.
     */
    public CandidateType[] getAllRemoteCandidateTypes() {
        ArrayList<CandidateType> types = new ArrayList<CandidateType>();
        // Built from the snapshot, in the order candidates were added.
        for (Candidate __tempCandidate : getAllRemoteCandidates()) {
            types.add(__tempCandidate.getType());
        }
        return types.toArray(new CandidateType[] {});
    }

    private Conference _conference;

    /**
     * Gets the conference the link belongs to.
     */
    public Conference getConference() {
        return _conference;
    }

    void setConference(Conference value) {
        // Every raised event reads the conference at raise time, so a change here shows up in
        // events raised afterwards.
        _conference = value;
    }

    /**
     * Set true as soon as accept passes its checks, before the subclass has processed the peer's
     * offer/answer, and never reset.
     */
    private boolean __reachedPeer;

    /**
     * Gets whether we reached the peer.
     */
    public boolean getReachedPeer() {
        return __reachedPeer;
    }

    /**
     * Latched true by raiseOfferAnswer when the SDP mentions a server-reflexive or relay
     * candidate, or by raiseCandidate for a public or relay candidate; never reset.
     */
    private boolean __reachedServer;

    /**
     * Gets whether we reached the server.
     */
    public boolean getReachedServer() {
        return __reachedServer;
    }

    private String _peerId;

    /**
     * Gets or sets an ID you can use to distinguish different peers.
     * Defaults to null.
     */
    public String getPeerId() {
        return _peerId;
    }

    /**
     * Gets or sets an ID you can use to distinguish different peers.
     * Defaults to null.
     */
    public void setPeerId(String value) {
        _peerId = value;
    }

    private Object _peerState;

    /**
     * Gets or sets a state object you can use to distinguish different peers.
     * Defaults to null.
     */
    public Object getPeerState() {
        return _peerState;
    }

    /**
     * Gets or sets a state object you can use to distinguish different peers.
     * Defaults to null.
     */
    public void setPeerState(Object value) {
        _peerState = value;
    }

    private SingleAction<LinkCandidateArgs> _onCandidate;

    /**
     * Fired when a candidate is found.
     */
    public SingleAction<LinkCandidateArgs> addOnCandidate(SingleAction<LinkCandidateArgs> value) {
        // The field holds the combined handler chain; returning the argument lets a caller keep
        // the reference to pass to removeOnCandidate later.
        _onCandidate = Delegate.combine(_onCandidate, value);
        return value;
    }

    /**
     * Fired when a candidate is found.
     */
    public void removeOnCandidate(SingleAction<LinkCandidateArgs> value) {
        // Removal replaces the chain; raise methods copy the field into a local before invoking
        // it, so a removal during an event affects only later events.
        _onCandidate = Delegate.remove(_onCandidate, value);
    }

    private SingleAction<LinkDownArgs> _onDown;

    /**
     * Fired when a link goes down.
     */
    public SingleAction<LinkDownArgs> addOnDown(SingleAction<LinkDownArgs> value) {
        _onDown = Delegate.combine(_onDown, value);
        return value;
    }

    /**
     * Fired when a link goes down.
     */
    public void removeOnDown(SingleAction<LinkDownArgs> value) {
        _onDown = Delegate.remove(_onDown, value);
    }

    private SingleAction<LinkInitArgs> _onInit;

    /**
     * Fired when a link initializes (but is not yet up).
     */
    public SingleAction<LinkInitArgs> addOnInit(SingleAction<LinkInitArgs> value) {
        _onInit = Delegate.combine(_onInit, value);
        return value;
    }

    /**
     * Fired when a link initializes (but is not yet up).
     */
    public void removeOnInit(SingleAction<LinkInitArgs> value) {
        _onInit = Delegate.remove(_onInit, value);
    }

    private SingleAction<LinkLocalAddressesArgs> _onLocalAddresses;

    /**
     * Fired when link-specific local addresses are needed.
     */
    public SingleAction<LinkLocalAddressesArgs> addOnLocalAddresses(SingleAction<LinkLocalAddressesArgs> value) {
        // These handlers run when raiseLocalAddresses is called and may change the addresses it
        // returns.
        _onLocalAddresses = Delegate.combine(_onLocalAddresses, value);
        return value;
    }

    /**
     * Fired when link-specific local addresses are needed.
     */
    public void removeOnLocalAddresses(SingleAction<LinkLocalAddressesArgs> value) {
        _onLocalAddresses = Delegate.remove(_onLocalAddresses, value);
    }

    private SingleAction<LinkOfferAnswerArgs> _onOfferAnswer;

    /**
     * Fired when an offer/answer is generated.
     */
    public SingleAction<LinkOfferAnswerArgs> addOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) {
        _onOfferAnswer = Delegate.combine(_onOfferAnswer, value);
        return value;
    }

    /**
     * Fired when an offer/answer is generated.
     */
    public void removeOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) {
        _onOfferAnswer = Delegate.remove(_onOfferAnswer, value);
    }

    private SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;

    /**
     * Fired when RTCP is received.
     */
    public SingleAction<LinkReceiveRTCPArgs> addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) {
        _onReceiveRTCP = Delegate.combine(_onReceiveRTCP, value);
        return value;
    }

    /**
     * Fired when RTCP is received.
     */
    public void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) {
        _onReceiveRTCP = Delegate.remove(_onReceiveRTCP, value);
    }

    private SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;

    /**
     * Fired when RTP is received.
     */
    public SingleAction<LinkReceiveRTPArgs> addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) {
        _onReceiveRTP = Delegate.combine(_onReceiveRTP, value);
        return value;
    }

    /**
     * Fired when RTP is received.
     */
    public void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) {
        _onReceiveRTP = Delegate.remove(_onReceiveRTP, value);
    }

    private SingleAction<LinkReceiveSCTPArgs> _onReceiveSCTP;

    /**
     * Fired when data is received on a data channel.
     */
    public SingleAction<LinkReceiveSCTPArgs> addOnReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value) {
        _onReceiveSCTP = Delegate.combine(_onReceiveSCTP, value);
        return value;
    }

    /**
     * Fired when data is received on a data channel.
     */
    public void removeOnReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value) {
        _onReceiveSCTP = Delegate.remove(_onReceiveSCTP, value);
    }

    private SingleAction<UnhandledExceptionArgs> _onUnhandledException;

    /**
     * Fired when an exception occurs in a custom handler.
     */
    public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
        // A handler here decides, through the Handled flag on its args, whether exceptions thrown
        // by other handlers are rethrown asynchronously.
        _onUnhandledException = Delegate.combine(_onUnhandledException, value);
        return value;
    }

    /**
     * Fired when an exception occurs in a custom handler.
     */
    public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
        _onUnhandledException = Delegate.remove(_onUnhandledException, value);
    }

    private SingleAction<LinkUpArgs> _onUp;

    /**
     * Fired when a link goes up.
     */
    public SingleAction<LinkUpArgs> addOnUp(SingleAction<LinkUpArgs> value) {
        _onUp = Delegate.combine(_onUp, value);
        return value;
    }

    /**
     * Fired when a link goes up.
     */
    public void removeOnUp(SingleAction<LinkUpArgs> value) {
        _onUp = Delegate.remove(_onUp, value);
    }

    /**
     * Creates an empty BaseLink instance.
     */
    protected BaseLink() {
        // Every flag starts false and the lists and locks are created here, before any method can
        // synchronize on them; __controlling and __wasUp keep Java's default of false.
        __isCreating = false;
        __hasCreated = false;
        __isAccepting = false;
        __hasAccepted = false;
        __isClosing = false;
        __hasClosed = false;
        __isOpening = false;
        __hasOpened = false;
        __isOpened = false;
        __negotiatedStreams = null;
        __allLocalCandidates = new ArrayList<Candidate>();
        __allLocalCandidatesLock = new Object();
        __allRemoteCandidates = new ArrayList<Candidate>();
        __allRemoteCandidatesLock = new Object();
        _initialized = false;
        _createArgs = null;
        _acceptArgs = null;
        _closeArgs = null;
        // Early candidates wait here until both create and accept have succeeded.
        _earlyCandidates = new ArrayList<Candidate>();
        _stateLock = new Object();
        _initializeCallback = null;
        _raisedInit = false;
        _raisedUp = false;
        _raisedDown = false;
        _raisedLock = new Object();
    }

    private void cacheLocalCandidate(Candidate candidate) {
        synchronized (__allLocalCandidatesLock) {
            // Appending under the list's own lock means getAllLocalCandidates never copies the
            // list mid-change.
            __allLocalCandidates.add(candidate);
        }
    }

    private void cacheRemoteCandidate(Candidate candidate) {
        synchronized (__allRemoteCandidatesLock) {
            __allRemoteCandidates.add(candidate);
        }
    }

    private CloseArgs _closeArgs;

    /**
     * Closes the link (to the peer or server).
     */
    public void close(final CloseArgs closeArgs)
            throws Exception {
        // This check throws to the caller because it sits outside the try; later failures are
        // reported through the close callback instead.
        if (closeArgs == null) {
            throw new Exception("closeArgs cannot be null.");
        }
        try {
            // Check and set share the lock, so two concurrent close calls cannot both pass; the
            // second throws inside the try and so reaches its own onComplete with that exception.
            synchronized (_stateLock) {
                if (getIsClosing() || getHasClosed()) {
                    throw new Exception("Close can only be invoked once.");
                }
                else {
                    _closeArgs = closeArgs;
                    __isClosing = true;
                }
            }
            final BaseLink completeLink = this;
            // Completion comes back through onCloseComplete, which clears __isClosing and sets
            // __hasClosed before raising the callback; exceptions thrown by that handler are
            // swallowed here.
            closeInternal(closeArgs, new SingleAction<Exception>() {

                public void invoke(Exception arg) {
                    try {
                        completeLink.onCloseComplete(arg);
                    }
                    catch (Exception ex) {
                    }
                }

            });
        }
        catch (final Exception __exception) {
            // Reached for a repeated close or a synchronous throw from closeInternal;
            // raiseCloseComplete is called directly, so the state flags are not touched on this
            // path.
            raiseCloseComplete(closeArgs, __exception);
        }
    }

    /**
     * Closes the link (to the peer or server).
     */
    public void close()
            throws Exception {
        close(new CloseArgs());
    }

    private CreateArgs _createArgs;

    /**
     * Shared body of createOffer and createAnswer; the controlling flag decides which role this
     * link takes in the exchange.
     */
    private void create(final CreateArgs createArgs, final boolean controlling)
            throws Exception {
        // These argument, port-range and initialization checks throw straight to the caller before
        // any state changes; for example RtpPortMin 6000 with RtpPortMax 5000 fails here.
        if (createArgs == null) {
            throw new Exception("createArgs cannot be null.");
        }
        if (super.getRtpPortMin() > super.getRtpPortMax()) {
            throw new Exception("RTPPortMin cannot be greater than RTPPortMax.");
        }
        if (super.getSctpPortMin() > super.getSctpPortMax()) {
            throw new Exception("SCTPPortMin cannot be greater than SCTPPortMax.");
        }
        // _initialized is set by initializeComplete, so create must wait until the initialize
        // callback has fired.
        if (!_initialized) {
            throw new Exception("Link must be initialized before an offer/answer can be created.");
        }
        try {
            synchronized (_stateLock) {
                // A create already running or finished only logs a warning and returns without
                // invoking any callback; after a failure both flags are false again, so create can
                // be retried.
                if (getIsCreating() || getHasCreated()) {
                    Log.warn("Create can only be invoked once.");
                    return;
                }
                else {
                    // Role and args are recorded before the subclass starts, so onCreateSuccess
                    // and onCreateFailure can find the caller's callbacks in _createArgs.
                    __controlling = controlling;
                    _createArgs = createArgs;
                    __isCreating = true;
                    __hasCreated = false;
                }
            }
            final BaseLink successLink = this;
            final BaseLink failureLink = this;
            // The subclass reports through these two callbacks, which route to onCreateSuccess and
            // onCreateFailure; exceptions escaping those handlers are swallowed here.
            createInternal(createArgs, controlling, new SingleAction<fm.icelink.OfferAnswer>() {

                public void invoke(fm.icelink.OfferAnswer arg) {
                    try {
                        successLink.onCreateSuccess(arg);
                    }
                    catch (Exception ex) {
                    }
                }

            }, new SingleAction<Exception>() {

                public void invoke(Exception arg) {
                    try {
                        failureLink.onCreateFailure(arg);
                    }
                    catch (Exception ex) {
                    }
                }

            });
        }
        catch (final Exception __exception) {
            // A synchronous failure clears only __isCreating, then raises failure followed by
            // complete on the caller's args, the same order onCreateFailure uses.
            synchronized (_stateLock) {
                __isCreating = false;
            }
            Log.error("Could not create offer/answer.", __exception);
            raiseCreateFailure(createArgs, __exception);
            raiseCreateComplete(createArgs);
        }
    }

    /**
     * Creates an answer.
     */
    public void createAnswer(final CreateArgs createArgs)
            throws Exception {
        // Answer role: controlling is false, so onCreateSuccess marks the result as an answer.
        create(createArgs, false);
    }

    /**
     * Creates an offer.
     */
    public void createOffer(final CreateArgs createArgs)
            throws Exception {
        // Offer role: controlling is true, so onCreateSuccess marks the result as an offer.
        create(createArgs, true);
    }

    /**
     * _stateLock guards the create, accept, close and open flags and the early candidate list;
     * _raisedLock separately guards the once-only init, up and down event flags.
     */
    private Object _stateLock;

    private boolean _raisedDown;

    private Object _raisedLock;

    /**
     * Returns false without raising anything if down was already raised or init never was; in the
     * second case _raisedDown is still set, so a later raiseInit is suppressed too. Otherwise it
     * clears the open flags, notifies each stream and then the OnDown handlers, and returns true.
     */
    boolean raiseDown(final Exception exception, final String reason, final boolean timedOut, final boolean switchingRoles, final boolean deadStreamDetected, final boolean relayFailureDetected, final boolean newOfferReceived)
            throws Exception {
        synchronized (_raisedLock) {
            if (_raisedDown) {
                return false;
            }
            _raisedDown = true;
            if (!_raisedInit) {
                return false;
            }
        }
        // __hasOpened and __wasUp are left set, so callers can still tell the link was once up.
        synchronized (_stateLock) {
            __isOpening = false;
            __isOpened = false;
        }
        final LinkDownArgs __tempArgs = new LinkDownArgs();
        __tempArgs.setLink((Link) this);
        __tempArgs.setConference(getConference());
        __tempArgs.setException(exception);
        __tempArgs.setReason(reason);
        __tempArgs.setTimedOut(timedOut);
        __tempArgs.setIsSwitchingRoles(switchingRoles);
        __tempArgs.setDeadStreamDetected(deadStreamDetected);
        __tempArgs.setRelayFailureDetected(relayFailureDetected);
        __tempArgs.setNewOfferReceived(newOfferReceived);
        __tempArgs.setDynamicProperties(super.getDynamicProperties());
        // mediaIndex counts every stream while each type keeps its own counter: with streams
        // Audio, Video, Audio the calls get (streamIndex, mediaIndex) of (0,0), (0,1) and (1,2). A
        // stream of any other type gets streamIndex 0 and advances no type counter.
        int mediaIndex = 0;
        int audioStreamIndex = 0;
        int videoStreamIndex = 0;
        int textStreamIndex = 0;
        int applicationStreamIndex = 0;
        int messageStreamIndex = 0;
        for (Stream stream : super.getStreams()) {
            int streamIndex = 0;
            if (stream.getType() == StreamType.Audio) {
                streamIndex = audioStreamIndex++;
            }
            else if (stream.getType() == StreamType.Video) {
                streamIndex = videoStreamIndex++;
            }
            else if (stream.getType() == StreamType.Text) {
                streamIndex = textStreamIndex++;
            }
            else if (stream.getType() == StreamType.Application) {
                streamIndex = applicationStreamIndex++;
            }
            else if (stream.getType() == StreamType.Message) {
                streamIndex = messageStreamIndex++;
            }
            stream.raiseDown(__tempArgs, streamIndex, mediaIndex);
            mediaIndex++;
        }
        // Copying to a local means a concurrent removeOnDown cannot null the field between the
        // check and the call.
        SingleAction<LinkDownArgs> onDown = _onDown;
        if (onDown != null) {
            try {
                onDown.invoke(__tempArgs);
            }
            catch (final Exception __exception) {
                // A handler exception goes to OnUnhandledException first; only if no handler marks
                // it handled is it rethrown asynchronously.
                if (!raiseUnhandledException(__exception)) {
                    AsyncException.asyncThrow(__exception, "Link -> OnDown");
                }
            }
        }
        return true;
    }

    private boolean _raisedInit;

    /**
     * Mirror of raiseDown's guard: init is raised at most once and never after down, so handlers
     * see init before any down. The initiator flag is passed through to the args unchanged.
     */
    boolean raiseInit(boolean initiator)
            throws Exception {
        synchronized (_raisedLock) {
            if (_raisedInit) {
                return false;
            }
            _raisedInit = true;
            if (_raisedDown) {
                return false;
            }
        }
        synchronized (_stateLock) {
            // Opening starts here; raiseUp or raiseDown clears it.
            __isOpening = true;
        }
        final LinkInitArgs __tempArgs = new LinkInitArgs();
        __tempArgs.setLink((Link) this);
        __tempArgs.setConference(getConference());
        __tempArgs.setInitiator(initiator);
        __tempArgs.setDynamicProperties(super.getDynamicProperties());
        // Same per-type and overall indexing as raiseDown, so with an unchanged stream list each
        // stream sees the same pair of indices in init, up and down.
        int mediaIndex = 0;
        int audioStreamIndex = 0;
        int videoStreamIndex = 0;
        int textStreamIndex = 0;
        int applicationStreamIndex = 0;
        int messageStreamIndex = 0;
        for (Stream stream : super.getStreams()) {
            int streamIndex = 0;
            if (stream.getType() == StreamType.Audio) {
                streamIndex = audioStreamIndex++;
            }
            else if (stream.getType() == StreamType.Video) {
                streamIndex = videoStreamIndex++;
            }
            else if (stream.getType() == StreamType.Text) {
                streamIndex = textStreamIndex++;
            }
            else if (stream.getType() == StreamType.Application) {
                streamIndex = applicationStreamIndex++;
            }
            else if (stream.getType() == StreamType.Message) {
                streamIndex = messageStreamIndex++;
            }
            stream.raiseInit(__tempArgs, streamIndex, mediaIndex);
            mediaIndex++;
        }
        SingleAction<LinkInitArgs> onInit = _onInit;
        if (onInit != null) {
            try {
                onInit.invoke(__tempArgs);
            }
            catch (final Exception __exception) {
                if (!raiseUnhandledException(__exception)) {
                    AsyncException.asyncThrow(__exception, "Link -> OnInit");
                }
            }
        }
        return true;
    }

    /**
     * Lets handlers adjust the local addresses for this link; the result is whatever the args hold
     * after the handlers have run, or their initial value when no handler is registered.
     */
    String[] raiseLocalAddresses(String[] localAddresses)
            throws Exception {
        final LinkLocalAddressesArgs __tempArgs = new LinkLocalAddressesArgs(localAddresses);
        __tempArgs.setLink((Link) this);
        __tempArgs.setConference(getConference());
        __tempArgs.setDynamicProperties(super.getDynamicProperties());
        SingleAction<LinkLocalAddressesArgs> onLocalAddresses = _onLocalAddresses;
        if (onLocalAddresses != null) {
            try {
                onLocalAddresses.invoke(__tempArgs);
            }
            catch (final Exception __exception) {
                if (!raiseUnhandledException(__exception)) {
                    AsyncException.asyncThrow(__exception, "Link -> OnLocalAddresses");
                }
            }
        }
        return __tempArgs.getLocalAddresses();
    }

    /**
     * The offer/answer is recorded as the local one before handlers are notified, so
     * getLocalOfferAnswer already returns it inside an OnOfferAnswer handler.
     */
    void raiseOfferAnswer(final OfferAnswer offerAnswer)
            throws Exception {
        __localOfferAnswer = offerAnswer;
        // A plain substring search on the SDP: any "typ srflx" or "typ relay" text marks the
        // server as reached, and the OR with the old value keeps the flag latched.
        boolean reflexive = StringExtensions.indexOf(offerAnswer.getSdpMessage(), "typ srflx") > -1;
        boolean relay = StringExtensions.indexOf(offerAnswer.getSdpMessage(), "typ relay") > -1;
        __reachedServer = __reachedServer || reflexive || relay;
        final LinkOfferAnswerArgs __tempArgs = new LinkOfferAnswerArgs();
        __tempArgs.setLink((Link) this);
        __tempArgs.setConference(getConference());
        __tempArgs.setOfferAnswer(offerAnswer);
        __tempArgs.setDynamicProperties(super.getDynamicProperties());
        SingleAction<LinkOfferAnswerArgs> onOfferAnswer = _onOfferAnswer;
        if (onOfferAnswer != null) {
            try {
                onOfferAnswer.invoke(__tempArgs);
            }
            catch (final Exception __exception) {
                if (!raiseUnhandledException(__exception)) {
                    AsyncException.asyncThrow(__exception, "Link -> OnOfferAnswer");
                }
            }
        }
        if (Log.getIsDebugEnabled()) {
            logOfferAnswer(offerAnswer, true);
        }
    }

    private ArrayList<Candidate> _earlyCandidates;

    /**
     * Reads _createArgs, resets both create flags so a later create is allowed, then raises
     * failure and complete on the caller's args when they are present.
     */
    private void onCreateFailure(Exception __exception) {
        final CreateArgs createArgs = _createArgs;
        synchronized (_stateLock) {
            __isCreating = false;
            __hasCreated = false;
        }
        if (createArgs != null) {
            raiseCreateFailure(createArgs, __exception);
            raiseCreateComplete(createArgs);
        }
    }

    /**
     * Marks creation done and, if accept already succeeded, applies the parked remote candidates
     * inside the same lock so addRemoteCandidate cannot slip one in between; a failing candidate
     * is logged and the rest are still applied.
     */
    private void onCreateSuccess(OfferAnswer offerAnswer)
            throws Exception {
        final CreateArgs createArgs = _createArgs;
        synchronized (_stateLock) {
            __isCreating = false;
            __hasCreated = true;
            if (getHasAccepted()) {
                for (Candidate candidate : _earlyCandidates) {
                    try {
                        addRemoteCandidateInternal(candidate);
                    }
                    catch (Exception ex) {
                        Log.error("Could not add early remote candidate.", ex);
                    }
                }
            }
        }
        // The role and tie breaker are stamped on before any handler sees the offer/answer, so it
        // can be compared with the peer's own.
        offerAnswer.setIsOffer(getControlling());
        offerAnswer.setTieBreaker(getTieBreaker());
        try {
            raiseOfferAnswer(offerAnswer);
        }
        catch (Exception ex) {
            Log.error("Could not raise offer/answer.", ex);
        }
        // The caller hears success before complete, and both come after the OnOfferAnswer event.
        if (createArgs != null) {
            raiseCreateSuccess(createArgs, offerAnswer);
            raiseCreateComplete(createArgs);
        }
    }

    /**
     * Each create callback is optional; the caller's dynamic properties are copied into the
     * callback args, and exceptions from the callback are not caught here.
     */
    private void raiseCreateComplete(CreateArgs createArgs) {
        if (createArgs.getOnComplete() != null) {
            final CreateCompleteArgs __tempArgs = new CreateCompleteArgs();
            __tempArgs.setLink((Link) this);
            __tempArgs.setDynamicProperties(createArgs.getDynamicProperties());
            createArgs.getOnComplete().invoke(__tempArgs);
        }
    }

    private void raiseCreateFailure(CreateArgs createArgs, Exception __exception) {
        if (createArgs.getOnFailure() != null) {
            final CreateFailureArgs __tempArgs = new CreateFailureArgs();
            __tempArgs.setLink((Link) this);
            __tempArgs.setDynamicProperties(createArgs.getDynamicProperties());
            __tempArgs.setException(__exception);
            createArgs.getOnFailure().invoke(__tempArgs);
        }
    }

    private void raiseCreateSuccess(CreateArgs createArgs, OfferAnswer offerAnswer) {
        if (createArgs.getOnSuccess() != null) {
            final CreateSuccessArgs __tempArgs = new CreateSuccessArgs();
            __tempArgs.setLink((Link) this);
            __tempArgs.setDynamicProperties(createArgs.getDynamicProperties());
            __tempArgs.setOfferAnswer(offerAnswer);
            createArgs.getOnSuccess().invoke(__tempArgs);
        }
    }

    /**
     * Classifies the local candidate, latches __reachedServer for public or relay ones, and raises
     * OnCandidate only for types whose suppression setting is off; a type that is none of the
     * three is dropped.
     */
    void raiseCandidate(final Candidate candidate)
            throws Exception {
        CandidateType type = candidate.getType();
        // The null-aware comparison avoids calling equals on a null type.
        boolean isPrivate = (type == null) ? type == CandidateType.Private : type.equals(CandidateType.Private);
        boolean isPublic = (type == null) ? type == CandidateType.Public : type.equals(CandidateType.Public);
        boolean isRelay = (type == null) ? type == CandidateType.Relay : type.equals(CandidateType.Relay);
        __reachedServer = __reachedServer || isPublic || isRelay;
        // Example: a relay candidate with SuppressRelayCandidates set still counts toward
        // __reachedServer but is never raised or cached.
        if ((isPrivate && !super.getSuppressPrivateCandidates()) || (isPublic && !super.getSuppressPublicCandidates()) || (isRelay && !super.getSuppressRelayCandidates())) {
            final LinkCandidateArgs __tempArgs = new LinkCandidateArgs();
            __tempArgs.setLink((Link) this);
            __tempArgs.setConference(getConference());
            __tempArgs.setCandidate(candidate);
            __tempArgs.setDynamicProperties(super.getDynamicProperties());
            SingleAction<LinkCandidateArgs> onCandidate = _onCandidate;
            // A candidate is cached and logged only when an OnCandidate handler exists, so
            // getAllLocalCandidates lists only candidates that were delivered.
            if (onCandidate != null) {
                cacheLocalCandidate(candidate);
                if (Log.getIsDebugEnabled()) {
                    logCandidate(candidate, true);
                }
                try {
                    onCandidate.invoke(__tempArgs);
                }
                catch (final Exception __exception) {
                    if (!raiseUnhandledException(__exception)) {
                        AsyncException.asyncThrow(__exception, "Link -> OnCandidate");
                    }
                }
            }
        }
    }

    /**
     * Adds the remote candidate.
     *
     * @param candidate The remote candidate.
     */
    public void addRemoteCandidate(final Candidate candidate)
            throws Exception {
        // Null throws to the caller; any other candidate is recorded and logged before the state
        // check, even if it ends up parked.
        if (candidate == null) {
            throw new Exception("candidate cannot be null.");
        }
        cacheRemoteCandidate(candidate);
        if (Log.getIsDebugEnabled()) {
            logCandidate(candidate, false);
        }
        // Holding _stateLock pairs with the drains in onCreateSuccess and onAcceptSuccess: a
        // candidate is either parked before the drain runs or sees both flags set and is
        // forwarded, so none falls between the two.
        synchronized (_stateLock) {
            // Candidates arriving before both create and accept have completed are held until then.
            if (!getHasCreated() || !getHasAccepted()) {
                _earlyCandidates.add(candidate);
                return;
            }
        }
        // Forwarded outside the lock; exceptions from the subclass propagate to the caller.
        addRemoteCandidateInternal(candidate);
    }

    /**
     * Packages one received RTP packet with its stream, per-type and overall indices, the matching
     * negotiated stream and format, and hands it to OnReceiveRTP; with no handler the packet goes
     * nowhere.
     */
    void raiseReceiveRTP(final RTPPacket packet, final Stream stream, final int streamIndex, final int mediaIndex, final Stream negotiatedStream, final StreamFormat streamFormat)
            throws Exception {
        final LinkReceiveRTPArgs __tempArgs = new LinkReceiveRTPArgs();
        __tempArgs.setLink((Link) this);
        __tempArgs.setConference(getConference());
        __tempArgs.setPacket(packet);
        __tempArgs.setStream(stream);
        __tempArgs.setStreamIndex(streamIndex);
        __tempArgs.setMediaIndex(mediaIndex);
        __tempArgs.setNegotiatedStream(negotiatedStream);
        __tempArgs.setStreamFormat(streamFormat);
        __tempArgs.setDynamicProperties(super.getDynamicProperties());
        SingleAction<LinkReceiveRTPArgs> onReceiveRTP = _onReceiveRTP;
        if (onReceiveRTP != null) {
            try {
                onReceiveRTP.invoke(__tempArgs);
            }
            catch (final Exception __exception) {
                if (!raiseUnhandledException(__exception)) {
                    AsyncException.asyncThrow(__exception, "Link -> OnReceiveRTP");
                }
            }
        }
    }

    /**
     * Same shape as raiseReceiveRTP but for a batch of RTCP packets and without a format.
     */
    void raiseReceiveRTCP(final RTCPPacket[] packets, final Stream stream, final int streamIndex, final int mediaIndex, final Stream negotiatedStream)
            throws Exception {
        final LinkReceiveRTCPArgs __tempArgs = new LinkReceiveRTCPArgs();
        __tempArgs.setLink((Link) this);
        __tempArgs.setConference(getConference());
        __tempArgs.setPackets(packets);
        __tempArgs.setStream(stream);
        __tempArgs.setStreamIndex(streamIndex);
        __tempArgs.setMediaIndex(mediaIndex);
        __tempArgs.setNegotiatedStream(negotiatedStream);
        __tempArgs.setDynamicProperties(super.getDynamicProperties());
        SingleAction<LinkReceiveRTCPArgs> onReceiveRTCP = _onReceiveRTCP;
        if (onReceiveRTCP != null) {
            try {
                onReceiveRTCP.invoke(__tempArgs);
            }
            catch (final Exception __exception) {
                if (!raiseUnhandledException(__exception)) {
                    AsyncException.asyncThrow(__exception, "Link -> OnReceiveRTCP");
                }
            }
        }
    }

    /**
     * Adds the data channel index to the same stream and index details used for RTP.
     */
    void raiseReceiveSCTP(final SCTPMessage message, final int channelIndex, final Stream stream, final int streamIndex, final int mediaIndex, final Stream negotiatedStream)
            throws Exception {
        final LinkReceiveSCTPArgs __tempArgs = new LinkReceiveSCTPArgs();
        __tempArgs.setLink((Link) this);
        __tempArgs.setConference(getConference());
        __tempArgs.setMessage(message);
        __tempArgs.setChannelIndex(channelIndex);
        __tempArgs.setStream(stream);
        __tempArgs.setStreamIndex(streamIndex);
        __tempArgs.setMediaIndex(mediaIndex);
        __tempArgs.setNegotiatedStream(negotiatedStream);
        __tempArgs.setDynamicProperties(super.getDynamicProperties());
        SingleAction<LinkReceiveSCTPArgs> onReceiveSCTP = _onReceiveSCTP;
        if (onReceiveSCTP != null) {
            try {
                onReceiveSCTP.invoke(__tempArgs);
            }
            catch (final Exception __exception) {
                if (!raiseUnhandledException(__exception)) {
                    AsyncException.asyncThrow(__exception, "Link -> OnReceiveSCTP");
                }
            }
        }
    }

    /**
     * Returns true only when an OnUnhandledException handler ran and set Handled. If that handler
     * throws, its exception is rethrown asynchronously and the Handled flag as it stood is still
     * returned; with no handler the result is false and the caller rethrows the original.
     */
    boolean raiseUnhandledException(Exception __exception)
            throws Exception {
        SingleAction<UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
        if (onUnhandledException != null) {
            final UnhandledExceptionArgs __tempArgs = new UnhandledExceptionArgs();
            __tempArgs.setException(__exception);
            try {
                onUnhandledException.invoke(__tempArgs);
            }
            catch (final Exception __exception0) {
                AsyncException.asyncThrow(__exception0, "Link -> OnUnhandledException");
            }
            return __tempArgs.getHandled();
        }
        return false;
    }

    private boolean _raisedUp;

    /**
     * Set by raiseUp and never cleared.
     */
    private boolean __wasUp;

    /**
     * Gets whether the link has been up (it stays true after the link goes down).
     */
    public boolean getWasUp() {
        return __wasUp;
    }

    /**
     * Raised at most once; unlike raiseInit and raiseDown it does not look at the other event
     * flags. It marks the link open, passes the negotiated streams to the args, notifies streams
     * with the same indexing as raiseInit, then the OnUp handlers.
     */
    boolean raiseUp()
            throws Exception {
        synchronized (_raisedLock) {
            if (_raisedUp) {
                return false;
            }
            _raisedUp = true;
        }
        synchronized (_stateLock) {
            __isOpening = false;
            __isOpened = true;
            __hasOpened = true;
        }
        final LinkUpArgs __tempArgs = new LinkUpArgs();
        __tempArgs.setLink((Link) this);
        __tempArgs.setConference(getConference());
        __tempArgs.setNegotiatedStreams(getNegotiatedStreams());
        __tempArgs.setDynamicProperties(super.getDynamicProperties());
        // Set before streams and handlers are notified, so getWasUp already reads true inside
        // them.
        __wasUp = true;
        int mediaIndex = 0;
        int audioStreamIndex = 0;
        int videoStreamIndex = 0;
        int textStreamIndex = 0;
        int applicationStreamIndex = 0;
        int messageStreamIndex = 0;
        for (Stream stream : super.getStreams()) {
            int streamIndex = 0;
            if (stream.getType() == StreamType.Audio) {
                streamIndex = audioStreamIndex++;
            }
            else if (stream.getType() == StreamType.Video) {
                streamIndex = videoStreamIndex++;
            }
            else if (stream.getType() == StreamType.Text) {
                streamIndex = textStreamIndex++;
            }
            else if (stream.getType() == StreamType.Application) {
                streamIndex = applicationStreamIndex++;
            }
            else if (stream.getType() == StreamType.Message) {
                streamIndex = messageStreamIndex++;
            }
            stream.raiseUp(__tempArgs, streamIndex, mediaIndex);
            mediaIndex++;
        }
        SingleAction<LinkUpArgs> onUp = _onUp;
        if (onUp != null) {
            try {
                onUp.invoke(__tempArgs);
            }
            catch (final Exception __exception) {
                if (!raiseUnhandledException(__exception)) {
                    AsyncException.asyncThrow(__exception, "Link -> OnUp");
                }
            }
        }
        return true;
    }

    /**
     * Sends RTCP for the provided packets.
     */
    public int sendRTCP(final Stream stream, final RTCPPacket[] packets)
            throws Exception {
        // Returns -1 rather than throwing when the link is not open, is closing or has closed;
        // this check comes before the null check, so null packets on a closed link also yield -1.
        if (!getIsOpened() || getIsClosing() || getHasClosed()) {
            return -1;
        }
        if (packets == null) {
            throw new Exception("Packets cannot be null.");
        }
        if (stream == null) {
            return -1;
        }
        // mediaIndex is the stream's position in the configured list, so for streams A, B, C and
        // stream B it is 1; a stream not in the list leaves it equal to the list length, and that
        // value is still passed on.
        int mediaIndex = 0;
        for (Stream __tempStream : super.getStreams()) {
            if ((__tempStream == null) ? __tempStream == stream : __tempStream.equals(stream)) {
                break;
            }
            mediaIndex++;
        }
        // The result is whatever sendRTCPInternal reports.
        return sendRTCPInternal(packets, mediaIndex);
    }

    /**
     * Sends RTCP for the provided packet.
     */
    public int sendRTCP(Stream stream, RTCPPacket packet)
            throws Exception {
        // Wraps the single packet in a one-element array and reuses the array overload's checks.
        return sendRTCP(stream, new RTCPPacket[] { packet });
    }

    /**
     * Sends RTP for the provided packet.
     */
    public int sendRTP(final Stream stream, final StreamFormat format, final RTPPacket packet)
            throws Exception {
        // -1 means nothing was sent: the link is not open, the stream is null, no negotiated
        // stream exists at its index, or the format matches no negotiated format.
        if (!getIsOpened() || getIsClosing() || getHasClosed()) {
            return -1;
        }
        if (packet == null) {
            throw new Exception("Packet cannot be null.");
        }
        if (stream != null) {
            int mediaIndex = 0;
            for (Stream stm : super.getStreams()) {
                if ((stm == null) ? stm == stream : stm.equals(stream)) {
                    break;
                }
                mediaIndex++;
            }
            Stream[] __tempLocalVar0 = getNegotiatedStreams();
            // The bounds check turns an unknown stream, or an index beyond the negotiated array,
            // into -1 instead of an array exception.
            if (__tempLocalVar0 != null && mediaIndex < ArrayExtensions.getLength(__tempLocalVar0)) {
                Stream negotiatedStream = __tempLocalVar0[mediaIndex];
                if (negotiatedStream != null && format != null) {
                    // The payload type sent is taken from the negotiated format that matches the
                    // caller's format.
                    StreamFormat negotiatedFormat = format.getMatchingNegotiatedFormat(negotiatedStream.getFormats());
                    if (negotiatedFormat != null) {
                        int payloadType = negotiatedFormat.getPayloadType();
                        // Allowed payload types are 0 to 127 excluding 72 to 76: 96 passes, while
                        // 74 and 128 throw.
                        if (payloadType > 127) {
                            throw new Exception("Payload types greater than 127 are not allowed.");
                        }
                        if (payloadType < 0) {
                            throw new Exception("Payload types less than 0 are not allowed.");
                        }
                        if (payloadType >= 72 && payloadType <= 76) {
                            throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
                        }
                        return sendRTPInternal(packet, payloadType, mediaIndex);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Sends SCTP for the provided message on the given channel.
     */
    public void sendSCTP(final SendSCTPArgs sendArgs)
            throws Exception {
        // Each failure inside the try, including the link state and argument checks, is reported
        // through sendArgs.raiseFailure instead of being thrown.
        try {
            if (!getIsOpened() || getIsClosing() || getHasClosed()) {
                throw new Exception("Link is not open.");
            }
            if (sendArgs.getMessage() == null) {
                throw new Exception("Message cannot be null.");
            }
            if (sendArgs.getStream() == null) {
                throw new Exception("Stream cannot be null.");
            }
            // Same media index lookup as sendRTP; an unknown stream gives the stream count.
            int mediaIndex = 0;
            for (Stream stm : super.getStreams()) {
                if ((stm == null) ? stm == sendArgs.getStream() : stm.equals(sendArgs.getStream())) {
                    break;
                }
                mediaIndex++;
            }
            // The payload type must fit an unsigned 32-bit value, 0 through 4294967295.
            if (sendArgs.getMessage().getPayloadType() > 4294967295L) {
                throw new Exception(StringExtensions.format("Payload types greater than {0} are not allowed.", LongExtensions.toString(4294967295L)));
            }
            if (sendArgs.getMessage().getPayloadType() < 0) {
                throw new Exception("Payload types less than 0 are not allowed.");
            }
            // A fresh args object with a null stream, the same channel index and the same message
            // goes to the subclass, so the caller's own callbacks are invoked only by this class's
            // handlers.
            SendSCTPArgs __tempArgs0 = new SendSCTPArgs(null, sendArgs.getChannelIndex(), sendArgs.getMessage());
            final BaseLink successLink = this;
            __tempArgs0.setOnSuccess(new SingleAction<SendSCTPSuccessArgs>() {

                public void invoke(SendSCTPSuccessArgs arg) {
                    try {
                        successLink.onSendSCTPSuccess(arg);
                    }
                    catch (Exception ex) {
                    }
                }

            });
            final BaseLink failureLink = this;
            __tempArgs0.setOnFailure(new SingleAction<SendSCTPFailureArgs>() {

                public void invoke(SendSCTPFailureArgs arg) {
                    try {
                        failureLink.onSendSCTPFailure(arg);
                    }
                    catch (Exception ex) {
                    }
                }

            });
            // The caller's args are carried along so the completion handlers can report back to it.
            __tempArgs0.setDynamicValue("fm.icelink.baselink.sendSCTPArgs", sendArgs);
            sendSCTPInternal(__tempArgs0, mediaIndex);
        }
        catch (final Exception __exception) {
            sendArgs.raiseFailure(getConference(), (Link) this, __exception);
        }
    }

    /**
     * Recovers the caller's args from the dynamic value set in sendSCTP and raises success on
     * them.
     */
    private void onSendSCTPSuccess(SendSCTPSuccessArgs e) {
        Object __tempObject = e.getDynamicValue("fm.icelink.baselink.sendSCTPArgs");
        final SendSCTPArgs sendSctpArgs = Global.<SendSCTPArgs>tryCast(__tempObject, SendSCTPArgs.class);
        sendSctpArgs.raiseSuccess(getConference(), (Link) this);
    }

    /**
     * Same recovery as onSendSCTPSuccess, forwarding the exception carried by the failure args.
     */
    private void onSendSCTPFailure(SendSCTPFailureArgs e) {
        Object __tempObject = e.getDynamicValue("fm.icelink.baselink.sendSCTPArgs");
        final SendSCTPArgs sendSctpArgs = Global.<SendSCTPArgs>tryCast(__tempObject, SendSCTPArgs.class);
        sendSctpArgs.raiseFailure(getConference(), (Link) this, e.getException());
    }

    /**
     * Set by initializeComplete; create and accept throw until it is true.
     */
    private boolean _initialized;

    private SingleAction<Link> _initializeCallback;

    /**
     * Initializes the link.
     *
     * @param serverAddresses       The addresses of the servers.
     * @param relayUsernames        The usernames to use on the relay servers.
     * @param relayPasswords        The passwords to use on the relay servers.
     * @param relayRealms           The realms to use on the relay servers.
     * @param streams               The streams for which to offer to send and receive media.
     * @param callback              The callback to invoke once the link is initialized.
     */
    public void initialize(String[] serverAddresses, String[] relayUsernames, String[] relayPasswords, String[] relayRealms, Stream[] streams, SingleAction<Link> callback)
            throws Exception {
        // Modifies the caller's serverAddresses array in place: an entry such as "server?x=1"
        // becomes "server", while entries without "?" are kept as they are.
        if (serverAddresses != null) {
            for (int i = 0; i < ArrayExtensions.getLength(serverAddresses); i++) {
                // Strip any query string from the server address.
                String serverAddress = serverAddresses[i];
                int qsIndex = StringExtensions.indexOf(serverAddress, "?");
                if (qsIndex > -1) {
                    serverAddresses[i] = StringExtensions.substring(serverAddress, 0, qsIndex);
                }
            }
        }
        // The cleaned addresses, relay credentials and streams are stored on the conference
        // settings before initializeInternal is called.
        super.setServerAddresses(serverAddresses);
        super.setRelayUsernames(relayUsernames);
        super.setRelayPasswords(relayPasswords);
        super.setRelayRealms(relayRealms);
        super.setStreams(streams);
        // The callback is stored rather than passed down; initializeComplete invokes it after
        // marking the link initialized.
        _initializeCallback = callback;
        final BaseLink completeLink = this;
        initializeInternal(new SingleAction<Link>() {

            public void invoke(Link arg) {
                try {
                    completeLink.initializeComplete(arg);
                }
                catch (Exception ex) {
                }
            }

        });
    }

    /**
     * _initialized is set before the callback runs, so the callback can call createOffer,
     * createAnswer or accept without failing the initialization check.
     */
    private void initializeComplete(Link link) {
        SingleAction<Link> initializeCallback = _initializeCallback;
        _initialized = true;
        if (initializeCallback != null) {
            initializeCallback.invoke(link);
        }
    }

    /**
     * Anything that is neither private nor relay is labelled public. The media index is appended
     * only when present, and trailing newlines are stripped from the SDP attribute so the log line
     * ends cleanly.
     */
    private void logCandidate(Candidate candidate, boolean local) {
        String type = "";
        CandidateType candidateType = candidate.getType();
        if ((candidateType == null) ? candidateType == CandidateType.Private : candidateType.equals(CandidateType.Private)) {
            type = " (private)";
        }
        else if ((candidateType == null) ? candidateType == CandidateType.Relay : candidateType.equals(CandidateType.Relay)) {
            type = " (relay)";
        }
        else {
            type = " (public)";
        }
        String streamIndex = "";
        if (candidate.getSdpMediaIndex().getHasValue()) {
            streamIndex = StringExtensions.concat(" ", IntegerExtensions.toString(candidate.getSdpMediaIndex().getValue()));
        }
        String stringified = candidate.getSdpCandidateAttribute();
        while (stringified.endsWith("\n")) {
            stringified = StringExtensions.substring(stringified, 0, StringExtensions.getLength(stringified) - 1);
        }
        Log.debugFormat("{0} SDP candidate{1} for stream{2}: {3}", new String[] { (local) ? "Local" : "Remote", type, streamIndex, stringified });
    }

    /**
     * Trailing newlines are stripped, and the SDP starts on its own line after the offer or answer
     * label.
     */
    private void logOfferAnswer(OfferAnswer offerAnswer, boolean local) {
        String stringified = offerAnswer.getSdpMessage();
        while (stringified.endsWith("\n")) {
            stringified = StringExtensions.substring(stringified, 0, StringExtensions.getLength(stringified) - 1);
        }
        Log.debugFormat("{0} SDP {1}:{2}{3}", new String[] { (local) ? "Local" : "Remote", (offerAnswer.getIsOffer()) ? "offer" : "answer", "\n", stringified });
    }

    /**
     * Resets both accept flags so accept can be tried again, then raises failure and complete when
     * the args are present.
     */
    private void onAcceptFailure(Exception __exception) {
        final AcceptArgs acceptArgs = _acceptArgs;
        synchronized (_stateLock) {
            __isAccepting = false;
            __hasAccepted = false;
        }
        if (acceptArgs != null) {
            raiseAcceptFailure(acceptArgs, __exception);
            raiseAcceptComplete(acceptArgs);
        }
    }

    /**
     * Counterpart of onCreateSuccess: marks accept done and, if create already succeeded, drains
     * the parked candidates under the same lock.
     */
    private void onAcceptSuccess() {
        final AcceptArgs acceptArgs = _acceptArgs;
        synchronized (_stateLock) {
            __isAccepting = false;
            __hasAccepted = true;
            if (getHasCreated()) {
                for (Candidate candidate : _earlyCandidates) {
                    try {
                        addRemoteCandidateInternal(candidate);
                    }
                    catch (Exception ex) {
                        Log.error("Could not add early remote candidate.", ex);
                    }
                }
            }
        }
        // The caller hears success before complete.
        if (acceptArgs != null) {
            raiseAcceptSuccess(acceptArgs);
            raiseAcceptComplete(acceptArgs);
        }
    }

    /**
     * Marks the link closed and forwards whatever exception the subclass passed, if any, to the
     * caller's complete callback.
     */
    private void onCloseComplete(Exception __exception) {
        final CloseArgs closeArgs = _closeArgs;
        synchronized (_stateLock) {
            __isClosing = false;
            __hasClosed = true;
        }
        if (closeArgs != null) {
            raiseCloseComplete(closeArgs, __exception);
        }
    }

    /**
     * Holds the caller's callbacks for onAcceptSuccess and onAcceptFailure.
     */
    private AcceptArgs _acceptArgs;

    /**
     * Accepts an offer/answer from the peer.
     */
    public void accept(final AcceptArgs acceptArgs)
            throws Exception {
        // Same upfront checks as create; they throw to the caller before any state changes.
        if (acceptArgs == null) {
            throw new Exception("acceptArgs cannot be null.");
        }
        if (super.getRtpPortMin() > super.getRtpPortMax()) {
            throw new Exception("RTPPortMin cannot be greater than RTPPortMax.");
        }
        if (super.getSctpPortMin() > super.getSctpPortMax()) {
            throw new Exception("SCTPPortMin cannot be greater than SCTPPortMax.");
        }
        if (!_initialized) {
            throw new Exception("Link must be initialized before an offer/answer can be accepted.");
        }
        try {
            synchronized (_stateLock) {
                // A repeated accept warns and returns without callbacks; after a failure both
                // flags are false again, so accept can be retried.
                if (getIsAccepting() || getHasAccepted()) {
                    Log.warn("Accept can only be invoked once.");
                    return;
                }
                else {
                    _acceptArgs = acceptArgs;
                    __isAccepting = true;
                    __hasAccepted = false;
                    // Receiving the peer's offer/answer counts as reaching the peer, even before
                    // the subclass has processed it.
                    __reachedPeer = true;
                }
            }
            // Stored and logged as the remote offer/answer before the subclass sees it.
            __remoteOfferAnswer = acceptArgs.getOfferAnswer();
            if (Log.getIsDebugEnabled()) {
                logOfferAnswer(acceptArgs.getOfferAnswer(), false);
            }
            final BaseLink successLink = this;
            final BaseLink failureLink = this;
            // Success carries no value; both callbacks route to private handlers that clear
            // __isAccepting and raise the caller's callbacks.
            acceptInternal(acceptArgs, new EmptyAction() {

                public void invoke() {
                    try {
                        successLink.onAcceptSuccess();
                    }
                    catch (Exception ex) {
                    }
                }

            }, new SingleAction<Exception>() {

                public void invoke(Exception arg) {
                    try {
                        failureLink.onAcceptFailure(arg);
                    }
                    catch (Exception ex) {
                    }
                }

            });
        }
        catch (final Exception __exception) {
            // A synchronous failure clears only __isAccepting, then raises failure followed by
            // complete.
            synchronized (_stateLock) {
                __isAccepting = false;
            }
            Log.error("Could not accept offer/answer.", __exception);
            raiseAcceptFailure(acceptArgs, __exception);
            raiseAcceptComplete(acceptArgs);
        }
    }

    /**
     * Accept callbacks also receive the offer/answer being accepted, taken from the caller's args.
     */
    private void raiseAcceptComplete(AcceptArgs acceptArgs) {
        if (acceptArgs.getOnComplete() != null) {
            final AcceptCompleteArgs __tempArgs = new AcceptCompleteArgs();
            __tempArgs.setLink((Link) this);
            __tempArgs.setOfferAnswer(acceptArgs.getOfferAnswer());
            __tempArgs.setDynamicProperties(acceptArgs.getDynamicProperties());
            acceptArgs.getOnComplete().invoke(__tempArgs);
        }
    }

    private void raiseAcceptFailure(AcceptArgs acceptArgs, Exception __exception) {
        if (acceptArgs.getOnFailure() != null) {
            final AcceptFailureArgs __tempArgs = new AcceptFailureArgs();
            __tempArgs.setLink((Link) this);
            __tempArgs.setOfferAnswer(acceptArgs.getOfferAnswer());
            __tempArgs.setDynamicProperties(acceptArgs.getDynamicProperties());
            __tempArgs.setException(__exception);
            acceptArgs.getOnFailure().invoke(__tempArgs);
        }
    }

    private void raiseAcceptSuccess(AcceptArgs acceptArgs) {
        if (acceptArgs.getOnSuccess() != null) {
            final AcceptSuccessArgs __tempArgs = new AcceptSuccessArgs();
            __tempArgs.setLink((Link) this);
            __tempArgs.setOfferAnswer(acceptArgs.getOfferAnswer());
            __tempArgs.setDynamicProperties(acceptArgs.getDynamicProperties());
            acceptArgs.getOnSuccess().invoke(__tempArgs);
        }
    }

    /**
     * The close reason comes from the caller's args, and the exception is whatever the close path
     * supplied.
     */
    private void raiseCloseComplete(CloseArgs closeArgs, Exception __exception) {
        if (closeArgs.getOnComplete() != null) {
            final CloseCompleteArgs __tempArgs = new CloseCompleteArgs();
            __tempArgs.setLink((Link) this);
            __tempArgs.setDynamicProperties(closeArgs.getDynamicProperties());
            __tempArgs.setReason(closeArgs.getReason());
            __tempArgs.setException(__exception);
            closeArgs.getOnComplete().invoke(__tempArgs);
        }
    }

    /**
     * Subclass hook; the link counts as initialized only once onComplete is invoked.
     */
    abstract void initializeInternal(SingleAction<Link> onComplete);

    /**
     * Called for each remote candidate once both create and accept have succeeded, either from
     * addRemoteCandidate or from a drain of the early list.
     */
    abstract void addRemoteCandidateInternal(final Candidate remoteCandidate)
            throws Exception;

    /**
     * Results come back through onSuccess or onFailure; a synchronous throw is handled by accept's
     * catch block.
     */
    abstract void acceptInternal(AcceptArgs args, EmptyAction onSuccess, SingleAction<Exception> onFailure)
            throws Exception;

    /**
     * The offer/answer passed to onSuccess is stamped with role and tie breaker and raised by
     * onCreateSuccess.
     */
    abstract void createInternal(CreateArgs args, boolean controlling, SingleAction<OfferAnswer> onSuccess, SingleAction<Exception> onFailure)
            throws Exception;

    /**
     * Invoking onComplete drives onCloseComplete.
     */
    abstract void closeInternal(CloseArgs args, SingleAction<Exception> onComplete)
            throws Exception;

    /**
     * Receives the wrapper args built by sendSCTP and the media index of the target stream.
     */
    abstract void sendSCTPInternal(SendSCTPArgs args, int mediaIndex)
            throws Exception;

    /**
     * Receives a payload type already checked to be between 0 and 127 and outside 72 to 76.
     */
    abstract int sendRTPInternal(RTPPacket packet, int payloadType, int mediaIndex)
            throws Exception;

    /**
     * Its return value goes straight back to sendRTCP callers.
     */
    abstract int sendRTCPInternal(RTCPPacket[] packets, int mediaIndex)
            throws Exception;

}
