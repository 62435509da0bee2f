package fm.icelink;

import fm.Dynamic;

/**
 * Arguments for the success callback of a create: the link and the offer/answer it created.
 */
public class CreateSuccessArgs extends Dynamic {
    private Link _link;
    private OfferAnswer _offerAnswer;

    /**
     * Gets the link.
     */
    public Link getLink() {
        return _link;
    }

    /**
     * Package-private: code in this package fills in the link and the offer/answer before the
     * success callback reads them.
     */
    void setLink(Link value) {
        _link = value;
    }

    /**
     * Gets the created offer/answer.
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
        return Serializer.serializeCreateSuccessArgs(this);
    }
}
