package fm.icelink;

/**
 * What a signal provider sends for a local offer or answer: the offer/answer and the peer it is
 * for.
 */
public class SendOfferAnswerArgs {
    private OfferAnswer _offerAnswer;
    private String _peerId;
    private Object _peerState;

    /**
     * Gets the offer/answer to send.
     */
    public OfferAnswer getOfferAnswer() {
        return _offerAnswer;
    }

    /**
     * The setters are package-private, so only this package fills these arguments and applications
     * read them.
     */
    void setOfferAnswer(OfferAnswer value) {
        _offerAnswer = value;
    }

    /**
     * Gets the ID of the peer to send to.
     */
    public String getPeerId() {
        return _peerId;
    }

    /**
     * The peer id and state are set together with the offer/answer for one peer.
     */
    void setPeerId(String value) {
        _peerId = value;
    }

    /**
     * Gets the state object of the peer to send to.
     */
    public Object getPeerState() {
        return _peerState;
    }

    void setPeerState(Object value) {
        _peerState = value;
    }
}
