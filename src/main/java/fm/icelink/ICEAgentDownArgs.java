/*
 * Carries why the agent went down as free text, plus two flags for whether a dead stream or a
 * relay failure was detected; the flags start false and only package code sets them.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Raised when the agent goes down, with the reason and what was detected.
 */
class ICEAgentDownArgs extends Dynamic {

    private String _reason;
    public String getReason() { return _reason; }
    void setReason(String value) { _reason = value; }

    private boolean _deadStreamDetected;
    public boolean getDeadStreamDetected() { return _deadStreamDetected; }
    void setDeadStreamDetected(boolean value) { _deadStreamDetected = value; }

    private boolean _relayFailureDetected;
    public boolean getRelayFailureDetected() { return _relayFailureDetected; }
    void setRelayFailureDetected(boolean value) { _relayFailureDetected = value; }

    public ICEAgentDownArgs() {
    }
}
