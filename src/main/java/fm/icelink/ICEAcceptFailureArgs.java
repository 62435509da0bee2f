/*
 * Carries the offer or answer whose accept failed and the exception behind it; the setters are
 * package-private, so only code in this package fills them in.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Reported when accept fails; the exception holds the cause.
 */
class ICEAcceptFailureArgs extends Dynamic {

    private OfferAnswer _offerAnswer;
    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }

    private Exception _exception;
    public Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }

    public ICEAcceptFailureArgs() {
    }
}
