package fm.icelink;

import fm.Dynamic;

/**
 * Base of the link event arguments: the link that raised the event and the conference it belongs
 * to, if any. The dynamic properties are those of the link or conference that raised the event.
 */
public abstract class BaseLinkArgs extends Dynamic {
    private Link _link;
    private Conference _conference;

    /**
     * Gets the link that raised the event.
     */
    public Link getLink() {
        return _link;
    }

    /**
     * Setters are package-private, so only fm.icelink decides which link and conference an event
     * reports.
     */
    void setLink(Link value) {
        _link = value;
    }

    /**
     * Gets the conference the link belongs to, or null for a link used on its own.
     */
    public Conference getConference() {
        return _conference;
    }

    void setConference(Conference value) {
        _conference = value;
    }
}
