package fm.icelink;

import fm.Dynamic;

/**
 * Arguments for the success callback of an accept: the link and the accepted offer/answer.
 */
public class AcceptSuccessArgs extends Dynamic {
    private Link _link;
    private OfferAnswer _offerAnswer;

    /**
     * Gets the link.
     */
    public Link getLink() {
        return _link;
    }

    /**
     * Setters are package-private, so code outside fm.icelink can read these arguments but not
     * change them.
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
     * Returns the arguments as JSON (the offer/answer; the link is not part of it).
     */
    public String toJson() {
        return Serializer.serializeAcceptSuccessArgs(this);
    }
}
