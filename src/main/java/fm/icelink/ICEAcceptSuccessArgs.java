package fm.icelink;

import fm.Dynamic;

/**
 * Reported when accept succeeds; holds the accepted offer or answer and the agent's media
 * streams.
 */
class ICEAcceptSuccessArgs extends Dynamic {

    private OfferAnswer _offerAnswer;
    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }

    private ICEMediaStream[] _mediaStreams;
    public ICEMediaStream[] getMediaStreams() { return _mediaStreams; }
    /**
     * The getter returns the held array itself, not a copy.
     */
    void setMediaStreams(ICEMediaStream[] value) { _mediaStreams = value; }

    public ICEAcceptSuccessArgs() {
    }
}
