package fm.icelink;

/**
 * An SDP offer or answer, with the tie breaker of the link that made it. When both peers offer
 * at once, the tie breakers decide which side keeps its offer.
 */
public class OfferAnswer {
    private String _sdpMessage;
    private boolean _isOffer;
    private String _tieBreaker;

    /**
     * Package-private, so code outside this package cannot construct one directly; fromJson is its
     * public way in.
     */
    OfferAnswer() {
    }

    /**
     * Returns the offer/answer read from JSON.
     *
     * @param offerAnswerJson The offer/answer in JSON ("sdpMessage", "isOffer", "tieBreaker").
     * @return The offer/answer.
     */
    public static OfferAnswer fromJson(String offerAnswerJson) throws Exception {
        return Serializer.deserializeOfferAnswer(offerAnswerJson);
    }

    /**
     * Returns the given offer/answer as JSON.
     *
     * @param offerAnswer The offer/answer.
     * @return The JSON text.
     */
    public static String toJson(OfferAnswer offerAnswer) {
        return Serializer.serializeOfferAnswer(offerAnswer);
    }

    /**
     * Returns this offer/answer as JSON.
     */
    public String toJson() {
        return toJson(this);
    }

    /**
     * Gets the SDP message.
     */
    public String getSdpMessage() {
        return _sdpMessage;
    }

    /**
     * Sets the SDP message; handlers of the offer/answer event may rewrite it before it is sent.
     */
    public void setSdpMessage(String value) {
        // Only the SDP text is open to handlers. The kind and the tie breaker have package-private
        // setters.
        _sdpMessage = value;
    }

    /**
     * Gets whether this is an offer (true) or an answer (false).
     */
    public boolean getIsOffer() {
        return _isOffer;
    }

    void setIsOffer(boolean value) {
        _isOffer = value;
    }

    /**
     * Gets the tie breaker of the link that made the offer/answer.
     */
    public String getTieBreaker() {
        return _tieBreaker;
    }

    /**
     * Must stay the value of the link that made the offer/answer. The tie breakers decide which
     * side keeps its offer when both peers offer at once.
     */
    void setTieBreaker(String value) {
        _tieBreaker = value;
    }
}
