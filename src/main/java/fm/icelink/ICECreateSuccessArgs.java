package fm.icelink;

import fm.Dynamic;

/**
 * Reported when create succeeds; holds the offer or answer.
 */
class ICECreateSuccessArgs extends Dynamic {

    private OfferAnswer _offerAnswer;
    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    /**
     * Only code in this package sets the offer or answer.
     */
    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }

    public ICECreateSuccessArgs() {
    }
}
