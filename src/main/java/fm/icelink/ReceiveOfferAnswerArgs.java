package fm.icelink;

/**
 * An offer or answer that a signal provider received: the offer/answer and the peer it came from.
 * The signal provider fills it in.
 */
public class ReceiveOfferAnswerArgs {
    private OfferAnswer _offerAnswer;
    private String _peerId;
    /**
     * Null until the signal provider sets it. This class only carries the object and never reads
     * it.
     */
    private Object _peerState;

    /**
     * Gets the received offer/answer.
     */
    public OfferAnswer getOfferAnswer() {
        return _offerAnswer;
    }

    public void setOfferAnswer(OfferAnswer value) {
        _offerAnswer = value;
    }

    /**
     * Gets the ID of the peer it came from.
     */
    public String getPeerId() {
        return _peerId;
    }

    public void setPeerId(String value) {
        _peerId = value;
    }

    /**
     * Gets a state object for the peer it came from, kept on the link made for that peer.
     */
    public Object getPeerState() {
        return _peerState;
    }

    public void setPeerState(Object value) {
        _peerState = value;
    }
}
