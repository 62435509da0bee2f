package fm.icelink;

import fm.Dynamic;

/**
 * Raised when ICE processing has concluded and the link is up.
 */
class ICEAgentUpArgs extends Dynamic {

    private ICEAgentRole _role;
    public ICEAgentRole getRole() { return _role; }
    /**
     * The role held when the link came up; it decided which side nominated.
     */
    void setRole(ICEAgentRole value) { _role = value; }

    private ICEMediaStream[] _mediaStreams;
    public ICEMediaStream[] getMediaStreams() { return _mediaStreams; }
    void setMediaStreams(ICEMediaStream[] value) { _mediaStreams = value; }

    public ICEAgentUpArgs() {
    }
}
