package fm.icelink;

import fm.Dynamic;

/**
 * Reported when create has ended, after success or failure. Carries no data of its own;
 * callers read their values through Dynamic.
 */
class ICECreateCompleteArgs extends Dynamic {

    /**
     * Nothing here needs setting; any values live in Dynamic.
     */
    public ICECreateCompleteArgs() {
    }
}
