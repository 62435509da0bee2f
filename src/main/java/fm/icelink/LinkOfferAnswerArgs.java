package fm.icelink;

/**
 * Link offer/answer arguments, raised for each local offer or answer to send to the peer.
 * Handlers may rewrite the SDP message before it is sent.
 */
public class LinkOfferAnswerArgs extends BaseLinkArgs {
    private OfferAnswer _offerAnswer;

    /**
     * Gets the local offer/answer.
     */
    public OfferAnswer getOfferAnswer() {
        return _offerAnswer;
    }

    /**
     * Package-private, so handlers cannot swap the object. They rewrite the SDP through
     * OfferAnswer.setSdpMessage instead.
     */
    void setOfferAnswer(OfferAnswer value) {
        _offerAnswer = value;
    }

    /**
     * Returns the arguments as JSON, with the offer/answer under "offerAnswer".
     */
    public String toJson() {
        return Serializer.serializeLinkOfferAnswerArgs(this);
    }
}
