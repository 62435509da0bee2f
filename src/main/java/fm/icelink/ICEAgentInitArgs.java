package fm.icelink;

import fm.Dynamic;

/**
 * Raised before the agent creates an offer; the role tells whether it controls.
 */
class ICEAgentInitArgs extends Dynamic {

    private ICEAgentRole _role;
    public ICEAgentRole getRole() { return _role; }
    /**
     * Controlling or Controlled, as fixed before the offer is created.
     */
    void setRole(ICEAgentRole value) { _role = value; }

    public ICEAgentInitArgs() {
    }
}
