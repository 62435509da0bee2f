package fm.icelink;

import fm.Dynamic;

/**
 * Arguments for the failure callback of an accept: the link, the offer/answer and the cause.
 */
public class AcceptFailureArgs extends Dynamic {
    private Link _link;
    private OfferAnswer _offerAnswer;
    private Exception _exception;

    /**
     * Gets the link.
     */
    public Link getLink() {
        return _link;
    }

    /**
     * Setters are package-private, so only fm.icelink fills these arguments.
     */
    void setLink(Link value) {
        _link = value;
    }

    /**
     * Gets the offer/answer that was given to accept.
     */
    public OfferAnswer getOfferAnswer() {
        return _offerAnswer;
    }

    void setOfferAnswer(OfferAnswer value) {
        _offerAnswer = value;
    }

    /**
     * Gets the exception that made the accept fail.
     */
    public Exception getException() {
        return _exception;
    }

    /**
     * Handlers get the exception object itself, while the JSON form keeps only its message.
     */
    void setException(Exception value) {
        _exception = value;
    }

    /**
     * Returns the arguments as JSON (the offer/answer and the exception message).
     */
    public String toJson() {
        return Serializer.serializeAcceptFailureArgs(this);
    }
}
