/*
 * Runs one SCTP association carried over an ICE component. It handles the four-way handshake,
 * turns incoming packets into delivered messages and SACK state, and splits outgoing messages into
 * DATA chunks that a background loop bundles into packets. Every producer (sendData, the handshake
 * responders, incoming packet handling, close) changes the queues or association state while
 * holding _sendLock and then pulses it. processOutgoingQueueLoop wakes on that pulse, or on its
 * own SACK or retransmission deadline, and sends. A caller sets the component and message
 * callback, calls open() to start the loop, calls initiate() when acting as client, and feeds
 * every received packet to processIncomingSCTPPacket.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.ByteCollection;
import fm.DoubleAction;
import fm.EmptyAction;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.LongHolder;
import fm.ManagedCondition;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.NullableLong;
import fm.SingleAction;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Manages an individual SCTP instance.
 */
class ICESctpManager {

    /**
     * Rebuilds one message from the receive queue, starting at the TSN of the chunk that ends it
     * and stepping back until it reaches the chunk flagged as beginning. The payload goes out
     * through message and the TSNs used go out through tsnArray. Example: ending TSN 12 with
     * chunks 10 (beginning), 11 and 12 collects [12, 11, 10]. The payload is then joined as 10,
     * 11, 12, and tsnArray holds 12, 11, 10.
     */
    private void assembleMessage(Holder<byte[]> message, Holder<long[]> tsnArray, long currentTSN) {
        boolean endFound = false;
        ArrayList<SCTPDataChunk> chunks = new ArrayList<SCTPDataChunk>();
        ArrayList<LongHolder> tsnList = new ArrayList<LongHolder>();
        ByteCollection payload = new ByteCollection();

        // The loop stops at the beginning chunk, or when the previous TSN is absent from the
        // queue. In the second case an error is logged and the chunks gathered so far are still
        // joined and returned as the message.
        while (!endFound) {
            // The first pass expects currentTSN to be present; raiseReceivedMessage passes the TSN
            // of a chunk it has just read from this queue.
            chunks.add(_receiveDATAQueue.getChunk(currentTSN));
            tsnList.add(new LongHolder(currentTSN));
            if (_receiveDATAQueue.getChunk(currentTSN).getBeginning()) {
                endFound = true;
            } else {
                currentTSN = SCTPAuxilary.decrementTSN(currentTSN);

                if (!_receiveDATAQueue.chunkExists(currentTSN)) {
                    Log.error("SCTP: While assembling, did not encounter the beginning of the message in the receiving queue.");
                    endFound = true;
                }
            }
        }

        // Chunks were collected newest first, so walking the list from its end puts the user data
        // back in sending order.
        for (int i = ArrayListExtensions.getCount(chunks) - 1; i > -1; i--) {
            payload.addRange(ArrayListExtensions.getItem(chunks).get(i).getUserData());
        }

        message.setValue(payload.toArray());
        // tsnArray keeps collection order, newest TSN first. raiseReceivedMessage only uses it to
        // flag each chunk as raised, so the order does not matter there.
        tsnArray.setValue(new long[ArrayListExtensions.getCount(tsnList)]);

        for (int j = 0; j < ArrayExtensions.getLength(tsnArray.getValue()); j++) {
            (tsnArray.getValue())[j] = (ArrayListExtensions.getItem(tsnList).get(j)).getValue();
        }
    }


    /**
     * Sends at most one packet per call, taken in priority order: one queued control chunk, then
     * the delayed SACK if it is due, then DATA chunks while the packet stays under 1050 bytes. It
     * returns true when anything was left behind, and processOutgoingQueueLoop keeps calling it
     * until it returns false. The DATA cursor fields must already have been reset by that loop for
     * the current pass.
     */
    private boolean buildSCTPPacket()
            throws Exception {
        synchronized (_sendLock) {
            boolean result;
            SingleAction<ManagedThread> timeoutAction = null;
            // The peer's tag is the default. An INIT_ACK takes the tag stored in its own cookie
            // instead, because the server side stays CLOSED and never records the peer tag in the
            // association state.
            long peerVerificationTag = _associationState.getPeerVerificationTag();
            SCTPPacket packet = null;
            ArrayList<SCTPChunk> chunks = new ArrayList<SCTPChunk>();

            boolean canBundle = true;
            boolean needsAnotherPass = false;

            // Only one control chunk goes into a packet. If more are waiting, a further pass is
            // requested.
            if (_sendControlChunkQueue.getCount() > 0) {
                SCTPControlChunk controlChunk = _sendControlChunkQueue.dequeue();

                if (controlChunk.getType() == SCTPChunkType.getInitAck()) {
                    peerVerificationTag = ((SCTPInitAckChunk)controlChunk).getStateCookieChunk().getStateCookie().getPeerVerificationTag();
                }

                // A control chunk that refuses bundling keeps canBundle false, which skips the
                // whole DATA section below for this packet.
                canBundle &= controlChunk.getCanBundleWithDataAndSACKChunks();
                chunks.add(controlChunk);
                // Only control chunks given a timeout action (INIT and COOKIE_ECHO in this class)
                // produce a retransmission thread once the packet is sent.
                timeoutAction = controlChunk.getTimeoutTimerThread();

                // A stored error chunk rides along with COOKIE_ECHO only if both fit within 1050
                // bytes. Otherwise it stays stored and is queued on its own when COOKIE_ACK
                // arrives.
                if (controlChunk.getType() == SCTPChunkType.getCookieEcho() && _errorToCombineWithCookieEcho != null && ArrayExtensions.getLength(controlChunk.getBytes()) + ArrayExtensions.getLength(_errorToCombineWithCookieEcho.getBytes()) <= 1050) {
                    chunks.add(_errorToCombineWithCookieEcho);
                    _errorToCombineWithCookieEcho = null;
                }

                if (_sendControlChunkQueue.getCount() > 0) {
                    needsAnotherPass = true;
                }
            }

            int totalSize = 0;

            // A SACK is added only once its earliest allowed send time has passed and at least one
            // DATA receipt has been counted since the last SACK.
            if (_associationState.getEarliestAllowedSACKSendTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds() && _associationState.getSACKCounter() > 0) {
                for (SCTPChunk queued : chunks) {
                    totalSize += ArrayExtensions.getLength(queued.getBytes());
                }

                SCTPSackChunk sACKOnReceivedDATA = _associationState.getSACKOnReceivedDATA();

                // When the SACK fits, the counter is cleared and the next SACK is held back at
                // least 500 ms. When it does not fit, it waits for the next pass.
                if (totalSize + ArrayExtensions.getLength(sACKOnReceivedDATA.getBytes()) < 1050) {
                    _associationState.setSACKCounter(0);
                    chunks.add(sACKOnReceivedDATA);
                    _associationState.setEarliestAllowedSACKSendTime(500 + SCTPAuxilary.getCurrentTimestampInMilliSeconds());
                } else {
                    needsAnotherPass = true;
                }
            }

            // DATA is added only when nothing unbundleable was taken and SCTPStates allows data in
            // the current association state.
            if (_sendDATAQueue.getCount() > 0 && canBundle && SCTPStates.canSendDataChunksInState(_associationState.getState())) {
                for (SCTPChunk queued : chunks) {
                    totalSize += ArrayExtensions.getLength(queued.getBytes());
                }

                boolean stopSending = false;

                // _dataChunksProcessedForSending counts send-queue entries examined during the
                // current outgoing pass, across successive calls. The loop stops once every queued
                // chunk has been looked at once.
                while (!stopSending && _sendDATAQueue.getCount() > _dataChunksProcessedForSending) {
                    SCTPDataChunk chunk = null;
                    long lastTSNExaminedForSending = _lastTSNExaminedForSending;

                    // TSNs already removed by an earlier SACK leave holes in the queue. The cursor
                    // advances past them until it finds a queued chunk, and the count check above
                    // means one remains.
                    while (chunk == null) {
                        lastTSNExaminedForSending = SCTPAuxilary.incrementTSN(lastTSNExaminedForSending);
                        chunk = _sendDATAQueue.getChunk(lastTSNExaminedForSending);
                    }

                    // A chunk is sent if no gap block acknowledged it and it was either never sent
                    // (negative transmission time) or retransmission mode is on. Any other chunk
                    // is counted as examined and skipped.
                    if (!chunk.getAcked() && (chunk.getTransmissionTime() < 0 || _dataRetransmissionMode)) {
                        int newTotalSize = totalSize + ArrayExtensions.getLength(chunk.getBytes());

                        // When the chunk does not fit, the cursor is not advanced, so the next
                        // call starts with this same chunk. Example: totalSize 100 and a 960-byte
                        // chunk gives 1060, which is not below 1050, so the chunk is deferred.
                        if (totalSize + ArrayExtensions.getLength(chunk.getBytes()) < 1050) {
                            _dataChunksProcessedForSending++;
                            _lastTSNExaminedForSending = lastTSNExaminedForSending;
                            chunks.add(chunk);
                            // Stamping the send time stops later passes from sending this chunk
                            // again unless retransmission mode is on.
                            chunk.setTransmissionTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds());
                            totalSize = newTotalSize;
                        } else {
                            stopSending = true;
                        }
                    } else {
                        _dataChunksProcessedForSending++;
                        _lastTSNExaminedForSending = lastTSNExaminedForSending;
                    }
                }

                if (_sendDATAQueue.getCount() > _dataChunksProcessedForSending) {
                    needsAnotherPass = true;
                }
            }

            // Both source and destination ports are fixed at 5000.
            SCTPCommonHeader header = new SCTPCommonHeader(5000, 5000, peerVerificationTag);

            if (ArrayListExtensions.getCount(chunks) > 0) {
                packet = new SCTPPacket(header, chunks.toArray(new SCTPChunk[0]));
                if (packet != null) {
                    sendSCTP(packet);
                    _numberOfPacketsSentSinceLastProcessorYield++;
                    // The timer thread receives the packet and the association state at send time.
                    // initT1Loop resends that exact packet until the state changes.
                    if (timeoutAction != null) {
                        ManagedThread thread = new ManagedThread(timeoutAction, true);
                        thread.setState(new ICESctpResendInitArgs(packet, _associationState.getState()));
                        thread.setIsBackground(true);
                        thread.start();
                    }
                }
            }

            result = needsAnotherPass;

            return result;
        }
    }


    /**
     * In state 1 (closed) any tag is accepted, so an incoming INIT or COOKIE_ECHO can get through.
     * In every other state the header must carry this endpoint's own tag. Packets that fail are
     * dropped without a log entry.
     */
    private boolean checkVerificationTag(SCTPPacket packet)
    {
        return 1 == _associationState.getState() || _associationState.getMyVerificationTag() == packet.getHeader().getVerificationTag();
    }

    /**
     * Closes this association.
     */
    public void close()
            throws Exception {
        // The flag is set before taking the lock, so a concurrent sendSCTP that finds the
        // component already cleared returns quietly instead of throwing.
        Log.debug("SCTP: Shutdown association");
        _shutdownInitated = true;
        synchronized (_sendLock) {
            // State 1 and _active false make processOutgoingQueueLoop leave its loop after the
            // pulse below wakes it.
            _associationState.setState(1);
            _active = false;
            long count = _sendDATAQueue.getCount();
            long processedCount = 0;

            if (count > 0) {
                long earliestTSN = _sendDATAQueue.getEarliestTSN();

                // The walk starts at the earliest queued TSN, skips holes and counts only chunks
                // that exist until all queued chunks are seen. Each message's ending chunk reports
                // failure to its sender.
                for (boolean more = true; more; more = processedCount < count) {
                    if (_sendDATAQueue.chunkExists(earliestTSN)) {
                        SCTPDataChunk chunk = _sendDATAQueue.getChunk(earliestTSN);
                        processedCount++;
                        if (chunk.getEnding() && chunk.getSendArgs() != null) {
                            chunk.getSendArgs().raiseFailure(null, null, new Exception("SCTP: message delivery not acknowledged before shutdown."));
                        }
                    }
                    earliestTSN = SCTPAuxilary.incrementTSN(earliestTSN);
                }

                _sendDATAQueue.removeAll();
            }

            _sendLock.pulse();
        }
        // The component is cleared after the lock is released. From then on sendSCTP drops packets
        // without error.
        setComponent(null);
    }

    public ICEComponent getComponent() {
        return _component;
    }

    /**
     * The ICE component that encrypts and sends packets. It is null after close.
     */
    private ICEComponent _component;

    /**
     * True between a successful open() and close(). The outgoing loop runs while it is true, and
     * open() refuses to start a second loop.
     */
    private boolean _active;

    private SCTPAssociationState _associationState;

    /**
     * Error chunk built from INIT_ACK parameters that must be reported. It is sent inside the
     * COOKIE_ECHO packet if it fits, otherwise when COOKIE_ACK arrives.
     */
    private SCTPErrorChunk _errorToCombineWithCookieEcho;

    /**
     * Recomputed on every outgoing pass. It is true once the retransmission deadline has passed,
     * which lets buildSCTPPacket resend unacknowledged chunks that already have a send time.
     */
    private boolean _dataRetransmissionMode;

    private int _dataChunksProcessedForSending;

    /**
     * SACK counter value at which a SACK is due at once. The counter is also forced to this value
     * when a packet brings mostly duplicate DATA.
     */
    private int getNewDataPacketCountTrigger() {
        return 2;
    }

    /**
     * Raised when an SCTP message is received on this connection.
     */
    DoubleAction<SCTPMessage, Integer> getOnSCTPMessage()
    {
        return _onSCTPMessage;
    }

    /**
     * Receives each delivered message with its stream identifier. raiseReceivedMessage calls it
     * without a null check, so it must be set before DATA arrives.
     */
    private DoubleAction<SCTPMessage, Integer> _onSCTPMessage;

    private SCTPSendControlChunkQueue _sendControlChunkQueue = new SCTPSendControlChunkQueue();
    /**
     * Monitor guarding both queues, the cursors and the association state. pulse() wakes the
     * outgoing loop out of halt().
     */
    private ManagedCondition _sendLock = new ManagedCondition();
    /**
     * Set by sendData and cleared on the next outgoing pass, so each batch of new chunks triggers
     * sending once.
     */
    private boolean _newDATAAvailable;
    private boolean _shutdownInitated = false;

    /**
     * Packets sent since the outgoing loop last slept for 1 ms. It is reset at the start of each
     * pass.
     */
    private int _numberOfPacketsSentSinceLastProcessorYield;

    /**
     * Milliseconds by which the retransmission deadline is pushed ahead whenever DATA is sent
     * after the previous deadline has passed.
     */
    private int getT3TimerExtension() {
        return 30000;
    }

    private ManagedThread _outgoingQueueThread = null;

    /**
     * Both queues are keyed by TSN. The receive queue holds out-of-order and undelivered chunks,
     * and the send queue holds chunks not yet covered by a cumulative acknowledgement.
     */
    private SCTPDataQueue _receiveDATAQueue = new SCTPDataQueue();
    private SCTPDataQueue _sendDATAQueue = new SCTPDataQueue();
    /**
     * Cursor for buildSCTPPacket. Each outgoing pass resets it to one TSN before the earliest
     * queued chunk.
     */
    private long _lastTSNExaminedForSending;
    private boolean _produceDebugLogForIndividualSCTPMessages = false;

    /**
     * Creates a new instance of this manager object.
     */
    public ICESctpManager(ICEComponent component, int requestedOutboundChannels, int maxIncomingChannels, long advertisedReceiverWindow, EmptyAction onAssociationSuccess, EmptyAction onAssociationFailure)
            throws Exception {
        // The component is stored before the channel counts are checked, so a rejected
        // configuration still leaves it assigned.
        setComponent(component);

        if (maxIncomingChannels < 1) {
            throw new Exception("SCTP: Maximum supported number of inbound channels must be at least 1");
        }

        if (requestedOutboundChannels < 1) {
            throw new Exception("SCTP: Desirable number of outbound channels must be at least 1");
        }


        // The two callbacks are kept in the association state and fired by
        // setAssociationEstablished, setToClosedOnFailure and a rejected initiate().
        _associationState = new SCTPAssociationState(requestedOutboundChannels, maxIncomingChannels, advertisedReceiverWindow);
        _associationState.setOnAssociationInitiationSuccess(onAssociationSuccess);
        _associationState.setOnAssociationInitiationFailure(onAssociationFailure);
        // These replace the queue instances already made by the field initializers.
        _sendControlChunkQueue = new SCTPSendControlChunkQueue();
        _sendDATAQueue = new SCTPDataQueue();
    }

    /**
     * Attempts to initialize the SCTP association.
     */
    public void initiate()
            throws Exception {
        // Starting is allowed only from state 1 (closed). In any other state the failure callback
        // fires instead of an exception.
        if (_associationState.getState() == 1) {
            synchronized (_sendLock) {
                // The random tag is scaled to the 32-bit range, truncated, and raised to at least
                // 1 so a zero tag is never chosen. The initial TSN reuses the same value.
                _associationState.setMyVerificationTag(MathAssistant.max(1L, (long)(4294967295.0 * LockedRandomizer.nextDouble())));
                _associationState.setNextTSNToSend(_associationState.getMyVerificationTag());

                SCTPInitChunk controlChunk = new SCTPInitChunk(_associationState.getMyVerificationTag(), _associationState.getARWND(), _associationState.getOutboundChannels().getCount(), _associationState.getInboundChannels().getCount(), _associationState.getNextTSNToSend(), null, _associationState.getPartialReliabilitySupport(), _associationState.getAuthenticatedChunksSupport(), _associationState.getSCTPDynamicAddressReconfigurationSupport(), null, null, null);
                // State 2 is COOKIE_WAIT, the only state in which an incoming INIT_ACK is
                // accepted.
                _associationState.setState(2);
                final ICESctpManager owner = this;
                // buildSCTPPacket starts this action on a new thread once INIT is sent, and
                // initT1Loop resends INIT while the state remains 2.
                controlChunk.setTimeoutTimerThread(new SingleAction<ManagedThread>() {
                    public void invoke(ManagedThread thread) {
                            try {
                                owner.initT1Loop(thread);
                            }
                            catch (Exception e) {}
                    }
                });

                _sendControlChunkQueue.enqueue(controlChunk);
                if (_produceDebugLogForIndividualSCTPMessages) {
                    Log.debugFormat("SCTP: sending INIT at {0} and moving into the COOKIE_WAIT state.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
                }
                else {
                    Log.debug("SCTP: sending INIT and moving into the COOKIE_WAIT state.");
                }
                // The pulse wakes the outgoing loop so INIT leaves at once. open() must have been
                // called first or nothing drains the queue.
                _sendLock.pulse();
            }
        }
        else {
            Log.error("SCTP: Cannot initiate an association when connection is not closed.");

            if (_associationState.getOnAssociationInitiationFailure() != null) {
                _associationState.getOnAssociationInitiationFailure().invoke();
            }
        }
    }

    /**
     * Resend timer for INIT and COOKIE_ECHO. Every 200 ms it resends the packet while the state
     * matches the one recorded at send time, using up one retransmit each time. When fewer than
     * one remains it closes the association. The extra decrement there drops the count below zero,
     * which ends the loop. Example: after COOKIE_ECHO the budget is 6000, so resending can last
     * about 6000 × 200 ms = 1200 s.
     */
    private void initT1Loop(ManagedThread thread)
            throws Exception {
        int state = ((ICESctpResendInitArgs)thread.getState()).getState();
        SCTPPacket packet = ((ICESctpResendInitArgs)thread.getState()).getPacket();
        if (_produceDebugLogForIndividualSCTPMessages) {
            Log.debugFormat("SCTP scheduling retransmission of a control chunk {0} at {1}.", new String[] { IntegerExtensions.toString(packet.getChunks()[0].getType()), LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
        }
        while (_associationState.getState() == state && _associationState.getInitRetransmitsRemaining() >= 0) {
            thread.loopBegin();
            ManagedThread.sleep(200);

            if (_associationState.getInitRetransmitsRemaining() < 1 && _associationState.getState() == state) {
                // The state is checked again under the lock because another thread may have moved
                // the association on during the sleep.
                synchronized (_sendLock) {
                    if (_associationState.getState() == state) {
                        int initRetransmitsRemaining = _associationState.getInitRetransmitsRemaining();
                        _associationState.setInitRetransmitsRemaining(initRetransmitsRemaining - 1);
                        setToClosedOnFailure();
                        Log.debug("SCTP: Closing connection. Reached the maximum number of retransmissions at the initialization stage.");
                    }
                }
            } else if (_associationState.getState() == state) {
                synchronized (_sendLock) {
                    if (_associationState.getState() == state) {
                        if (_produceDebugLogForIndividualSCTPMessages) {
                            Log.debugFormat("SCTP retransmission of control chunk {0} at {1}.", new String[] { IntegerExtensions.toString(packet.getChunks()[0].getType()), LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
                        }
                        else {
                            Log.debugFormat("SCTP retransmission of control chunk {0}.", new String[] { IntegerExtensions.toString(packet.getChunks()[0].getType()) });
                        }
                        sendSCTP(packet);
                        int initRetransmitsRemaining = _associationState.getInitRetransmitsRemaining();
                        _associationState.setInitRetransmitsRemaining(initRetransmitsRemaining - 1);
                    }
                }
            }
            thread.loopEnd();
        }
    }

    /**
     * Opens an incoming SCTP connection by proceeding to start an outbound loop thread.
     */
    public boolean open()
            throws Exception {
        // The check and the set happen under one lock, so two concurrent calls cannot start two
        // loops.
        synchronized (_sendLock) {
            if (_active) {
                return false;
            }

            _active = true;
        }

        final ICESctpManager owner = this;
        // Exceptions escaping the loop are discarded in this wrapper, which ends the thread
        // silently.
        _outgoingQueueThread = new ManagedThread(new SingleAction<ManagedThread>() {
            public void invoke(ManagedThread thread) {
                try {
                    owner.processOutgoingQueueLoop(thread);
                }
                catch (Exception e) {}
            }
        });
        _outgoingQueueThread.setIsBackground(true);
        _outgoingQueueThread.start();
        return true;
    }

    /**
     * Analyzes, verifies, decodes and processes an incoming SCTP packet.
     *
     * @param bytes the incoming array of bytes containing a packet.
     * @param len the length of the incoming SCTP packet.
     */
    public void processIncomingSCTPPacket(byte[] bytes, int len)
            throws Exception {
        // Packets with a bad CRC32c checksum, a parse failure or a wrong verification tag are
        // discarded. The chunks are then walked in order. Handshake chunks are honoured only as
        // the first chunk. DATA is stored, the newest SACK is kept, heartbeats are answered and
        // ABORT is only logged. Afterwards unrecognised chunks are reported, the receive queue is
        // analysed to deliver messages and build the outgoing SACK, and SACK urgency is updated.
        if (_produceDebugLogForIndividualSCTPMessages) {
            Log.debugFormat("SCTP Manager received an SCTP packet at {0}", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
        }
        if (SCTPPacket.verifyCRC32cChecksum(bytes, 0, len)) {
            SCTPPacket packet;
            try {
                packet = SCTPPacket.parseBytes(bytes, 0, len);
            }
            catch (Exception ex) {
                Log.error("Failed to parse SCTP packets.");
                return;
            }

            if (packet == null) {
                Log.warn("Could not parse SCTP packets.");
            } else if (!checkVerificationTag(packet)) {
            } else {
                boolean continueProcessing = true;

                if (packet.getChunks() == null) {
                    continueProcessing = false;
                }

                int dataChunkCount = 0;
                int newDataChunkCount = 0;
                boolean sackReceived = false;
                // Snapshot taken before any chunk is handled. It becomes the base of the gap
                // analysis and is refreshed after COOKIE_ECHO, because importing the cookie sets a
                // new cumulative TSN.
                long greatestCumulativeTSNReceived = _associationState.getGreatestCumulativeTSNReceived();

                for (int index = 0; index < ArrayExtensions.getLength(packet.getChunks()) && continueProcessing; index++) {
                    if (_produceDebugLogForIndividualSCTPMessages) {
                        Log.debugFormat("SCTP packet received by manager contains chunk of type {1} at {0}", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), IntegerExtensions.toString(packet.getChunks()[index].getType()) });
                    }

                    if (packet.getChunks()[index].getType() == SCTPChunkType.getInit()) {
                        // Only a server in state 1 answers INIT. It stays CLOSED, so everything it
                        // needs later travels inside the cookie.
                        if (_associationState.getState() == 1 && index == 0 && _sctpIsServer) {
                            respondWithINIT_ACK((SCTPInitChunk)packet.getChunks()[0]);
                        } else {
                            Log.debug("SCTP: Association not in CLOSED state when INIT received or control chunk not the first in sequence. Stale packet?");
                        }

                        // INIT and INIT_ACK end processing of the packet, so nothing bundled after
                        // them is looked at.
                        continueProcessing = false;
                    } else if (packet.getChunks()[index].getType() == SCTPChunkType.getInitAck()) {
                        if (_associationState.getState() == 2 && index == 0) {
                            respondWithCOOKIE_ECHO((SCTPInitAckChunk)packet.getChunks()[0]);
                        } else {
                            Log.debug("SCTP: Association not in COOKIE_WAIT state when INIT_ACK received or control chunk not the first in sequence. Stale packet?");
                        }

                        continueProcessing = false;
                    } else if (packet.getChunks()[index].getType() == SCTPChunkType.getCookieEcho()) {
                        // State 1 means a fresh association and state 4 a duplicate COOKIE_ECHO.
                        // On success processing continues, so DATA bundled behind the cookie is
                        // handled in this same packet.
                        if ((_associationState.getState() == 1 || _associationState.getState() == 4) && index == 0) {
                            boolean cookieAckOk = respondWithCOOKIE_ACK((SCTPCookieEchoChunk)packet.getChunks()[0], packet.getHeader());
                            greatestCumulativeTSNReceived = _associationState.getGreatestCumulativeTSNReceived();

                            if (!cookieAckOk) {
                                continueProcessing = false;
                                setToClosedOnFailure();
                            }
                        } else {
                            continueProcessing = false;
                            Log.debug("SCTP: Cookie received in state other than CLOSED or control chunk not the first in sequence. Stale packet?");
                        }
                    } else if (packet.getChunks()[index].getType() == SCTPChunkType.getCookieAck()) {
                        if (_associationState.getState() == 3 && index == 0) {
                            synchronized (_sendLock) {
                                setAssociationEstablished();
                                // Resets the retransmit budget now that the handshake is done.
                                _associationState.setInitRetransmitsRemaining(6000);
                                // A pending error chunk that did not fit alongside COOKIE_ECHO is
                                // sent now as its own control chunk.
                                if (_errorToCombineWithCookieEcho != null) {
                                    _sendControlChunkQueue.enqueue(_errorToCombineWithCookieEcho);
                                    _errorToCombineWithCookieEcho = null;
                                    _sendLock.pulse();
                                }
                            }
                        } else {
                            continueProcessing = false;
                            Log.debug("SCTP: Cookie_ACK received in state other than SCTPStates.COOKIE_ECHOED or control chunk not the first in sequence. Stale packet?");
                        }
                    } else if (packet.getChunks()[index].getType() == SCTPChunkType.getData()) {
                        if (_associationState.getState() == 4 || _associationState.getState() == 5 || _associationState.getState() == 7 || _associationState.getState() == 6 || _associationState.getState() == 3) {
                            dataChunkCount++;
                            SCTPDataChunk dataChunk = (SCTPDataChunk)packet.getChunks()[index];

                            // DATA is stored only when its TSN is newer than the cumulative TSN
                            // and not already queued. Duplicates still count in dataChunkCount but
                            // not in newDataChunkCount, and that ratio later decides SACK urgency.
                            if (SCTPAuxilary.compareTSNs(dataChunk.getTSN(), _associationState.getGreatestCumulativeTSNReceived()) == 1) {
                                if (SCTPAuxilary.compareTSNs(dataChunk.getTSN(), _associationState.getGreatestReceivedTSN()) == 1) {
                                    _associationState.setGreatestReceivedTSN(dataChunk.getTSN());
                                }

                                if (!_receiveDATAQueue.chunkExists(dataChunk.getTSN())) {
                                    newDataChunkCount++;
                                    _receiveDATAQueue.add(dataChunk);
                                }
                            }
                        }
                    } else if (packet.getChunks()[index].getType() == SCTPChunkType.getSack()) {
                        if (_associationState.getState() == 4 || _associationState.getState() == 5 || _associationState.getState() == 7 || _associationState.getState() == 3) {
                            // A SACK replaces the stored one when none is stored or compareTSNs on
                            // the cumulative acks returns less than 2. Others are ignored.
                            if (_associationState.getFreshestReceivedSACK() == null || SCTPAuxilary.compareTSNs(((SCTPSackChunk)packet.getChunks()[index]).getCumulativeTSNACK(), _associationState.getFreshestReceivedSACK().getCumulativeTSNACK()) < 2) {
                                if (_produceDebugLogForIndividualSCTPMessages) {
                                    if (_associationState.getFreshestReceivedSACK() != null) {
                                        Log.debugFormat("New SACK received with the cumulative TSN ACK of {1}, while association's cumulative ACK is {2} at {0}", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), LongExtensions.toString(((SCTPSackChunk)packet.getChunks()[index]).getCumulativeTSNACK()), LongExtensions.toString(_associationState.getFreshestReceivedSACK().getCumulativeTSNACK()) });
                                    }
                                    else {
                                        Log.debugFormat("New SACK received with the cumulative TSN ACK of {1} at {0}", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), LongExtensions.toString(((SCTPSackChunk)packet.getChunks()[index]).getCumulativeTSNACK()) });
                                    }
                                }

                                // Only the freshest SACK is kept. The outgoing loop applies it
                                // under the lock once sackReceived raises the flag below.
                                _associationState.setFreshestReceivedSACK((SCTPSackChunk)packet.getChunks()[index]);
                                sackReceived = true;
                            }
                        } else if (_associationState.getState() == 1) {
                            // no state information, discard.
                        }
                    } else if (packet.getChunks()[index].getType() == SCTPChunkType.getHeartbeat()) {
                        if (_associationState.getState() == 4 || _associationState.getState() == 5 || _associationState.getState() == 7 || _associationState.getState() == 3) {
                            try {
                                SCTPHeartbeatChunk heartbeatChunk = (SCTPHeartbeatChunk)packet.getChunks()[index];
                                if (_produceDebugLogForIndividualSCTPMessages) {
                                    Log.debugFormat("SCTP: Received a heartbeat. Sending HEARTBEAT_ACK at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
                                }
                                // The reply echoes the heartbeat info unchanged. Any failure while
                                // building it is only logged.
                                SCTPHeartbeatAckChunk controlChunk = new SCTPHeartbeatAckChunk(heartbeatChunk.getHeartbeatInfo());
                                if (controlChunk != null) {
                                    synchronized (_sendLock) {
                                        _sendControlChunkQueue.enqueue(controlChunk);
                                        _sendLock.pulse();
                                    }
                                }
                            }
                            catch (Exception ex2) {
                                Log.debug("Failure to process incoming SCTP Heartbeats.");
                            }
                        } else {
                            if (_produceDebugLogForIndividualSCTPMessages) {
                                Log.debugFormat("SCTP: Received a heartbeat; discarding it because the association is in state {1} at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), IntegerExtensions.toString(_associationState.getState()) });
                            }
                        }
                    } else if (packet.getChunks()[index].getType() == SCTPChunkType.getAbort()) {
                        // ABORT is only logged here and does not change the association state.
                        if (_produceDebugLogForIndividualSCTPMessages) {
                            SCTPAbortChunk abortChunk = (SCTPAbortChunk)packet.getChunks()[index];
                            if (abortChunk.getErrorCauses() != null) {
                                String[] args = new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), IntegerExtensions.toString(ArrayExtensions.getLength(abortChunk.getErrorCauses())) };
                                Log.debugFormat("SCTP:  Received ABORT from another peer containing {1} error causes at {0}.", args);
                            } else {
                                Log.debugFormat("SCTP:  Received ABORT from another peer containing no error causes at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
                            }
                        } else {
                            Log.debug("SCTP: Received ABORT from another peer.");
                        }
                    }
                }

                // All unrecognised chunks that must be reported go back in one ERROR chunk, with
                // one cause per chunk.
                if (packet.getUnrecognizedChunksThatShouldBeReportedToSender() != null) {
                    SCTPChunk[] unrecognizedChunksThatShouldBeReportedToSender = packet.getUnrecognizedChunksThatShouldBeReportedToSender();
                    if (ArrayExtensions.getLength(unrecognizedChunksThatShouldBeReportedToSender) > 0) {
                        if (_produceDebugLogForIndividualSCTPMessages) {
                            Log.debugFormat("SCTP: Reporting unrecognised chunks to the other peer at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
                        }
                        SCTPUnrecognizedChunkType[] errorCauses = new SCTPUnrecognizedChunkType[ArrayExtensions.getLength(unrecognizedChunksThatShouldBeReportedToSender)];
                        for (int l = 0; l < ArrayExtensions.getLength(unrecognizedChunksThatShouldBeReportedToSender); l++) {
                            errorCauses[l] = new SCTPUnrecognizedChunkType(unrecognizedChunksThatShouldBeReportedToSender[l]);
                        }
                        SCTPErrorChunk errorChunk = new SCTPErrorChunk(errorCauses);
                        synchronized (_sendLock) {
                            _sendControlChunkQueue.enqueue(errorChunk);
                            _sendLock.pulse();
                        }
                    }
                }

                // Gap analysis runs only when this packet carried DATA and something is queued.
                if (dataChunkCount > 0 && _receiveDATAQueue.getCount() > 0) {
                    long earliestTSN = _receiveDATAQueue.getEarliestTSN();

                    // The base is clamped to cumulative TSN + 1, so offset 0 always means the next
                    // expected TSN and any missing TSNs show up as a gap. Example: cumulative 100
                    // with 103 and 104 queued gives base 101 and offsets 2 and 3.
                    if (SCTPAuxilary.compareTSNs(earliestTSN, SCTPAuxilary.incrementTSN(greatestCumulativeTSNReceived)) == 1) {
                        earliestTSN = SCTPAuxilary.incrementTSN(greatestCumulativeTSNReceived);
                    }

                    long greatestReceivedTSN = _associationState.getGreatestReceivedTSN();
                    // A base numerically above the greatest received TSN means the TSNs have
                    // wrapped past 4294967295 since the base.
                    boolean rollover = earliestTSN > greatestReceivedTSN;

                    ArrayList<Long> receivedOffsets = new ArrayList<Long>();

                    for (long tsn : _receiveDATAQueue.getTSNs()) {
                        if (!rollover || tsn > greatestReceivedTSN) {
                            receivedOffsets.add(tsn - earliestTSN);
                        } else {
                            // Wrapped TSNs are moved past the top of the range. Example: base
                            // 4294967294 and TSN 1 give 1 + 1 + (4294967295 − 4294967294) = 3,
                            // after 4294967295 at offset 1 and 0 at offset 2.
                            receivedOffsets.add(tsn + 1 + (4294967295L - earliestTSN));
                        }
                    }

                    Collections.sort(receivedOffsets);

                    int cumulativeCount = 0;
                    ArrayList<SCTPGapAckBlock> gapBlocks = new ArrayList<SCTPGapAckBlock>();
                    SCTPGapAckBlock currentGapBlock = null;
                    boolean inFragmentedMessage = false;
                    int previousIndex = -1;

                    // cumulativeCount counts the unbroken run of offsets starting at 0. Each later
                    // run becomes a gap block numbered from the new cumulative TSN. Example:
                    // offsets 0, 1, 3, 4, 6 give cumulativeCount 2 and blocks [2, 3] and [5, 5],
                    // which cover base+3, base+4 and base+6 counted from cumulative TSN base+1.
                    for (long offset : receivedOffsets) {
                        int flagIndex = (int)offset;

                        if (flagIndex != previousIndex + 1) {
                            if (currentGapBlock != null) {
                                currentGapBlock.setGapAckBlockEnd(previousIndex + 1 - cumulativeCount);
                                gapBlocks.add(currentGapBlock);
                            }
                            // A block starts as a single offset. Its end is filled in when the
                            // next gap appears or after the loop finishes.
                            currentGapBlock = new SCTPGapAckBlock(flagIndex - cumulativeCount + 1, flagIndex - cumulativeCount + 1);
                            inFragmentedMessage = false;
                        } else if (currentGapBlock == null) {
                            cumulativeCount++;
                        }

                        previousIndex = flagIndex;

                        {
                            // translateIndextoTSN reverses the offset mapping to find the queued
                            // chunk for this offset.
                            SCTPDataChunk chunk = _receiveDATAQueue.getChunk(translateIndextoTSN(flagIndex, rollover, earliestTSN));

                            // Delivery follows this sorted walk. A fragmented message is delivered
                            // only when its beginning and ending chunks appear in one unbroken
                            // run, because any gap resets inFragmentedMessage. An ordered message
                            // is delivered only if its stream sequence number is the one the
                            // stream expects next, and the stream then advances. Otherwise it
                            // stays queued for a later packet.
                            if (!chunk.getRaised()) {
                                if (inFragmentedMessage) {
                                    if (chunk.getBeginning()) {
                                        // A new beginning while a fragmented message is still open
                                        // throws out of packet processing.
                                        throw new Exception("SCTP: Encountered an unfinished message");
                                    } else if (chunk.getEnding()) {
                                        if (chunk.getUnordered()) {
                                            raiseReceivedMessage(chunk.getTSN());
                                        } else if (chunk.getStreamSequenceNumber() == _associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier()).getNextSSN()) {
                                            raiseReceivedMessage(chunk.getTSN());
                                            _associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier()).setNextSSN(SCTPAuxilary.incrementSSN(_associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier()).getNextSSN()));
                                        }
                                        inFragmentedMessage = false;
                                    }
                                } else if (chunk.getBeginning()) {
                                    if (chunk.getEnding()) {
                                        if (chunk.getUnordered()) {
                                            raiseReceivedMessage(chunk.getTSN());
                                        } else if (chunk.getStreamSequenceNumber() == _associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier()).getNextSSN()) {
                                            raiseReceivedMessage(chunk.getTSN());
                                            _associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier()).setNextSSN(SCTPAuxilary.incrementSSN(_associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier()).getNextSSN()));
                                        }
                                    } else {
                                        inFragmentedMessage = true;
                                    }
                                }
                            }
                        }
                    }

                    if (currentGapBlock != null) {
                        currentGapBlock.setGapAckBlockEnd(previousIndex + 1 - cumulativeCount);
                        gapBlocks.add(currentGapBlock);
                    }

                    // Chunks are removed from offset 0 onward only while they are contiguous and
                    // already delivered. The first undelivered chunk stops removal, so
                    // assembleMessage can still walk back to beginnings that are waiting for
                    // delivery.
                    int removeIndex = 0;

                    for (long offset : receivedOffsets) {
                        if (offset != removeIndex) {
                            break;
                        }
                        SCTPDataChunk chunk = _receiveDATAQueue.getChunk(translateIndextoTSN(removeIndex, rollover, earliestTSN));
                        if (!chunk.getRaised()) {
                            break;
                        }
                        _receiveDATAQueue.remove(chunk.getTSN());
                        removeIndex++;
                    }

                    // Cumulative TSN is base + cumulativeCount − 1, wrapped at 32 bits. Example:
                    // base 4294967295 and count 3 give 4294967297, and 4294967297 − 4294967295 − 1
                    // = 1, so TSNs 4294967295, 0 and 1 are covered. With count 0 it stays at base
                    // − 1.
                    if (earliestTSN + cumulativeCount - 1 > 4294967295L) {
                        // wrap around the 32-bit TSN space
                        _associationState.setGreatestCumulativeTSNReceived(earliestTSN + cumulativeCount - 1 - 4294967295L - 1);
                    } else {
                        _associationState.setGreatestCumulativeTSNReceived(earliestTSN + cumulativeCount - 1);
                    }

                    SCTPGapAckBlock[] gapAckBlocks = null;
                    if (gapBlocks != null) {
                        gapAckBlocks = gapBlocks.toArray(new SCTPGapAckBlock[0]);
                    }
                    // The SACK is stored for buildSCTPPacket to send when it is due. The
                    // advertised window field is fixed at 4294967295.
                    _associationState.setSACKOnReceivedDATA(new SCTPSackChunk(_associationState.getGreatestCumulativeTSNReceived(), 4294967295L, gapAckBlocks, null));
                }

                if (sackReceived || dataChunkCount > 0) {
                    boolean wakeSender = false;
                    synchronized (_sendLock) {
                        if (dataChunkCount > 0) {
                            // Mostly duplicate DATA forces an immediate SACK. Example: 5 DATA
                            // chunks with 1 new gives 0.2, below 0.4, so the counter jumps to 2.
                            // Otherwise the counter grows by one for each packet carrying DATA.
                            if ((float) newDataChunkCount / dataChunkCount < 0.4f) {
                                _associationState.setSACKCounter(getNewDataPacketCountTrigger());
                            } else {
                                int sACKCounter = _associationState.getSACKCounter();
                                _associationState.setSACKCounter(sACKCounter + 1);
                            }
                        }

                        if (sackReceived) {
                            wakeSender = true;
                            // The flag is static on SCTPAssociationState. It tells the outgoing
                            // loop whether a newly stored SACK is waiting to be applied.
                            SCTPAssociationState.setProcessIncomingSACK(true);
                        } else {
                            SCTPAssociationState.setProcessIncomingSACK(false);
                        }

                        // At the trigger value a SACK may go immediately and the sender is woken.
                        // At exactly 1 the SACK is delayed 500 ms, letting a second packet join
                        // it.
                        if (_associationState.getSACKCounter() >= getNewDataPacketCountTrigger()) {
                            _associationState.setEarliestAllowedSACKSendTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds());
                            wakeSender = true;
                        } else if (_associationState.getSACKCounter() == 1 && dataChunkCount > 0) {
                            _associationState.setEarliestAllowedSACKSendTime(500 + SCTPAuxilary.getCurrentTimestampInMilliSeconds());
                        }

                        if (wakeSender) {
                            _sendLock.pulse();
                        }
                    }
                }
            }
        }
    }

    /**
     * Body of the thread started by open(). Each pass applies the freshest SACK, decides on
     * retransmission, calls buildSCTPPacket until nothing is pending, and then waits on _sendLock
     * until a pulse or the next SACK or retransmission deadline.
     */
    private void processOutgoingQueueLoop(ManagedThread thread)
            throws Exception {
        while (_active) {
            thread.loopBegin();
            try {
                // Resetting the count lets buildSCTPPacket rescan the whole send queue in this
                // pass.
                _dataChunksProcessedForSending = 0;
                synchronized (_sendLock) {
                    boolean sackProcessed = false;

                    if (_associationState.getFreshestReceivedSACK() != null && SCTPAssociationState.getProcessIncomingSACK()) {
                        sackProcessed = true;
                        SCTPSackChunk freshestReceivedSACK = _associationState.getFreshestReceivedSACK();
                        long cumulativeTSNACK = freshestReceivedSACK.getCumulativeTSNACK();
                        SCTPGapAckBlock[] gapAckBlocks = freshestReceivedSACK.getGapAckBlocks();
                        long gapBlockCount = gapAckBlocks == null ? 0 : ArrayExtensions.getLength(gapAckBlocks);

                        if (_sendDATAQueue.getCount() > 0) {
                            long earliestTSN = _sendDATAQueue.getEarliestTSN();
                            // Chunks from the earliest TSN through the cumulative acknowledgement
                            // are removed. Each message's ending chunk reports success, once per
                            // message.
                            boolean tsnInRange = SCTPAuxilary.compareTSNs(cumulativeTSNACK, earliestTSN) < 2;

                            long tsn = earliestTSN;

                            while (tsnInRange) {
                                if (_sendDATAQueue.chunkExists(tsn)) {
                                    SCTPDataChunk chunk = _sendDATAQueue.getChunk(tsn);

                                    if (chunk.getEnding() && chunk.getSendArgs() != null) {
                                        chunk.getSendArgs().raiseSuccess(null, null);
                                    }

                                    _sendDATAQueue.remove(tsn);
                                }
                                tsn = SCTPAuxilary.incrementTSN(tsn);
                                tsnInRange = SCTPAuxilary.compareTSNs(cumulativeTSNACK, tsn) < 2;
                            }

                            long count = _sendDATAQueue.getCount();
                            long examinedCount = 0;
                            long gapOffset = 0;
                            boolean allExamined = false;

                            // Chunks left over are matched against the gap blocks, which count
                            // offsets from the cumulative acknowledgement: gapOffset + 1 is the
                            // offset of tsn. Chunks before a block start are marked unacknowledged
                            // and clear sackProcessed so they may be retransmitted. Chunks inside
                            // a block are marked acknowledged.
                            if (count > 0) {
                                for (int i = 0; i < gapBlockCount; i++) {
                                    while (gapAckBlocks[i].getGapAckBlockStart() > gapOffset + 1 && !allExamined) {
                                        if (_sendDATAQueue.chunkExists(tsn)) {
                                            sackProcessed = false;
                                            _sendDATAQueue.getChunk(tsn).setAcked(false);
                                            tsn = SCTPAuxilary.incrementTSN(tsn);
                                            examinedCount++;
                                            gapOffset++;

                                            if (examinedCount >= count) {
                                                allExamined = true;
                                            }
                                        } else {
                                            gapOffset++;
                                        }
                                    }

                                    boolean inUnorderedRun = false;
                                    long unorderedRunTsn = -1L;

                                    while (gapAckBlocks[i].getGapAckBlockStart() <= gapOffset + 1 && gapAckBlocks[i].getGapAckBlockEnd() >= gapOffset + 1 && !allExamined) {
                                        if (_sendDATAQueue.chunkExists(tsn)) {
                                            _sendDATAQueue.getChunk(tsn).setAcked(true);
                                            if (_sendDATAQueue.getChunk(tsn).getUnordered() && _sendDATAQueue.getChunk(tsn).getBeginning()) {
                                                inUnorderedRun = true;
                                                unorderedRunTsn = tsn;
                                            }

                                            if (inUnorderedRun && unorderedRunTsn == tsn) {
                                                if (_sendDATAQueue.getChunk(tsn).getEnding()) {
                                                    inUnorderedRun = false;
                                                } else {
                                                    unorderedRunTsn = SCTPAuxilary.incrementTSN(tsn);
                                                }
                                            } else {
                                                inUnorderedRun = false;
                                            }
                                            tsn = SCTPAuxilary.incrementTSN(tsn);
                                            examinedCount++;
                                            gapOffset++;

                                            if (examinedCount >= count) {
                                                allExamined = true;
                                            }
                                        } else {
                                            gapOffset++;
                                        }
                                    }
                                }

                                // Everything after the last gap block is marked unacknowledged.
                                // Holes are stepped over, and only existing chunks count toward
                                // the total.
                                while (!allExamined) {
                                    if (_sendDATAQueue.chunkExists(tsn)) {
                                        sackProcessed = false;
                                        _sendDATAQueue.getChunk(tsn).setAcked(false);
                                        examinedCount++;
                                        if (examinedCount >= count) {
                                            allExamined = true;
                                        }
                                    }
                                    tsn = SCTPAuxilary.incrementTSN(tsn);
                                }
                            }
                        }
                        // Clearing the flag keeps the same SACK from being applied on later
                        // passes.
                        SCTPAssociationState.setProcessIncomingSACK(false);
                    }

                    // A deadline of −1 means no retransmission timer is set.
                    _dataRetransmissionMode = _associationState.getEarliestAllowedRetransmissionTime() != -1 && _associationState.getEarliestAllowedRetransmissionTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds();
                    // Because && binds tighter than ||, data is due if new chunks were queued, or
                    // if no SACK cleanly covered the queue, retransmission mode is on and chunks
                    // remain.
                    boolean newDataOrRetransmit = _newDATAAvailable || !sackProcessed && _dataRetransmissionMode && _sendDATAQueue.getCount() > 0;
                    boolean sendPending = _sendControlChunkQueue.getCount() > 0 || newDataOrRetransmit || _associationState.getEarliestAllowedSACKSendTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds() && _associationState.getSACKCounter() > 0;
                    _newDATAAvailable = false;

                    // Sending restarts the retransmission deadline once the old one has passed.
                    // Example: at time 1000 it becomes 31000.
                    if (newDataOrRetransmit && _associationState.getEarliestAllowedRetransmissionTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds()) {
                        _associationState.setEarliestAllowedRetransmissionTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds() + getT3TimerExtension());
                    }

                    if (_sendDATAQueue.getCount() > 0) {
                        // Setting the cursor one before the earliest TSN makes buildSCTPPacket's
                        // first increment land on the earliest queued chunk.
                        _lastTSNExaminedForSending = SCTPAuxilary.decrementTSN(_sendDATAQueue.getEarliestTSN());
                    }

                    _numberOfPacketsSentSinceLastProcessorYield = 0;

                    while (sendPending) {
                        // After the first packet of a pass, the loop sleeps 1 ms before each
                        // further packet.
                        if (_numberOfPacketsSentSinceLastProcessorYield >= 1) {
                            ManagedThread.sleep(1);
                            _numberOfPacketsSentSinceLastProcessorYield = 0;
                        }
                        sendPending = buildSCTPPacket();
                    }

                    long currentTimestampInMilliSeconds = SCTPAuxilary.getCurrentTimestampInMilliSeconds();
                    int millisecondsTimeout = 0;
                    // Sleeps until the earlier of the SACK and retransmission deadlines, each
                    // clamped to now. Example: now 1000, SACK due at 1300 and retransmission at
                    // 31000 give a 300 ms wait. A deadline of −1 or one already past clamps to
                    // now, which gives the 500 ms default.
                    long nextWakeTime = MathAssistant.min(MathAssistant.max(_associationState.getEarliestAllowedSACKSendTime(), currentTimestampInMilliSeconds), MathAssistant.max(_associationState.getEarliestAllowedRetransmissionTime(), currentTimestampInMilliSeconds));

                    if (nextWakeTime > currentTimestampInMilliSeconds) {
                        millisecondsTimeout = (int)(nextWakeTime - currentTimestampInMilliSeconds);
                    } else {
                        millisecondsTimeout = 500;
                    }

                    // halt releases _sendLock while waiting, so producers can queue work and
                    // pulse.
                    _sendLock.halt(millisecondsTimeout);
                }
            }
            catch (Exception ex) {
                // Errors are logged only while active, so failures caused by close() tearing down
                // are silent.
                if (_active) {
                    Log.error("Could not process outgoing SCTP queue.", ex);
                }
            }
            thread.loopEnd();
        }
    }

    /**
     * Delivers the message whose ending chunk has this TSN. Payload type, unordered flag and
     * stream identifier come from the ending chunk. Afterwards every chunk of the message is
     * flagged raised, so the gap walk neither delivers it again nor blocks its removal from the
     * queue.
     */
    private void raiseReceivedMessage(long tsn) {
        long[] tsnArray = new long[0];
        byte[] buffer = new byte[0];
        Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
        Holder<long[]> tsnArrayHolder = new Holder<long[]>(tsnArray);

        assembleMessage(bufferHolder, tsnArrayHolder, tsn);

        buffer = bufferHolder.getValue();
        tsnArray = tsnArrayHolder.getValue();

        SCTPMessage message = new SCTPMessage(buffer);
        message.setPayloadType(_receiveDATAQueue.getChunk(tsn).getPayloadProtocolIdentifier());
        message.setUnordered(_receiveDATAQueue.getChunk(tsn).getUnordered());
        getOnSCTPMessage().invoke(message, _receiveDATAQueue.getChunk(tsn).getStreamIdentifier());

        for (int i = 0; i < ArrayExtensions.getLength(tsnArray); i++) {
            _receiveDATAQueue.getChunk(tsnArray[i]).setRaised(true);
        }
    }

    /**
     * Validates a COOKIE_ECHO and answers with COOKIE_ACK. It returns false whenever the cookie is
     * unusable, and the caller then closes the association. A missing key or an unparsable cookie
     * fails at once.
     */
    private boolean respondWithCOOKIE_ACK(SCTPCookieEchoChunk incomingCOOKIEECHOChunk, SCTPCommonHeader header) {
        int offsetPlus = 0;

        if (_associationState.getSecretKeyForSCTPCookie() == null) {
            Log.error("SCTP: missing secret key to extract cookie.");
            return false;
        }

        IntegerHolder offsetHolder = new IntegerHolder(offsetPlus);
        SCTPStateCookie parsedCookie = SCTPStateCookie.parseBytes(incomingCOOKIEECHOChunk.getCookieBytes(), offsetHolder, _associationState.getSecretKeyForSCTPCookie());
        offsetPlus = offsetHolder.getValue();
        SCTPStateCookie cookie = parsedCookie;

        if (_associationState.getState() == 1 && cookie == null) {
            Log.error("SCTP: Could not extract cookie.");
            return false;
        }

        if (_associationState.getState() == 4 && cookie == null) {
            return false;
        }

        // The cookie becomes a full association state. Its tags are checked before any of it is
        // imported.
        SCTPAssociationState tcb = new SCTPAssociationState(cookie);

        if (_associationState.getState() == 1) {
            // For a new association the header tag must equal the tag this side put in the cookie
            // when it sent INIT_ACK.
            if (header.getVerificationTag() != tcb.getMyVerificationTag()) {
                Log.error("SCTP: Verification flag in incoming cookie does not match declared verification flag.");
                return false;
            }
        } else if (_associationState.getState() == 4) {
            // A duplicate with both tags matching is answered again without re-importing state,
            // which covers a lost COOKIE_ACK.
            if (_associationState.getPeerVerificationTag() == tcb.getPeerVerificationTag() && _associationState.getMyVerificationTag() == tcb.getMyVerificationTag()) {
                if (_produceDebugLogForIndividualSCTPMessages) {
                    Log.debugFormat("SCTP: Received a valid duplicate COOKIE_ECHO. Re-sending COOKIE_ACK at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
                }
                else {
                    Log.debug("SCTP: Received a valid duplicate COOKIE_ECHO. Re-sending COOKIE_ACK.");
                }
                SCTPCookieAckChunk chunk = new SCTPCookieAckChunk();
                synchronized (_sendLock) {
                    _sendControlChunkQueue.enqueue(chunk);
                    _sendLock.pulse();
                }
                return true;
            } else {
                Log.error("SCTP: Verification tag mismatch on a duplicate COOKIE_ECHO. Discarding packet.");
                return false;
            }
        }

        // Cookies older than 12000 ms get a stale-cookie ERROR carrying the difference. Example:
        // cookie time 1000 and now 15000 give 1000 + 12000 − 15000 = −2000.
        if (cookie.getTimestamp() + 12000 < SCTPAuxilary.getCurrentTimestampInMilliSeconds()) {
            SCTPErrorCause cause = new SCTPStaleCookieError(new NullableLong(cookie.getTimestamp() + 12000 - SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
            SCTPErrorChunk controlChunk = new SCTPErrorChunk(new SCTPErrorCause[] { cause });

            synchronized (_sendLock) {
                _sendControlChunkQueue.enqueue(controlChunk);
                Log.error("SCTP: Stale cookie at initiation stage.");
                _sendLock.pulse();
            }
            return false;
        }

        synchronized (_sendLock) {
            // Importing the cookie's parameters restores the tags, windows, TSNs and channel
            // counts before the state moves to established.
            _associationState.importSCTPAssociationStateArgsParameters(tcb);
            setAssociationEstablished();
            if (_produceDebugLogForIndividualSCTPMessages) {
                Log.debugFormat("SCTP: sending COOKIE_ACK at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
            }
            else {
                Log.debug("SCTP: sending COOKIE_ACK.");
            }
            SCTPCookieAckChunk chunk = new SCTPCookieAckChunk();
            _sendControlChunkQueue.enqueue(chunk);
            _sendLock.pulse();
        }
        return true;
    }

    /**
     * Client step on INIT_ACK while in COOKIE_WAIT. It records the peer's tag and window, shrinks
     * outbound channels to what the peer accepts, sets the receive TSNs from the peer's initial
     * TSN, enters state 3 (COOKIE_ECHOED) and queues the COOKIE_ECHO with a resend timer. A
     * missing cookie, a zero initiate tag or zero channels close the association.
     */
    private void respondWithCOOKIE_ECHO(SCTPInitAckChunk incomingINITACKChunk)
            throws Exception {
        synchronized (_sendLock) {
            byte[] stateCookieBytes = incomingINITACKChunk.getStateCookieChunk().getStateCookieBytes();

            if (stateCookieBytes == null) {
                Log.error("SCTP: init ack does not contain properly reflected cookie.");
                setToClosedOnFailure();
                return;
            }

            SCTPCookieEchoChunk controlChunk = new SCTPCookieEchoChunk(stateCookieBytes);
            final ICESctpManager owner = this;
            // This timer resends the COOKIE_ECHO packet while the state remains 3.
            controlChunk.setTimeoutTimerThread(new SingleAction<ManagedThread>() {
                public void invoke(ManagedThread thread) {
                        try {
                            owner.initT1Loop(thread);
                        }
                        catch (Exception e) {}
                }
            });

            if (incomingINITACKChunk.getInitiateTag() == 0) {
                Log.error("SCTP: initiate tag is 0. Aborting association establishment.");
                setToClosedOnFailure();
                return;
            }

            _associationState.setPeerVerificationTag(incomingINITACKChunk.getInitiateTag());
            _associationState.setPeerRWND(incomingINITACKChunk.getA_RWND());

            int mIS = incomingINITACKChunk.getMIS();

            // Example: 10 outbound channels requested and a peer limit of 4 replace the channels
            // with 4. A limit of 0 leaves none, which fails the check below.
            if (mIS < _associationState.getOutboundChannels().getCount()) {
                _associationState.setOutboundChannels(new SCTPChannels(mIS));
            }

            if (_associationState.getOutboundChannels().getCount() == 0) {
                Log.error("SCTP: The number of outbound channels must be a positive value.");
                setToClosedOnFailure();
                return;
            }

            if (incomingINITACKChunk.getAuthenticatedChunksParameters() != null && incomingINITACKChunk.getAuthenticatedChunksParameters().getSCTPAuthenticatedChunksSupportedByThisEndpoint()) {
                Log.debug("Remote party supports optional SCTP authenticated chunks feature, which is not yet supported by this party. Authenticated chunks feature will be disabled in this association");
            }


            if (incomingINITACKChunk.getSCTPPartialReliabilityParameters() != null && incomingINITACKChunk.getSCTPPartialReliabilityParameters().getSCTPPartialReliabilitySupportedByThisEndpoint()) {
                Log.debug("Remote party supports optional SCTP partial reliability feature, which is not yet supported by this party. Partial reliability feature will be disabled in this association");
            }

            if (incomingINITACKChunk.getSCTPDynamicAddressReconfigurationParameters() != null && incomingINITACKChunk.getSCTPDynamicAddressReconfigurationParameters().getSCTPDynamicAddressReconfigurationSupportedByThisEndpoint()) {
                Log.debug("Remote party supports optional SCTP address reconfiguration feature, which is not yet supported by this party. Address reconfiguration feature will be disabled in this association");
            }

            // Greatest received is the peer's initial TSN − 1, so the first DATA chunk at the
            // initial TSN counts as new. Example: initial TSN 500 gives 499.
            _associationState.setGreatestReceivedTSN(SCTPAuxilary.decrementTSN(incomingINITACKChunk.getITSN()));
            _associationState.setGreatestCumulativeTSNReceived(_associationState.getGreatestReceivedTSN());
            _associationState.setState(3);
            // A new retransmit budget applies to COOKIE_ECHO.
            _associationState.setInitRetransmitsRemaining(6000);
            if (_produceDebugLogForIndividualSCTPMessages) {
                Log.debugFormat("SCTP: sending COOKIE_ECHO at {0} and moving into the COOKIE_ECHOED state.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
            }
            else {
                Log.debug("SCTP: sending COOKIE_ECHO and moving into the COOKIE_ECHOED state.");
            }
            _sendControlChunkQueue.enqueue(controlChunk);
            SCTPGenericChunkParameter[] unrecognizedParametersThatNeedToBeReportedBackToSender = incomingINITACKChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender();
            if (unrecognizedParametersThatNeedToBeReportedBackToSender != null && ArrayExtensions.getLength(unrecognizedParametersThatNeedToBeReportedBackToSender) > 0) {
                SCTPErrorCause cause = new SCTPUnrecognizedParameters(unrecognizedParametersThatNeedToBeReportedBackToSender);
                SCTPErrorChunk errorChunk = new SCTPErrorChunk(new SCTPErrorCause[] { cause });
                // The error is held rather than queued, so buildSCTPPacket can bundle it with the
                // COOKIE_ECHO.
                _errorToCombineWithCookieEcho = errorChunk;
            }
            _sendLock.pulse();
        }
    }

    /**
     * Server answer to INIT. Nothing is stored in the association state, which stays CLOSED. The
     * new own tag, peer tag, peer window, peer initial TSN − 1, negotiated channel count and
     * secret key go into a cookie that respondWithCOOKIE_ACK later restores.
     */
    private void respondWithINIT_ACK(SCTPInitChunk incomingINITChunk)
            throws Exception {
        long myVerificationTag = MathAssistant.max(1L, (long)(4294967295.0 * LockedRandomizer.nextDouble()));
        long initiateTag = incomingINITChunk.getInitiateTag();
        long peerRWND = incomingINITChunk.getA_RWND();
        int mIS = incomingINITChunk.getMIS();
        int count = _associationState.getOutboundChannels().getCount();

        // Outbound channels are capped at the peer's inbound limit. Example: 8 configured and a
        // peer limit of 2 give 2.
        if (mIS < count) {
            count = mIS;
        }

        if (count == 0) {
            Log.error("SCTP: The number of outbound channels must be a positive value.");
            setToClosedOnFailure();
            return;
        }

        long iTSN = incomingINITChunk.getITSN();
        if (incomingINITChunk.getAuthenticatedChunksParameters() != null && incomingINITChunk.getAuthenticatedChunksParameters().getSCTPAuthenticatedChunksSupportedByThisEndpoint()) {
            Log.debug("Remote party supports optional SCTP authenticated chunks feature, which is not yet supported by this party. Authenticated chunks feature will be disabled in this association");
        }


        if (incomingINITChunk.getSCTPPartialReliabilityParameters() != null && incomingINITChunk.getSCTPPartialReliabilityParameters().getSCTPPartialReliabilitySupportedByThisEndpoint()) {
            Log.debug("Remote party supports optional SCTP partial reliability feature, which is not yet supported by this party. Partial reliability feature will be disabled in this association");
        }

        if (incomingINITChunk.getSCTPDynamicAddressReconfigurationParameters() != null && incomingINITChunk.getSCTPDynamicAddressReconfigurationParameters().getSCTPDynamicAddressReconfigurationSupportedByThisEndpoint()) {
            Log.debug("Remote party supports optional SCTP address reconfiguration feature, which is not yet supported by this party. Address reconfiguration feature will be disabled in this association");
        }

        SCTPUnrecognizedParameterChunkParameter unrecognizedParameter = null;
        if (incomingINITChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender() != null && ArrayExtensions.getLength(incomingINITChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender()) > 0) {
            unrecognizedParameter = new SCTPUnrecognizedParameterChunkParameter(incomingINITChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender());
        }

        SCTPStateCookie newCookie = new SCTPAssociationState(myVerificationTag, initiateTag, peerRWND, SCTPAuxilary.decrementTSN(iTSN), count, _associationState.getSecretKeyForSCTPCookie()).getNewCookie();
        if (newCookie == null) {
            Log.error("SCTP: could not prepare cookie. Shutting down.");
            setToClosedOnFailure();
            return;
        }

        SCTPStateCookieChunkParameter stateCookie = new SCTPStateCookieChunkParameter(newCookie);
        // As in initiate(), this side's initial TSN equals its new verification tag. Parameters
        // the peer must hear about travel in the INIT_ACK itself.
        SCTPInitAckChunk controlChunk = new SCTPInitAckChunk(myVerificationTag, _associationState.getARWND(), count, _associationState.getInboundChannels().getCount(), myVerificationTag, stateCookie, null, null, unrecognizedParameter);

        synchronized (_sendLock) {
            _sendControlChunkQueue.enqueue(controlChunk);
            if (_produceDebugLogForIndividualSCTPMessages) {
                Log.debugFormat("SCTP: Responding with INIT_ACK at {0}. Remaining in CLOSED state.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
            }
            else {
                Log.debug("SCTP: Responding with INIT_ACK. Remaining in CLOSED state.");
            }
            _sendLock.pulse();
        }
    }

    /**
     * Sends an SCTP message.
     *
     * @param sendArgs the send arguments for this message.
     */
    public void sendData(SendSCTPArgs sendArgs)
            throws Exception {
        // Splits one message into DATA chunks of at most 950 bytes and queues them with
        // consecutive TSNs. Only the first chunk is marked beginning and only the last is marked
        // ending. Example: 2000 bytes give 950, 950 and 100 on TSNs n, n+1 and n+2, while exactly
        // 950 bytes give one chunk marked both beginning and ending.
        if (sendArgs.getMessage() == null || sendArgs.getMessage().getPayload() == null || ArrayExtensions.getLength(sendArgs.getMessage().getPayload()) == 0) {
            throw new Exception("SCTP payload cannot be null or empty.");
        }

        byte[] payload = sendArgs.getMessage().getPayload();
        boolean unordered = sendArgs.getMessage().getUnordered();
        int channelIndex = sendArgs.getChannelIndex();
        long payloadType = sendArgs.getMessage().getPayloadType();

        synchronized (_sendLock) {
            // Outside state 4 (established) the failure is reported through sendArgs and nothing
            // is queued.
            if (_associationState.getState() != 4) {
                sendArgs.raiseFailure(null, null, new Exception("SCTP: Communication is only allowed in Established state"));
                _sendLock.pulse();
            } else {
                ByteCollection bytes = new ByteCollection(payload);
                boolean beginning = true;
                boolean ending = false;
                int index = 0;
                int count = MathAssistant.min(bytes.getCount(), 950);

                while (!ending) {
                    // The chunk is marked ending once count covers all remaining bytes.
                    if (count == bytes.getCount() - index) {
                        ending = true;
                    }

                    if (_produceDebugLogForIndividualSCTPMessages) {
                        Log.debugFormat("Adding a new DATA chunk with TSN {0} to the outgoing queue at {1}.", new String[] { LongExtensions.toString(_associationState.getNextTSNToSend()), LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
                    }

                    // Every chunk of the message carries the same stream identifier and stream
                    // sequence number, and all share sendArgs so the ending chunk can report the
                    // outcome.
                    SCTPDataChunk dataChunk = new SCTPDataChunk(unordered, beginning, ending, _associationState.getNextTSNToSend(), channelIndex, _associationState.getOutboundChannels().getChannel(channelIndex).getNextSSN(), payloadType, bytes.getRange(index, count));
                    dataChunk.setSendArgs(sendArgs);
                    dataChunk.setAcked(false);
                    beginning = false;
                    _sendDATAQueue.add(dataChunk);
                    index += count;
                    count = MathAssistant.min((bytes.getCount() - index), 950);
                    beginning = false;
                    _associationState.setNextTSNToSend(SCTPAuxilary.incrementTSN(_associationState.getNextTSNToSend()));
                }

                // Only ordered messages advance the stream sequence number. Unordered chunks carry
                // the current value without consuming it.
                if (!unordered) {
                    _associationState.getOutboundChannels().getChannel(channelIndex).setNextSSN(SCTPAuxilary.incrementSSN(_associationState.getOutboundChannels().getChannel(channelIndex).getNextSSN()));
                }
                // The flag and pulse make the outgoing loop send on its next pass rather than at
                // its next timeout.
                _newDATAAvailable = true;
                _sendLock.pulse();
            }
        }
    }

    /**
     * Hands the serialised packet to the component for DTLS encryption and sending. Without a
     * component the packet is dropped once shutdown has begun, and an exception is thrown before
     * that.
     */
    private void sendSCTP(SCTPPacket packet)
            throws Exception {
        if (getComponent() != null) {
            if (_produceDebugLogForIndividualSCTPMessages) {
                Log.debugFormat("SCTP Manager passing an SCTP packet to Ice Component to encrypt and send to peer at {0}", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
            }
            getComponent().encryptAndSendWithDTLS(packet.getBytes());
        } else if (!_shutdownInitated) {
            throw new Exception("Component not available");
        }
    }

    /**
     * Moves to state 4 and fires the success callback. Callers hold _sendLock, so the callback
     * runs under it.
     */
    private void setAssociationEstablished() {
        if (_produceDebugLogForIndividualSCTPMessages) {
            Log.debugFormat("SCTP: Moving into the ESTABLISHED state at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
        }
        else {
            Log.debug("SCTP: Moving into the ESTABLISHED state.");
        }
        _associationState.setState(4);

        if (_associationState.getOnAssociationInitiationSuccess() != null) {
            _associationState.getOnAssociationInitiationSuccess().invoke();
        }
    }

    public void setComponent(ICEComponent value) {
        _component = value;
    }

    /**
     * Only when this is true does a closed association answer an incoming INIT. Otherwise INIT is
     * logged and ignored.
     */
    boolean _sctpIsServer;

    void setOnSCTPMessage(DoubleAction<SCTPMessage, Integer> value) {
        _onSCTPMessage = value;
    }

    /**
     * Closes the association (failing pending sends and clearing the component), resets the
     * association state, and then fires the failure callback.
     */
    private void setToClosedOnFailure()
            throws Exception {
        Log.debug("SCTP: Failure occurred. Proceeding to Close the SCTP Association.");
        close();
        _associationState.resetAssociationState();
        if (_associationState.getOnAssociationInitiationFailure() != null) {
            _associationState.getOnAssociationInitiationFailure().invoke();
        }
    }

    /**
     * Reverses the offset mapping used in processIncomingSCTPPacket. Example: start 4294967294 and
     * index 3 exceed 4294967295, so the result is 3 + 4294967294 − 4294967295 − 1 = 1.
     */
    private long translateIndextoTSN(int index, boolean rollover, long start) {
        if (!rollover) {
            return start + index;
        } else if (start + index <= 4294967295L) {
            return start + index;
        } else {
            return index + start - 4294967295L - 1;
        }
    }
}
