/*
 * Keeps a UDP candidate that stands for an allocation on a TURN server and drives three TURN
 * requests against it: refresh, create permission and deallocate (a refresh with lifetime 0). Each
 * public entry point builds a STUN request signed with a long-term key from the stored username,
 * realm and password. It attaches the caller's args to the send args under a key and hands them to
 * the message broker taken from the base candidate. The broker calls back into a private success
 * or failure handler, which recovers the caller's args, may store a fresh nonce and resend, and
 * finally raises the caller's callbacks. The nonce and the expiry time are the state these
 * handlers share and update.
 */
package fm.icelink;

import fm.CallbackState;
import fm.DateExtensions;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.Date;

class ICEUdpRelayedCandidate extends ICEUdpCandidate
{
	/**
	 * Replaced in the constructor by now plus the allocation lifetime, and moved forward by each
	 * refresh response that carries a lifetime; needsRefresh compares against it.
	 */
	private Date _expires = new Date();

	/**
	 * Stored and exposed only; none of the requests here read it.
	 */
	private TransportAddress _mappedAddress;
	public TransportAddress getMappedAddress()
	{
		return _mappedAddress;
	}
	private void setMappedAddress(TransportAddress value)
	{
		_mappedAddress = value;
	}
	/**
	 * Nonce echoed in every request. It starts as the constructor's nonce and is replaced whenever
	 * the server rejects a request as stale, so all three request types share the latest value.
	 */
	private String _nonce;
	/**
	 * Key under which refresh sends store the caller's ICERefreshArgs, so the broker callbacks can
	 * get them back.
	 */
	private String _refreshArgsKey = "fm.icelink.iceudprelayedcandidate.refreshargs";
	/**
	 * Key under which create-permission sends store the caller's ICECreatePermissionArgs for the
	 * callbacks.
	 */
	private String _createPermissionArgsKey = "fm.icelink.iceudprelayedcandidate.createpermissionargs";
	/**
	 * TURN server that every request from this candidate is sent to.
	 */
	private TransportAddress _serverAddress;
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}
	private void setServerAddress(TransportAddress value)
	{
		_serverAddress = value;
	}
	/**
	 * Username, realm and password together form the long-term key that signs each request's
	 * message integrity.
	 */
	private String _turnPassword;
	public String getTurnPassword()
	{
		return _turnPassword;
	}
	private void setTurnPassword(String value)
	{
		_turnPassword = value;
	}
	private String _turnRealm;
	public String getTurnRealm()
	{
		return _turnRealm;
	}
	private void setTurnRealm(String value)
	{
		_turnRealm = value;
	}
	private String _turnUsername;
	public String getTurnUsername()
	{
		return _turnUsername;
	}
	private void setTurnUsername(String value)
	{
		_turnUsername = value;
	}

    /**
     * Type preference passed to setPriority when the base is a host candidate; the server
     * reflexive candidate uses 100.
     */
    private static byte _typePreference = 7;

    /**
     * lifetime is in seconds; for example 600 puts the expiry ten minutes ahead.
     */
    public ICEUdpRelayedCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpCandidate baseCandidate, TransportAddress mappedAddress, TransportAddress serverAddress, int lifetime, String turnUsername, String turnRealm, String turnPassword, String nonce) throws Exception {
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);

        _nonce = "";

        super.updateFromBaseCandidate(this);
        setMappedAddress(mappedAddress);
        setServerAddress(serverAddress);
        setTurnUsername(turnUsername);
        setTurnRealm(turnRealm);
        setTurnPassword(turnPassword);
        // A null nonce becomes empty, so the nonce field is never null.
        _nonce = (nonce != null) ? nonce : "";

        // With no base candidate, the broker and priority stay as the superclass left them.
        if (baseCandidate != null) {
            // Update messaging broker
            super.setMessageBroker(baseCandidate.getMessageBroker());

            // Update priority
            if (baseCandidate instanceof ICEUdpHostCandidate) {
                ICEUdpHostCandidate hostCandidate = ((ICEUdpHostCandidate)(baseCandidate));
                // Back-link so the host candidate refers to this relayed candidate.
                hostCandidate.setRelayedCandidate(this);
                super.setPriority(_typePreference, hostCandidate.getLocalPreference());
            }
        }

        // Update expires
        _expires = DateExtensions.addSeconds(DateExtensions.getUtcNow(), lifetime);
    }

    /**
     * Static key for the CallbackState stored on deallocate sends, unlike the per-instance keys
     * above.
     */
    private static String _callbackStateKey = "fm.icelink.callbackstate";

    /**
     * Example: with lifetime 600 the expiry is now plus 600 seconds, so this returns true from 540
     * seconds on; a refresh that returns a new lifetime makes it false again until that expiry is
     * within a minute.
     */
    public boolean needsRefresh()
    {
        // True once within 60 seconds (600000000 ticks) of expiry
        return DateExtensions.getTicks(DateExtensions.getUtcNow()) > (DateExtensions.getTicks(_expires) - 600000000L);
    }

    /**
     * Raised last on every terminal path of createPermission, after success or failure; skipped
     * when no handler is set.
     */
    private void raiseCreatePermissionComplete(ICECreatePermissionArgs originalArgs)
    {
        if (originalArgs.getOnComplete() != null)
        {
            ICECreatePermissionCompleteArgs p = new ICECreatePermissionCompleteArgs();
            p.setRemoteAddress(originalArgs.getRemoteAddress());
            p.setDynamicProperties(originalArgs.getDynamicProperties());
            originalArgs.getOnComplete().invoke(p);
        }
    }

    /**
     * The exception passed in wraps the broker's exception as its cause.
     */
    private void raiseCreatePermissionFailure(ICECreatePermissionArgs originalArgs, Exception exception)
    {
        if (originalArgs.getOnFailure() != null)
        {
            ICECreatePermissionFailureArgs p = new ICECreatePermissionFailureArgs();
            p.setRemoteAddress(originalArgs.getRemoteAddress());
            p.setDynamicProperties(originalArgs.getDynamicProperties());
            p.setException(exception);
            originalArgs.getOnFailure().invoke(p);
        }
    }

    private void raiseCreatePermissionSuccess(ICECreatePermissionArgs originalArgs)
    {
        if (originalArgs.getOnSuccess() != null)
        {
            ICECreatePermissionSuccessArgs p = new ICECreatePermissionSuccessArgs();
            p.setRemoteAddress(originalArgs.getRemoteAddress());
            p.setDynamicProperties(originalArgs.getDynamicProperties());
            originalArgs.getOnSuccess().invoke(p);
        }
    }

    /**
     * Refresh has no remote address, so only the dynamic properties are copied.
     */
    private void raiseRefreshComplete(ICERefreshArgs originalArgs)
    {
        if (originalArgs.getOnComplete() != null)
        {
            ICERefreshCompleteArgs p = new ICERefreshCompleteArgs();
            p.setDynamicProperties(originalArgs.getDynamicProperties());
            originalArgs.getOnComplete().invoke(p);
        }
    }

    private void raiseRefreshFailure(ICERefreshArgs originalArgs, Exception exception)
    {
        if (originalArgs.getOnFailure() != null)
        {
            ICERefreshFailureArgs p = new ICERefreshFailureArgs();
            p.setDynamicProperties(originalArgs.getDynamicProperties());
            p.setException(exception);
            originalArgs.getOnFailure().invoke(p);
        }
    }

    private void raiseRefreshSuccess(ICERefreshArgs originalArgs)
    {
        if (originalArgs.getOnSuccess() != null)
        {
            ICERefreshSuccessArgs p = new ICERefreshSuccessArgs();
            p.setDynamicProperties(originalArgs.getDynamicProperties());
            originalArgs.getOnSuccess().invoke(p);
        }
    }

    /**
     * Builds and sends one refresh attempt; attempt is 0 from the public overload and rises by one
     * per resend from refreshFailure. No lifetime attribute is set, so the duration is left to the
     * server.
     */
    private void refresh(final ICERefreshArgs refreshArgs, int attempt) throws Exception {
        // Create request
        STUNRefreshRequest request = new STUNRefreshRequest();
        request.setUsername(new STUNUsernameAttribute(getTurnUsername()));
        request.setRealm(new STUNRealmAttribute(getTurnRealm()));
        request.setNonce(new STUNNonceAttribute(_nonce));
        // The key is rebuilt per request from the current credentials, and the nonce above must be
        // current or the server answers with a stale-nonce error.
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(getTurnUsername(), getTurnRealm(), getTurnPassword())));

        ICESendRequestArgs args;
        args = new ICESendRequestArgs(request, getServerAddress());
        args.setAttempt(attempt);
        // Passed to the broker as given; the resend loop in the failure handler stops at attempt 3
        // on its own.
        args.setMaxAttempts(7);

        {
            final ICEUdpRelayedCandidate self = this;
            args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
                @Override
                public void invoke(ICESendRequestSuccessArgs e) {
                    // Exceptions from the handler, including a failed resend, are caught here, so
                    // none reaches the broker.
                    try {
                        self.refreshSuccess(e);
                    } catch(Exception ex) { }

                }
            });
        }

        {
            final ICEUdpRelayedCandidate self = this;
            args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
                @Override
                public void invoke(ICESendRequestFailureArgs e) {
                    try {
                        self.refreshFailure(e);
                    } catch(Exception ex) { }

                }
            });
        }

        ICESendRequestArgs sendRequestArgs = args;
        // Attach the caller's args so refreshSuccess and refreshFailure, which receive only the
        // broker's args, can find them.
        sendRequestArgs.setDynamicValue(_refreshArgsKey, refreshArgs);

        // Send request
        super.getMessageBroker().sendRequest(sendRequestArgs);
    }

    /**
     * Results arrive only through the callbacks on refreshArgs: success or failure first, then
     * complete.
     */
    public void refresh(ICERefreshArgs refreshArgs) throws Exception {
        refresh(refreshArgs, 0);
    }

    private void refreshFailure(ICESendRequestFailureArgs e) throws Exception {
        // Get refresh args
        ICERefreshArgs refreshArgs = (ICERefreshArgs)(e.getDynamicValue(_refreshArgsKey));

        // Trace: failures reported at attempts 0, 1 and 2 may resend; a failure at attempt 3 or
        // more ends with failure, then complete.
        if (e.getAttempt() >= 3) {
            raiseRefreshFailure(refreshArgs, new Exception(StringExtensions.format("Refresh request failed for {0} after several attempts. {1}", this.toString(), e.getException().getMessage()), e.getException()));
            raiseRefreshComplete(refreshArgs);
        }
        else {
            // A stale-nonce error carries a new nonce from the server; storing it makes the
            // resend, and later requests of any type, use it.
            if (e.getException() instanceof STUNStaleNonceException) {
                STUNStaleNonceException exception = (STUNStaleNonceException)(e.getException());
                _nonce = exception.getNonce().getValue();
            }
            else if (!(e.getException() instanceof STUNServerErrorException)) {
                raiseRefreshFailure(refreshArgs, new Exception(StringExtensions.format("Refresh request failed for {0}. {1}", this.toString(), e.getException().getMessage()), e.getException()));
                raiseRefreshComplete(refreshArgs);
                return;
            }

            ManagedThread.sleep(20);
            // Resend with the attempt advanced; the check above bounds this recursion.
            refresh(refreshArgs, e.getAttempt() + 1);
        }
    }

    private void refreshSuccess(ICESendRequestSuccessArgs e) {
        // Log discarded packet count
        if (e.getDiscardedPacketCount() > 0 && Log.getIsWarnEnabled()) {
            Log.warnFormat("{0} packets discarded while refreshing {1}.", new String[] { IntegerExtensions.toString(e.getDiscardedPacketCount()), this.toString() });
        }

        // Parse lifetime
        STUNLifetimeAttribute lifetime = e.getResponse().getLifetime();
        // Without a lifetime attribute the expiry stays as it was, so needsRefresh keeps its
        // answer.
        if (lifetime != null) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Allocation extended by {0} seconds for {1}.", new String[] { IntegerExtensions.toString(lifetime.getLifetime()), this.toString() });
            }

            // Update expires
            _expires = DateExtensions.addSeconds(DateExtensions.getUtcNow(), lifetime.getLifetime());
        }

        // Get refresh args
        ICERefreshArgs refreshArgs = (ICERefreshArgs)(e.getDynamicValue(_refreshArgsKey));

        // Callback
        raiseRefreshSuccess(refreshArgs);
        raiseRefreshComplete(refreshArgs);
    }

    /**
     * Asks the TURN server to accept traffic from the given remote peer through the allocation. It
     * uses the same attempt and retry scheme as refresh.
     */
    private void createPermission(final ICECreatePermissionArgs createPermissionArgs, int attempt) throws Exception {
        // Create request
        STUNCreatePermissionRequest request = new STUNCreatePermissionRequest();
        // TURN permissions cover only the IP address, so the port is 0; the transaction id is
        // passed because the XOR encoding of the address uses it.
        request.setXorPeerAddress(new STUNXorPeerAddressAttribute(createPermissionArgs.getRemoteAddress().getIPAddress(), 0, request.getTransactionId()));
        request.setUsername(new STUNUsernameAttribute(getTurnUsername()));
        request.setRealm(new STUNRealmAttribute(getTurnRealm()));
        request.setNonce(new STUNNonceAttribute(_nonce));
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(getTurnUsername(), getTurnRealm(), getTurnPassword())));

        ICESendRequestArgs args;
        args = new ICESendRequestArgs(request, getServerAddress());
        args.setAttempt(attempt);
        args.setMaxAttempts(7);

        {
            final ICEUdpRelayedCandidate self = this;
            args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
                @Override
                public void invoke(ICESendRequestSuccessArgs e) {
                    try {
                        self.createPermissionSuccess(e);
                    } catch(Exception ex) { }
                }
            });
        }

        {
            final ICEUdpRelayedCandidate self = this;
            args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
                @Override
                public void invoke(ICESendRequestFailureArgs e) {
                    try {
                        self.createPermissionFailure(e);
                    } catch(Exception ex) { }
                }
            });
        }

        ICESendRequestArgs sendRequestArgs = args;
        // Attach the caller's args for createPermissionSuccess and createPermissionFailure to
        // recover.
        sendRequestArgs.setDynamicValue(_createPermissionArgsKey, createPermissionArgs);

        // Send request
        super.getMessageBroker().sendRequest(sendRequestArgs);
    }

    /**
     * Results arrive through the callbacks on createPermissionArgs, and each terminal path ends
     * with complete.
     */
    public void createPermission(ICECreatePermissionArgs createPermissionArgs) throws Exception {
        createPermission(createPermissionArgs, 0);
    }

    private void createPermissionFailure(ICESendRequestFailureArgs e) throws Exception {
        // Get create permission args
        ICECreatePermissionArgs createPermissionArgs = (ICECreatePermissionArgs)(e.getDynamicValue(_createPermissionArgsKey));

        // Same limit as refresh: it resends at attempts 0 to 2 on a stale nonce or server error,
        // otherwise it reports failure, then complete.
        if (e.getAttempt() >= 3) {
            raiseCreatePermissionFailure(createPermissionArgs, new Exception(StringExtensions.format("CreatePermission request failed for {0} after several attempts. {1}", this.toString(), e.getException().getMessage()), e.getException()));
            raiseCreatePermissionComplete(createPermissionArgs);
        }
        else {
            if (e.getException() instanceof STUNStaleNonceException) {
                STUNStaleNonceException exception = (STUNStaleNonceException)(e.getException());
                _nonce = exception.getNonce().getValue();
            }
            else if (!(e.getException() instanceof STUNServerErrorException)) {
                raiseCreatePermissionFailure(createPermissionArgs, new Exception(StringExtensions.format("CreatePermission request failed for {0}. {1}", this.toString(), e.getException().getMessage()), e.getException()));
                raiseCreatePermissionComplete(createPermissionArgs);
                return;
            }

            // Resent at once, without the pause that refresh and deallocate take.
            createPermission(createPermissionArgs, e.getAttempt() + 1);
        }
    }

    private void createPermissionSuccess(ICESendRequestSuccessArgs e) {
        // Log discarded packet count
        if (e.getDiscardedPacketCount() > 0 && Log.getIsWarnEnabled()) {
            Log.warnFormat("{0} packets discarded while creating permission for {1}.", new String[] { IntegerExtensions.toString(e.getDiscardedPacketCount()), this.toString() });
        }

        // Get create permission args
        ICECreatePermissionArgs createPermissionArgs = (ICECreatePermissionArgs)(e.getDynamicValue(_createPermissionArgsKey));

        // Callback
        raiseCreatePermissionSuccess(createPermissionArgs);
        raiseCreatePermissionComplete(createPermissionArgs);
    }

    /**
     * Ends the allocation by sending a refresh with lifetime 0, which in TURN releases it. The
     * caller's CallbackState rides on the send args under the static key.
     */
    private void deallocate(CallbackState callbackState, int attempt) throws Exception {
        // Create request
        STUNRefreshRequest request = new STUNRefreshRequest();
        request.setLifetime(new STUNLifetimeAttribute(0));
        request.setUsername(new STUNUsernameAttribute(getTurnUsername()));
        request.setRealm(new STUNRealmAttribute(getTurnRealm()));
        request.setNonce(new STUNNonceAttribute(_nonce));
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(getTurnUsername(), getTurnRealm(), getTurnPassword())));

        ICESendRequestArgs args;
        args = new ICESendRequestArgs(request, getServerAddress());
        args.setAttempt(attempt);
        args.setMaxAttempts(7);

        {
            final ICEUdpRelayedCandidate self = this;
            args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
                @Override
                public void invoke(ICESendRequestSuccessArgs e) {
                    try {
                        self.deallocateSuccess(e);
                    } catch(Exception ex) { }

                }
            });
        }

        {
            final ICEUdpRelayedCandidate self = this;
            args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
                @Override
                public void invoke(ICESendRequestFailureArgs e) {
                    try {
                        self.deallocateFailure(e);
                    } catch(Exception ex) { }

                }
            });
        }

        ICESendRequestArgs sendRequestArgs = args;
        sendRequestArgs.setDynamicValue(_callbackStateKey, callbackState);

        // Send request
        super.getMessageBroker().sendRequest(sendRequestArgs);
    }

    /**
     * callbackState may be null; otherwise it is executed once on each terminal outcome, success
     * or failure alike.
     */
    public void deallocate(CallbackState callbackState) throws Exception {
        deallocate(callbackState, 0);
    }

    private void deallocateFailure(ICESendRequestFailureArgs e) throws Exception {
        // Get callback state
        CallbackState callbackState = (CallbackState)(e.getDynamicValue(_callbackStateKey));
        // The key is cleared here, so the resend below passes the local callbackState on
        // explicitly.
        e.unsetDynamicValue(_callbackStateKey);

        // After attempt 3 the failure is only logged at warn level, and the callback still runs.
        if (e.getAttempt() >= 3) {
            if (Log.getIsWarnEnabled()) {
                Log.warnFormat("Deallocate failed for {0} after several attempts. {1}", new String[] { this.toString(), e.getException().getMessage() });
            }

            if (callbackState != null) {
                callbackState.execute();
            }
        }
        else {
            if (e.getException() instanceof STUNStaleNonceException) {
                STUNStaleNonceException exception = (STUNStaleNonceException)(e.getException());
                _nonce = exception.getNonce().getValue();
            }
            else if (e.getException() instanceof STUNServerErrorException) {
                // Retry below
            }
            else if (e.getException() instanceof STUNAllocationMismatchException) {
                // An allocation mismatch means the server holds no matching allocation, so
                // deallocation counts as finished: the callback runs and nothing is resent.
                if (callbackState != null) {
                    callbackState.execute();
                }

                return;
            }
            else {
                // Other errors are logged only at debug level and still end with the callback.
                if (Log.getIsDebugEnabled()) {
                    Log.debugFormat("Deallocate failed for {0}. {1}", new String[] { this.toString(), e.getException().getMessage() });
                }

                if (callbackState != null) {
                    callbackState.execute();
                }

                return;
            }

            ManagedThread.sleep(20);
            // Resend with the attempt advanced and the same callback state.
            deallocate(callbackState, e.getAttempt() + 1);
        }
    }

    private void deallocateSuccess(ICESendRequestSuccessArgs e) {
        // Log discarded packet count
        if (e.getDiscardedPacketCount() > 0 && Log.getIsWarnEnabled()) {
            Log.warnFormat("{0} packets discarded while deallocating {1}.", new String[] { IntegerExtensions.toString(e.getDiscardedPacketCount()), this.toString() });
        }

        // Get callback state
        CallbackState callbackState = (CallbackState)(e.getDynamicValue(_callbackStateKey));
        // Cleared as in deallocateFailure before the callback runs.
        e.unsetDynamicValue(_callbackStateKey);

        // Callback
        if (callbackState != null) {
            callbackState.execute();
        }
    }
}
