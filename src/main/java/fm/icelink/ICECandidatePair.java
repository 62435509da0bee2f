package fm.icelink;

import fm.CallbackState;
import fm.DateExtensions;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * A local candidate paired with a remote one (RFC 5245, 5.7). Carries the check state, the valid
 * and nominated flags, and, once it is the pair in use, the keep-alive that holds the path open.
 * Two pairs are equal when their local and remote addresses are.
 */
class ICECandidatePair {

    /**
     * Keep-alives go out when nothing was sent for this long. It stays well under the 15 s of
     * silence after which the peer declares the stream dead.
     */
    private static int _keepAliveInterval = 5000;

    /**
     * TURN permissions last 300 s (RFC 5766, 8), so a relayed pair renews its permission sooner.
     */
    private static int _permissionInterval = 240000;

    /**
     * Ticks are 100 ns units, 10,000 to the millisecond. Every millisecond interval is multiplied
     * by this before it is compared with a tick difference.
     */
    private static long _ticksPerMillisecond = 10000;

    private ICECandidate _localCandidate;
    public ICECandidate getLocalCandidate() { return _localCandidate; }

    private ICECandidate _remoteCandidate;
    public ICECandidate getRemoteCandidate() { return _remoteCandidate; }

    private long _priority;
    public long getPriority() { return _priority; }

    /**
     * These fields are volatile because the check logic and the keep-alive thread read and write
     * them without sharing a lock.
     */
    private volatile ICECandidatePairState _state;
    public ICECandidatePairState getState() { return _state; }
    public void setState(ICECandidatePairState value) { _state = value; }

    private volatile boolean _valid;
    public void setValid(boolean value) { _valid = value; }

    /**
     * The pair that the check of this pair proved valid; it may differ from this pair when the
     * response revealed another local address.
     */
    private volatile ICECandidatePair _validPair;
    public ICECandidatePair getValidPair() { return _validPair; }
    public void setValidPair(ICECandidatePair value) { _validPair = value; }

    private volatile boolean _nominated;
    public boolean getNominated() { return _nominated; }
    public void setNominated(boolean value) { _nominated = value; }

    /**
     * Set on the controlled side when the peer's request for this pair carried USE-CANDIDATE
     * before this pair's own check succeeded.
     */
    private volatile boolean _useCandidateReceived;
    public boolean getUseCandidateReceived() { return _useCandidateReceived; }
    public void setUseCandidateReceived(boolean value) { _useCandidateReceived = value; }

    /**
     * Guards the started and running flags and the hand-off of the stop callback between
     * stopKeepAlive and the keep-alive thread.
     */
    private Object _keepAliveLock = new Object();
    private volatile boolean _keepAliveStarted;
    private volatile boolean _keepAliveRunning;
    private CallbackState _keepAliveStopped;
    /**
     * Written by whichever thread sends data; read by the keep-alive thread.
     */
    private volatile long _lastDataSentTicks;
    /**
     * Only the keep-alive thread touches these two after startKeepAlive, so they need no lock.
     */
    private long _lastKeepAliveTicks;
    private long _lastPermissionTicks;
    private volatile boolean _refreshing;

    public ICECandidatePair(ICECandidate localCandidate, ICECandidate remoteCandidate) {
        _localCandidate = localCandidate;
        _remoteCandidate = remoteCandidate;
    }

    /**
     * Sets the pair priority from the point of view of an agent in the given role (RFC 5245,
     * 5.7.2): with G the controlling agent's candidate priority and D the controlled agent's,
     * 2^32*MIN(G,D) + 2*MAX(G,D) + (G>D?1:0). Both agents so rank the pair the same.
     */
    public void assignPriority(ICEAgentRole role) {
        long g, d;
        if (role == ICEAgentRole.Controlling) {
            g = getLocalCandidate().getPriority();
            d = getRemoteCandidate().getPriority();
        } else {
            g = getRemoteCandidate().getPriority();
            d = getLocalCandidate().getPriority();
        }
        // Example: G = 100, D = 50 gives 50 * 2^32 + 200 + 1. Swapping the roles swaps G and D, so
        // each agent reads the priority from its own side and both reach the same number.
        _priority = (Math.min(g, d) << 32) + 2 * Math.max(g, d) + (g > d ? 1 : 0);
    }

    /**
     * The Binding request of a connectivity check (RFC 5245, 7.1.2). The controlling agent
     * nominates aggressively, so its every check carries USE-CANDIDATE.
     */
    public STUNBindingRequest createBindingRequest() throws Exception {
        return createBindingRequest(getLocalCandidate().getRole() == ICEAgentRole.Controlling);
    }

    /**
     * USERNAME is "remote ufrag:local ufrag", PRIORITY the priority a peer reflexive candidate
     * learned from this check would get (type preference 110, the local candidate's local
     * preference and component), ICE-CONTROLLING or ICE-CONTROLLED carries the tie-breaker, and
     * MESSAGE-INTEGRITY is keyed with the remote password. FINGERPRINT comes last.
     */
    private STUNBindingRequest createBindingRequest(boolean useCandidate) throws Exception {
        ICECandidate local = getLocalCandidate();
        ICECandidate remote = getRemoteCandidate();

        STUNBindingRequest request = new STUNBindingRequest();
        request.setUsername(new STUNUsernameAttribute(StringExtensions.format("{0}:{1}", remote.getUsername(), local.getUsername())));
        // A candidate priority holds the local preference in bits 8 to 23.
        int localPreference = (int)((local.getPriority() >> 8) & 0xFFFF);
        request.setPriority(new STUNPriorityAttribute(ICECandidate.calculatePriority((byte)110, localPreference, local.getComponentId())));
        if (local.getRole() == ICEAgentRole.Controlling) {
            request.setIceControlling(new STUNIceControllingAttribute(local.getTieBreaker()));
        } else {
            request.setIceControlled(new STUNIceControlledAttribute(local.getTieBreaker()));
        }
        if (useCandidate) {
            request.setUseCandidate(new STUNUseCandidateAttribute());
        }
        // The key is built from the remote password, the one the peer verifies with.
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(remote.getPassword())));
        request.setFingerprint(new STUNFingerprintAttribute());
        return request;
    }

    /**
     * Records that data went out on the pair, which makes a keep-alive unnecessary for a while.
     */
    public void notifyDataSent() {
        // Only the time is recorded; the keep-alive thread compares against it on its next pass.
        _lastDataSentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
    }

    /**
     * Starts the keep-alive thread (RFC 5245, 10): a Binding request on the pair whenever nothing
     * was sent for a while. A request rather than an indication, since the peer counts only
     * requests as traffic. For a relayed local candidate it also refreshes the allocation before
     * it expires and renews the permission for the peer. Does nothing when the candidate has
     * keep-alives disabled or the thread already runs.
     */
    public void startKeepAlive() {
        synchronized (_keepAliveLock) {
            // Set before the disabled check, so stopKeepAlive still releases a relayed candidate's
            // allocation even when no thread ever ran.
            _keepAliveStarted = true;
            if (_keepAliveRunning || getLocalCandidate().getDisableKeepAliveThread()) {
                return;
            }
            _keepAliveRunning = true;
        }

        // The check just created the permission.
        _lastPermissionTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());

        final ICECandidatePair pair = this;
        ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>() {
            public void invoke(ManagedThread t) {
                pair.keepAliveLoop(t);
            }
        });
        thread.setIsBackground(true);
        thread.start();
    }

    /**
     * Stops the keep-alive thread, then runs the callback. When a keep-alive was started on a
     * relayed local candidate, its allocation is released first and the callback runs once that
     * ends, whatever the server answers.
     */
    public void stopKeepAlive(CallbackState callbackState) throws Exception {
        synchronized (_keepAliveLock) {
            if (_keepAliveRunning) {
                // The thread finishes the stop when it leaves its loop.
                _keepAliveStopped = callbackState;
                _keepAliveRunning = false;
                return;
            }
        }
        // Reached when no thread is running, so the release and the callback run on the caller's
        // thread.
        keepAliveStopped(callbackState);
    }

    private void keepAliveStopped(CallbackState callbackState) throws Exception {
        if (_keepAliveStarted && getLocalCandidate() instanceof ICEUdpRelayedCandidate) {
            ((ICEUdpRelayedCandidate)getLocalCandidate()).deallocate(callbackState);
        } else if (_keepAliveStarted && getLocalCandidate() instanceof ICETcpRelayedCandidate) {
            ((ICETcpRelayedCandidate)getLocalCandidate()).deallocate(callbackState);
        } else if (callbackState != null) {
            callbackState.execute();
        }
    }

    private void keepAliveLoop(ManagedThread thread) {
        // The flag is polled about every 100 ms, so a stop takes effect after the current pass and
        // sleep.
        while (_keepAliveRunning) {
            thread.loopBegin();
            try {
                keepAlive();
            } catch (Exception ex) {
                Log.debug(StringExtensions.format("Could not keep {0} alive.", toString()), ex);
            }
            ManagedThread.sleep(100);
            thread.loopEnd();
        }

        CallbackState callbackState;
        synchronized (_keepAliveLock) {
            // Taken and cleared under the lock, so the stored callback is handed to
            // keepAliveStopped once.
            callbackState = _keepAliveStopped;
            _keepAliveStopped = null;
        }
        try {
            keepAliveStopped(callbackState);
        } catch (Exception ex) {
            Log.debug(StringExtensions.format("Could not release {0}.", toString()), ex);
        }
    }

    private void keepAlive() throws Exception {
        // A closing candidate sends nothing, and relay upkeep stops too.
        if (getLocalCandidate().getClosing()) {
            return;
        }
        long now = DateExtensions.getTicks(DateExtensions.getUtcNow());

        TransportAddress turnRelay = null;
        if (getLocalCandidate() instanceof ICEUdpRelayedCandidate) {
            ICEUdpRelayedCandidate relayedCandidate = (ICEUdpRelayedCandidate)getLocalCandidate();
            turnRelay = relayedCandidate.getServerAddress();

            // A failed refresh leaves _refreshing set, so it is not retried; the relay failure
            // takes the link down.
            if (!_refreshing && relayedCandidate.needsRefresh()) {
                _refreshing = true;
                ICERefreshArgs refreshArgs = new ICERefreshArgs();
                refreshArgs.setOnSuccess(new SingleAction<ICERefreshSuccessArgs>() {
                    public void invoke(ICERefreshSuccessArgs e) {
                        _refreshing = false;
                    }
                });
                refreshArgs.setOnFailure(new SingleAction<ICERefreshFailureArgs>() {
                    public void invoke(ICERefreshFailureArgs e) {
                        raiseRelayFailure(e.getException());
                    }
                });
                relayedCandidate.refresh(refreshArgs);
            }

            // 240,000 ms * 10,000 = 2,400,000,000 ticks, beyond the int range. The product is long
            // only because _ticksPerMillisecond is a long.
            if (now - _lastPermissionTicks >= _permissionInterval * _ticksPerMillisecond) {
                _lastPermissionTicks = now;
                ICECreatePermissionArgs permissionArgs = new ICECreatePermissionArgs(getRemoteCandidate());
                permissionArgs.setOnFailure(new SingleAction<ICECreatePermissionFailureArgs>() {
                    public void invoke(ICECreatePermissionFailureArgs e) {
                        raiseRelayFailure(e.getException());
                    }
                });
                relayedCandidate.createPermission(permissionArgs);
            }
        }
        else if (getLocalCandidate() instanceof ICETcpRelayedCandidate) {
            // The TCP relayed candidate sends its Refresh itself once near expiry, and only logs a
            // failure; the permission is renewed as for UDP.
            ICETcpRelayedCandidate relayedCandidate = (ICETcpRelayedCandidate)getLocalCandidate();
            turnRelay = relayedCandidate.getServerAddress();
            relayedCandidate.refresh();
            if (now - _lastPermissionTicks >= _permissionInterval * _ticksPerMillisecond) {
                _lastPermissionTicks = now;
                ICECreatePermissionArgs permissionArgs = new ICECreatePermissionArgs(getRemoteCandidate());
                permissionArgs.setOnFailure(new SingleAction<ICECreatePermissionFailureArgs>() {
                    public void invoke(ICECreatePermissionFailureArgs e) {
                        raiseRelayFailure(e.getException());
                    }
                });
                relayedCandidate.createPermission(permissionArgs);
            }
        }

        // 5,000 ms is 50,000,000 ticks. Data sent or a keep-alive within that window pushes the
        // next keep-alive back.
        if (now - Math.max(_lastDataSentTicks, _lastKeepAliveTicks) >= _keepAliveInterval * _ticksPerMillisecond) {
            _lastKeepAliveTicks = now;
            // false means no USE-CANDIDATE, so a keep-alive never nominates a pair.
            ICESendRequestArgs args = new ICESendRequestArgs(createBindingRequest(false), getRemoteCandidate());
            args.setTurnRelay(turnRelay);
            // No answer is awaited for long; the next keep-alive follows anyway.
            args.setMaxAttempts(2);
            args.setOnBeforeSend(new SingleAction<ICESendRequestBeforeSendArgs>() {
                public void invoke(ICESendRequestBeforeSendArgs e) {
                    // A retransmission that comes due after the stop is cancelled rather than
                    // sent.
                    if (!_keepAliveRunning) {
                        e.setCancel(true);
                    }
                }
            });
            getLocalCandidate().getMessageBroker().sendRequest(args);
        }
    }

    /**
     * Failures while closing are expected and not reported.
     */
    private void raiseRelayFailure(Exception exception) {
        if (!_keepAliveRunning || getLocalCandidate().getClosing()) {
            return;
        }
        Log.warn(StringExtensions.format("Relay failure on {0}.", toString()), exception);
        getLocalCandidate().getOnRelayFailure().invoke(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ICECandidatePair)) {
            return false;
        }
        ICECandidatePair other = (ICECandidatePair)obj;
        // Depends entirely on ICECandidate.equals for both sides.
        return getLocalCandidate().equals(other.getLocalCandidate()) && getRemoteCandidate().equals(other.getRemoteCandidate());
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares, so equal pairs hash alike.
        return getLocalCandidate().hashCode() * 31 + getRemoteCandidate().hashCode();
    }

    /**
     * "local -> remote", each candidate as it prints itself.
     */
    @Override
    public String toString() {
        return StringExtensions.format("{0} -> {1}", getLocalCandidate().toString(), getRemoteCandidate().toString());
    }

}
