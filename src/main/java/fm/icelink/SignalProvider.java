package fm.icelink;

import fm.Delegate;
import fm.SingleAction;

/**
 * Carries offers, answers and candidates between the conferences of two peers. The application
 * supplies the transport: it implements the send methods, and raises the received events for
 * what arrives from the other peers.
 */
public abstract class SignalProvider {
    /**
     * add and remove are not synchronized, so handlers should be added and removed from one
     * thread.
     */
    private SingleAction<ReceiveOfferAnswerArgs> _receivedOfferAnswer;
    private SingleAction<ReceiveCandidateArgs> _receivedCandidate;

    /**
     * Adds a handler for offers and answers received from a peer.
     */
    public void addReceivedOfferAnswer(SingleAction<ReceiveOfferAnswerArgs> value) {
        _receivedOfferAnswer = Delegate.combine(_receivedOfferAnswer, value);
    }

    public void removeReceivedOfferAnswer(SingleAction<ReceiveOfferAnswerArgs> value) {
        _receivedOfferAnswer = Delegate.remove(_receivedOfferAnswer, value);
    }

    /**
     * Adds a handler for candidates received from a peer.
     */
    public void addReceivedCandidate(SingleAction<ReceiveCandidateArgs> value) {
        _receivedCandidate = Delegate.combine(_receivedCandidate, value);
    }

    public void removeReceivedCandidate(SingleAction<ReceiveCandidateArgs> value) {
        _receivedCandidate = Delegate.remove(_receivedCandidate, value);
    }

    /**
     * Hands an offer or answer that arrived from a peer to the handlers.
     */
    protected void raiseReceivedOfferAnswer(ReceiveOfferAnswerArgs args) {
        // Read once, so the null check and the call act on the same handler even if one is added
        // or removed meanwhile.
        SingleAction<ReceiveOfferAnswerArgs> receivedOfferAnswer = _receivedOfferAnswer;
        if (receivedOfferAnswer != null) {
            receivedOfferAnswer.invoke(args);
        }
    }

    /**
     * Hands a candidate that arrived from a peer to the handlers.
     */
    protected void raiseReceivedCandidate(ReceiveCandidateArgs args) {
        // Read once, for the same reason as in raiseReceivedOfferAnswer.
        SingleAction<ReceiveCandidateArgs> receivedCandidate = _receivedCandidate;
        if (receivedCandidate != null) {
            receivedCandidate.invoke(args);
        }
    }

    /**
     * Sends a local offer or answer to the peer named in the arguments.
     */
    public abstract void sendOfferAnswer(SendOfferAnswerArgs args) throws Exception;

    /**
     * Sends a local candidate to the peer named in the arguments.
     */
    public abstract void sendCandidate(SendCandidateArgs args) throws Exception;
}
