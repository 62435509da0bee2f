package fm.icelink;

import fm.Crypto;
import fm.EmptyAction;

/**
 * The transmission control block of an association (RFC 4960 section 14): state,
 * verification tags, TSNs, windows, SACK and retransmission timing, the streams of both
 * directions, the secret key of the state cookies and the initiation callbacks.
 * The smaller instances made from the fields of a cookie carry only the tags, TSNs, window and
 * outbound streams.
 */
class SCTPAssociationState {

    /**
     * Retransmissions of INIT or COOKIE ECHO before giving up; ICESctpManager retries every
     * 200 ms.
     */
    private static final int INIT_RETRANSMITS = 6000;

    /**
     * Static, so there is one flag for every association in the process; a value set for one
     * association is seen by all.
     */
    private static boolean _processIncomingSACK;

    private int _requestedOutboundChannels;
    private int _maxIncomingChannels;
    private long _aRWND;
    private byte[] _secretKeyForSCTPCookie;
    private EmptyAction _onAssociationInitiationSuccess;
    private EmptyAction _onAssociationInitiationFailure;
    /**
     * All three extensions start unsupported and have no setter, so an instance never announces
     * them.
     */
    private SCTPInitChunk.PartialReliabilityParameters _partialReliabilitySupport = new SCTPInitChunk.PartialReliabilityParameters(false);
    private SCTPInitChunk.AuthenticatedChunksParameters _authenticatedChunksSupport = new SCTPInitChunk.AuthenticatedChunksParameters(false);
    private SCTPInitChunk.DynamicAddressReconfigurationParameters _dynamicAddressReconfigurationSupport = new SCTPInitChunk.DynamicAddressReconfigurationParameters(false);

    private int _state;
    private long _myVerificationTag;
    private long _peerVerificationTag;
    private long _peerRWND;
    private long _nextTSNToSend;
    private long _greatestReceivedTSN;
    private long _greatestCumulativeTSNReceived;
    private SCTPChannels _outboundChannels;
    private SCTPChannels _inboundChannels;
    private SCTPSackChunk _freshestReceivedSACK;
    private SCTPSackChunk _sACKOnReceivedDATA;
    private int _sACKCounter;
    private long _earliestAllowedSACKSendTime;
    private long _earliestAllowedRetransmissionTime;
    private int _initRetransmitsRemaining;

    /**
     * A closed association with a fresh secret key.
     */
    public SCTPAssociationState(int requestedOutboundChannels, int maxIncomingChannels, long advertisedReceiverWindow) {
        _requestedOutboundChannels = requestedOutboundChannels;
        _maxIncomingChannels = maxIncomingChannels;
        _aRWND = advertisedReceiverWindow;
        // 20 random bytes per instance. resetAssociationState keeps them, so cookies issued before
        // and after a reset get the same key.
        _secretKeyForSCTPCookie = Crypto.secureRandom(20);
        resetAssociationState();
    }

    /**
     * The association an INIT ACK offers, from which its cookie is made. The INIT ACK announces
     * myVerificationTag as this endpoint's initial TSN.
     */
    public SCTPAssociationState(long myVerificationTag, long peerVerificationTag, long peerRWND, long greatestReceivedTSN, int outboundChannelCount, byte[] secretKeyForSCTPCookie) {
        // Only these fields are set. The rest keep Java defaults (state 0, no inbound streams,
        // retransmission time 0), so this instance is used only to make a cookie or to be
        // imported.
        _myVerificationTag = myVerificationTag;
        _peerVerificationTag = peerVerificationTag;
        _peerRWND = peerRWND;
        _greatestReceivedTSN = greatestReceivedTSN;
        // Everything up to the peer's latest TSN counts as received, so the cumulative TSN and the
        // greatest TSN start equal.
        _greatestCumulativeTSNReceived = greatestReceivedTSN;
        _nextTSNToSend = myVerificationTag;
        _outboundChannels = new SCTPChannels(outboundChannelCount);
        _secretKeyForSCTPCookie = secretKeyForSCTPCookie;
    }

    /**
     * The association a valid COOKIE ECHO returns.
     */
    public SCTPAssociationState(SCTPStateCookie cookie) {
        // No secret key is carried. importSCTPAssociationStateArgsParameters does not copy the
        // key, so the receiving association keeps its own.
        this(cookie.getMyVerificationTag(), cookie.getPeerVerificationTag(), cookie.getPeerRWND(), cookie.getGreatestReceivedTSN(), cookie.getOutboundChannelCount(), null);
    }

    /**
     * A cookie of this association, stamped now.
     */
    public SCTPStateCookie getNewCookie() {
        // The timestamp is wall-clock milliseconds from SCTPAuxilary.
        return new SCTPStateCookie(SCTPAuxilary.getCurrentTimestampInMilliSeconds(), _myVerificationTag, _peerVerificationTag, _peerRWND, _greatestReceivedTSN, _outboundChannels.getCount(), _secretKeyForSCTPCookie);
    }

    /**
     * Takes the tags, TSNs, peer window and outbound streams of an association returned by a
     * cookie.
     */
    public void importSCTPAssociationStateArgsParameters(SCTPAssociationState tcb) {
        _myVerificationTag = tcb._myVerificationTag;
        _peerVerificationTag = tcb._peerVerificationTag;
        _peerRWND = tcb._peerRWND;
        _greatestReceivedTSN = tcb._greatestReceivedTSN;
        _greatestCumulativeTSNReceived = tcb._greatestCumulativeTSNReceived;
        _nextTSNToSend = tcb._nextTSNToSend;
        // The stream array is shared, not copied: SSNs advanced through either instance are seen
        // by both.
        _outboundChannels = tcb._outboundChannels;
    }

    /**
     * Back to CLOSED with nothing known of a peer; keeps the configuration, the secret key and
     * the callbacks.
     */
    public void resetAssociationState() {
        _state = SCTPStates.CLOSED;
        _myVerificationTag = 0;
        _peerVerificationTag = 0;
        _peerRWND = 0;
        _nextTSNToSend = 0;
        _greatestReceivedTSN = 0;
        _greatestCumulativeTSNReceived = 0;
        // New stream arrays, so the next SSN of every stream restarts at 0.
        _outboundChannels = new SCTPChannels(_requestedOutboundChannels);
        _inboundChannels = new SCTPChannels(_maxIncomingChannels);
        _freshestReceivedSACK = null;
        _sACKOnReceivedDATA = null;
        _sACKCounter = 0;
        _earliestAllowedSACKSendTime = 0;
        // -1 marks that no DATA has been sent; 0 would be a real time.
        _earliestAllowedRetransmissionTime = -1;
        // At 200 ms between retries, 6000 attempts last 6000 × 200 ms = 1,200,000 ms, which is 20
        // minutes.
        _initRetransmitsRemaining = INIT_RETRANSMITS;
    }

    /**
     * Whether the outgoing loop has a newly received SACK to process. Static, as
     * ICESctpManager calls it, so shared by all associations.
     */
    public static boolean getProcessIncomingSACK() {
        return _processIncomingSACK;
    }

    public static void setProcessIncomingSACK(boolean value) {
        _processIncomingSACK = value;
    }

    /**
     * The receiver window this endpoint advertises.
     */
    public long getARWND() {
        return _aRWND;
    }

    public byte[] getSecretKeyForSCTPCookie() {
        // Returns the array itself, so changing it changes the key of every later cookie.
        return _secretKeyForSCTPCookie;
    }

    public SCTPInitChunk.PartialReliabilityParameters getPartialReliabilitySupport() {
        return _partialReliabilitySupport;
    }

    public SCTPInitChunk.AuthenticatedChunksParameters getAuthenticatedChunksSupport() {
        return _authenticatedChunksSupport;
    }

    public SCTPInitChunk.DynamicAddressReconfigurationParameters getSCTPDynamicAddressReconfigurationSupport() {
        return _dynamicAddressReconfigurationSupport;
    }

    public EmptyAction getOnAssociationInitiationSuccess() {
        return _onAssociationInitiationSuccess;
    }

    public void setOnAssociationInitiationSuccess(EmptyAction value) {
        _onAssociationInitiationSuccess = value;
    }

    public EmptyAction getOnAssociationInitiationFailure() {
        return _onAssociationInitiationFailure;
    }

    public void setOnAssociationInitiationFailure(EmptyAction value) {
        _onAssociationInitiationFailure = value;
    }

    /**
     * One of SCTPStates.
     */
    public int getState() {
        return _state;
    }

    public void setState(int value) {
        _state = value;
    }

    public long getMyVerificationTag() {
        return _myVerificationTag;
    }

    public void setMyVerificationTag(long value) {
        _myVerificationTag = value;
    }

    public long getPeerVerificationTag() {
        return _peerVerificationTag;
    }

    public void setPeerVerificationTag(long value) {
        _peerVerificationTag = value;
    }

    /**
     * There is no getter; the peer window is read only by getNewCookie and by
     * importSCTPAssociationStateArgsParameters.
     */
    public void setPeerRWND(long value) {
        _peerRWND = value;
    }

    public long getNextTSNToSend() {
        return _nextTSNToSend;
    }

    public void setNextTSNToSend(long value) {
        _nextTSNToSend = value;
    }

    public long getGreatestReceivedTSN() {
        return _greatestReceivedTSN;
    }

    public void setGreatestReceivedTSN(long value) {
        _greatestReceivedTSN = value;
    }

    /**
     * The TSN up to which all DATA has arrived.
     */
    public long getGreatestCumulativeTSNReceived() {
        return _greatestCumulativeTSNReceived;
    }

    public void setGreatestCumulativeTSNReceived(long value) {
        _greatestCumulativeTSNReceived = value;
    }

    public SCTPChannels getOutboundChannels() {
        return _outboundChannels;
    }

    public void setOutboundChannels(SCTPChannels value) {
        _outboundChannels = value;
    }

    public SCTPChannels getInboundChannels() {
        return _inboundChannels;
    }

    public SCTPSackChunk getFreshestReceivedSACK() {
        return _freshestReceivedSACK;
    }

    public void setFreshestReceivedSACK(SCTPSackChunk value) {
        _freshestReceivedSACK = value;
    }

    /**
     * The SACK describing the DATA received so far, sent when due.
     */
    public SCTPSackChunk getSACKOnReceivedDATA() {
        return _sACKOnReceivedDATA;
    }

    public void setSACKOnReceivedDATA(SCTPSackChunk value) {
        _sACKOnReceivedDATA = value;
    }

    /**
     * Packets with DATA received since the last SACK was sent.
     */
    public int getSACKCounter() {
        return _sACKCounter;
    }

    public void setSACKCounter(int value) {
        _sACKCounter = value;
    }

    public long getEarliestAllowedSACKSendTime() {
        return _earliestAllowedSACKSendTime;
    }

    public void setEarliestAllowedSACKSendTime(long value) {
        _earliestAllowedSACKSendTime = value;
    }

    /**
     * When unacknowledged DATA may be sent again, in milliseconds; -1 before any DATA is sent.
     */
    public long getEarliestAllowedRetransmissionTime() {
        return _earliestAllowedRetransmissionTime;
    }

    public void setEarliestAllowedRetransmissionTime(long value) {
        _earliestAllowedRetransmissionTime = value;
    }

    public int getInitRetransmitsRemaining() {
        return _initRetransmitsRemaining;
    }

    public void setInitRetransmitsRemaining(int value) {
        _initRetransmitsRemaining = value;
    }
}
