package fm.icelink;

import fm.Dynamic;

/**
 * Arguments for the complete callback of a create, invoked after success or failure.
 */
public class CreateCompleteArgs extends Dynamic {
    private Link _link;

    /**
     * Gets the link.
     */
    public Link getLink() {
        return _link;
    }

    /**
     * Package-private: filled in before the complete callback runs, whether the create succeeded
     * or failed.
     */
    void setLink(Link value) {
        _link = value;
    }

    /**
     * Returns the arguments as JSON (an empty object).
     */
    public String toJson() {
        return Serializer.serializeCreateCompleteArgs(this);
    }
}
