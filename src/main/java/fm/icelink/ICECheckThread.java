/*
 * Runs ICE connectivity checks on a background thread. Every 20 ms the loop asks the supplied
 * function for a waiting candidate pair and marks it InProgress. If the pair's local candidate is
 * relayed, the loop first creates a permission on the relay and the binding request is sent from
 * that callback; other pairs get a STUN binding request straight away. The message broker reports
 * each result through callbacks: some STUN error codes are retried with the next attempt number,
 * other failures mark the pair Failed, and a success checks the response, records a valid pair and
 * may nominate it. Each pair travels with its request args under one dynamic key, which every
 * callback removes once it has read it.
 */
package fm.icelink;

import fm.EmptyAction;
import fm.EmptyFunction;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;
import fm.StringExtensions;

class ICECheckThread {

    /**
     * Dynamic-value key under which the pair is attached to permission and binding-request args,
     * so the callbacks can get it back.
     */
    private String _candidatePairKey = "fm.icelink.checkthread.candidatepair";

    /**
     * Invoked once a pair has been nominated in sendRequestSuccess.
     */
    private EmptyAction _concludeProcessing;

    /**
     * Builds a binding request for the pair and hands it to the local candidate's message broker.
     * For a relayed local candidate, the request is routed through that candidate's server
     * address; otherwise the relay stays null. The attempt number goes into the args and comes
     * back in the failure args, which is how retries count up.
     */
    private void checkCandidatePair(ICECandidatePair candidatePair, int attempt) throws Exception {
        STUNBindingRequest request = candidatePair.createBindingRequest();

        TransportAddress serverAddress = null;
        if (candidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate || candidatePair.getLocalCandidate() instanceof ICETcpRelayedCandidate) {
            serverAddress = candidatePair.getLocalCandidate().getServerAddress();
        }

        ICESendRequestArgs args = new ICESendRequestArgs(request, candidatePair.getRemoteCandidate());
        args.setAttempt(attempt);
        args.setTurnRelay(serverAddress);
        // Each callback wrapper swallows exceptions from its handler, so they never reach the
        // broker.
        args.setOnBeforeSend(new SingleAction<ICESendRequestBeforeSendArgs>() { public void invoke(ICESendRequestBeforeSendArgs e) {
            try {
                sendRequestBeforeSend(e);
            }
            catch (Exception ex) {}
        }});
        args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() { public void invoke(ICESendRequestFailureArgs e) {
            try {
                sendRequestFailure(e);
            }
            catch (Exception ex) {}
        }});
        args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() { public void invoke(ICESendRequestSuccessArgs e) {
            try {
                sendRequestSuccess(e);
            }
            catch (Exception ex) {}
        }});
        args.setDynamicValue(_candidatePairKey, candidatePair);

        candidatePair.getLocalCandidate().getMessageBroker().sendRequest(args);
    }

    /**
     * A failed permission ends the check for this pair: no binding request is sent and the pair is
     * marked Failed.
     */
    private void createPermissionFailure(ICECreatePermissionFailureArgs e) {
        ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(_candidatePairKey);
        e.unsetDynamicValue(_candidatePairKey);

        if (Log.getIsWarnEnabled()) {
            Log.warnFormat("Check failed from {0} to {1} for {2} stream - could not create permission. {3}", new String[] {
                candidatePair.getLocalCandidate().toString(),
                candidatePair.getRemoteCandidate().toString(),
                candidatePair.getLocalCandidate().getSdpMediaType(),
                e.getException().getMessage()
            });
        }

        candidatePair.setState(ICECandidatePairState.Failed);
    }

    /**
     * Once the relay grants the permission, the check starts at attempt 0, as it would for a
     * non-relayed pair.
     */
    private void createPermissionSuccess(ICECreatePermissionSuccessArgs e) throws Exception {
        ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(_candidatePairKey);
        e.unsetDynamicValue(_candidatePairKey);

        checkCandidatePair(candidatePair, 0);
    }

    private ManagedThread _thread;

    /**
     * Volatile because the loop thread and the broker callbacks read it without taking
     * _runningLock.
     */
    private volatile boolean _running;

    public boolean getIsRunning() { return _running; }

    private Object _runningLock = new Object();

    private EmptyFunction<ICECandidatePair> _getWaitingCandidatePair;

    /**
     * Once set by stop, start returns early on every later call, so the thread cannot be
     * restarted.
     */
    private volatile boolean _stopped;

    private ICEAgentRole _role;

    public ICECheckThread(ICEAgentRole role, EmptyFunction<ICECandidatePair> getWaitingCandidatePair, EmptyAction concludeProcessing) {
        _running = false;
        _stopped = false;
        _role = role;
        _getWaitingCandidatePair = getWaitingCandidatePair;
        _concludeProcessing = concludeProcessing;
    }

    /**
     * Exits on the first iteration that finds _running false after stop. A pair already handed to
     * the broker can still finish through the callbacks.
     */
    private void loop(ManagedThread thread) throws Exception {
        while (_running) {
            thread.loopBegin();

            // A null result means no pair is waiting; the iteration then only sleeps.
            ICECandidatePair candidatePair = _getWaitingCandidatePair.invoke();
            if (candidatePair != null) {
                try {
                    // Set before any request goes out; the callbacks later move the pair to
                    // Succeeded or Failed.
                    candidatePair.setState(ICECandidatePairState.InProgress);

                    if (candidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate || candidatePair.getLocalCandidate() instanceof ICETcpRelayedCandidate) {
                        ICECreatePermissionArgs args = new ICECreatePermissionArgs(candidatePair.getRemoteCandidate());
                        args.setOnSuccess(new SingleAction<ICECreatePermissionSuccessArgs>() { public void invoke(ICECreatePermissionSuccessArgs e) {
                            try {
                                createPermissionSuccess(e);
                            }
                            catch (Exception ex) {}
                        }});
                        args.setOnFailure(new SingleAction<ICECreatePermissionFailureArgs>() { public void invoke(ICECreatePermissionFailureArgs e) {
                            try {
                                createPermissionFailure(e);
                            }
                            catch (Exception ex) {}
                        }});
                        args.setDynamicValue(_candidatePairKey, candidatePair);
                        // Both relayed types expose createPermission, so the call is made through
                        // the matching cast.
                        if (candidatePair.getLocalCandidate() instanceof ICETcpRelayedCandidate) {
                            ((ICETcpRelayedCandidate)candidatePair.getLocalCandidate()).createPermission(args);
                        }
                        else {
                            ((ICEUdpRelayedCandidate)candidatePair.getLocalCandidate()).createPermission(args);
                        }
                    }
                    else {
                        checkCandidatePair(candidatePair, 0);
                    }
                }
                catch (Exception ex) {
                    // A pair whose check could not start fails alone; the loop goes on with the
                    // other pairs.
                    Log.warn(StringExtensions.format("Check failed from {0} to {1} for {2} stream.", new String[] { candidatePair.getLocalCandidate().toString(), candidatePair.getRemoteCandidate().toString(), candidatePair.getLocalCandidate().getSdpMediaType() }), ex);
                    candidatePair.setState(ICECandidatePairState.Failed);
                }
            }

            // A fixed 20 ms pause, so at most one new pair starts per iteration.
            ManagedThread.sleep(20);

            thread.loopEnd();
        }
    }

    /**
     * Runs just before each send. After stop it cancels the request and removes the pair key.
     */
    private void sendRequestBeforeSend(ICESendRequestBeforeSendArgs e) {
        if (!_running) {
            e.unsetDynamicValue(_candidatePairKey);
            e.setCancel(true);
        }
    }

    /**
     * Reads the STUN error code: an unknown-code exception carries it directly, and other STUN
     * exceptions map their class to a code. A non-STUN exception, or a code outside the retry
     * list, marks the pair Failed.
     */
    private void sendRequestFailure(ICESendRequestFailureArgs e) throws Exception {
        ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(_candidatePairKey);
        e.unsetDynamicValue(_candidatePairKey);

        if (e.getException() instanceof STUNException) {
            int errorCode = 0;
            if (e.getException() instanceof STUNUnknownErrorCodeException) {
                errorCode = ((STUNUnknownErrorCodeException)e.getException()).getErrorCode();
            }
            else {
                errorCode = STUNException.getCode(e.getException().getClass());
            }

            // these error codes are retried with the next attempt
            if (errorCode == 401 || errorCode == 430 || errorCode == 431 || errorCode == 432 || errorCode == 500) {
                Log.debugFormat("Retrying check from {0} to {1} for {2} stream. {3}", new String[] {
                    candidatePair.getLocalCandidate().toString(),
                    candidatePair.getRemoteCandidate().toString(),
                    candidatePair.getLocalCandidate().getSdpMediaType(),
                    e.getException().getMessage()
                });
                // The same pair is checked again with the attempt number plus one; for example, a
                // 401 on attempt 0 resends with attempt 1.
                checkCandidatePair(candidatePair, e.getAttempt() + 1);
                return;
            }
        }

        candidatePair.setState(ICECandidatePairState.Failed);
    }

    /**
     * Validates the response in order: source address and port, message integrity, then XOR-mapped
     * address. The first check that fails marks the pair Failed and stops. Packets that were
     * discarded only produce a warning.
     */
    private void sendRequestSuccess(ICESendRequestSuccessArgs e) throws Exception {
        ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(_candidatePairKey);
        e.unsetDynamicValue(_candidatePairKey);

        if (e.getDiscardedPacketCount() > 0 && Log.getIsWarnEnabled()) {
            Log.warnFormat("{0} packets discarded from {1} to {2} for {3} stream.", new String[] {
                IntegerExtensions.toString(e.getDiscardedPacketCount()),
                candidatePair.getRemoteCandidate().toString(),
                candidatePair.getLocalCandidate().toString(),
                candidatePair.getLocalCandidate().getSdpMediaType()
            });
        }

        // message from unknown host:port pair should be discarded
        String remoteIPAddress = e.getRemoteAddress().getIPAddress();
        // Compares IP addresses with null-safe equality, and ports exactly, against the pair's
        // remote candidate.
        if (!(remoteIPAddress == null ? candidatePair.getRemoteCandidate().getIPAddress() == null : remoteIPAddress.equals(candidatePair.getRemoteCandidate().getIPAddress()))
            || e.getRemoteAddress().getPort() != candidatePair.getRemoteCandidate().getPort()) {
            candidatePair.setState(ICECandidatePairState.Failed);
            return;
        }

        STUNMessageIntegrityAttribute messageIntegrity = e.getResponse().getMessageIntegrity();
        if (messageIntegrity == null) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Check discarded from {0} to {1} for {2} stream. Message integrity not found.", new String[] {
                    candidatePair.getLocalCandidate().toString(),
                    candidatePair.getRemoteCandidate().toString(),
                    candidatePair.getLocalCandidate().getSdpMediaType()
                });
            }

            candidatePair.setState(ICECandidatePairState.Failed);
            return;
        }

        // The integrity key is the short-term key built from the remote candidate's password.
        if (!messageIntegrity.isValid(STUN.createShortTermKey(candidatePair.getRemoteCandidate().getPassword()))) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Check discarded from {0} to {1} for {2} stream. Message integrity check failed.", new String[] {
                    candidatePair.getLocalCandidate().toString(),
                    candidatePair.getRemoteCandidate().toString(),
                    candidatePair.getLocalCandidate().getSdpMediaType()
                });
            }

            candidatePair.setState(ICECandidatePairState.Failed);
            return;
        }

        STUNXorMappedAddressAttribute xorMappedAddress = e.getResponse().getXorMappedAddress();
        if (xorMappedAddress == null) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Check discarded from {0} to {1} for {2} stream. XOR-mapped address not found.", new String[] {
                    candidatePair.getLocalCandidate().toString(),
                    candidatePair.getRemoteCandidate().toString(),
                    candidatePair.getLocalCandidate().getSdpMediaType()
                });
            }

            candidatePair.setState(ICECandidatePairState.Failed);
            return;
        }

        // try to find match in the local candidates
        ICECandidate localCandidate = (ICECandidate)candidatePair.getLocalCandidate().getFindMatchingLocalCandidate().invoke(
            xorMappedAddress.getIPAddress(),
            xorMappedAddress.getPort()
        );

        // create a new local peer reflexive candidate
        if (localCandidate == null) {
            // A learned peer-reflexive candidate takes the mapped address, and copies component,
            // media type, stream index, cname and credentials from the pair's local candidate. Its
            // priority is the PRIORITY value of the request that was sent.
            ICEUdpCandidate baseCandidate = (ICEUdpCandidate)candidatePair.getLocalCandidate();
            ICEUdpPeerReflexiveCandidate peerReflexiveCandidate = new ICEUdpPeerReflexiveCandidate(
                xorMappedAddress.getIPAddress(),
                xorMappedAddress.getPort(),
                baseCandidate.getComponentId(),
                baseCandidate.getSdpMediaType(),
                baseCandidate.getMediaStreamIndex(),
                baseCandidate
            );
            peerReflexiveCandidate.setCname(baseCandidate.getCname());
            peerReflexiveCandidate.setUsername(baseCandidate.getUsername());
            peerReflexiveCandidate.setPassword(baseCandidate.getPassword());
            peerReflexiveCandidate.setPriority(e.getRequest().getPriority().getPriority());
            
            // Raised through the pair's local candidate, so the owner can add it to its local
            // candidates.
            candidatePair.getLocalCandidate().raiseLearnedCandidate(peerReflexiveCandidate);

            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Learned new local peer reflexive candidate {0} for {1} stream.", new String[] {
                    peerReflexiveCandidate.toString(),
                    candidatePair.getLocalCandidate().getSdpMediaType()
                });
            }

            localCandidate = peerReflexiveCandidate;
        }

        // The valid pair joins the matched or learned local candidate with the same remote. A
        // matching existing pair is reused; a new one gets a priority for this agent's role.
        ICECandidatePair foundCandidatePair = new ICECandidatePair(localCandidate, candidatePair.getRemoteCandidate());
        ICECandidatePair existingCandidatePair = (ICECandidatePair)candidatePair.getLocalCandidate().getFindMatchingCandidatePair().invoke(foundCandidatePair);
        if (existingCandidatePair != null) {
            foundCandidatePair = existingCandidatePair;
        }
        else {
            foundCandidatePair.assignPriority(_role);
        }

        foundCandidatePair.setValid(true);

        // The valid pair is reported before the checked pair is marked Succeeded.
        candidatePair.getLocalCandidate().getOnValidPairFound().invoke(foundCandidatePair);
        candidatePair.setValidPair(foundCandidatePair);

        // mark this check as succeeded
        candidatePair.setState(ICECandidatePairState.Succeeded);

        // The controlling agent nominates when its own request carried USE-CANDIDATE; the
        // controlled agent nominates when USE-CANDIDATE was received on this pair. Both paths then
        // raise the nominated event and conclude processing.
        if (_role == ICEAgentRole.Controlling && e.getRequest().getUseCandidate() != null) {
            foundCandidatePair.setNominated(true);

            foundCandidatePair.getLocalCandidate().getOnNominatedPairFound().invoke();

            _concludeProcessing.invoke();
        }
        else if (_role == ICEAgentRole.Controlled && candidatePair.getUseCandidateReceived()) {
            foundCandidatePair.setNominated(true);

            foundCandidatePair.getLocalCandidate().getOnNominatedPairFound().invoke();

            _concludeProcessing.invoke();
        }
    }

    /**
     * Checks and sets the flags under the lock, so concurrent calls create at most one thread; the
     * thread itself is built outside the lock. Calls after stop, or while running, do nothing.
     */
    public void start() throws Exception {
        synchronized (_runningLock) {
            if (_stopped) {
                return;
            }
            if (_running) {
                return;
            }

            _running = true;
        }

        _thread = new ManagedThread(new SingleAction<ManagedThread>() { public void invoke(ManagedThread thread) {
            try {
                loop(thread);
            }
            catch (Exception ex) {}
        }});
        _thread.setIsBackground(true);
        _thread.start();
    }

    /**
     * Only clears the flags and does not wait for the thread. The loop ends after its current
     * iteration, and later sends are cancelled by sendRequestBeforeSend.
     */
    public void stop() {
        synchronized (_runningLock) {
            _stopped = true;
            _running = false;
        }
    }

}
