package fm.icelink;

import fm.Dynamic;

/**
 * Reported when accept has ended, after success or failure.
 */
class ICEAcceptCompleteArgs extends Dynamic {

    private OfferAnswer _offerAnswer;
    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    /**
     * Package-private, so only fm.icelink code fills this in; handlers only read it.
     */
    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }

    public ICEAcceptCompleteArgs() {
    }
}
