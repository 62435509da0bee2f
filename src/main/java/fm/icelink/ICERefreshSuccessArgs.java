/*
 * Carries no fields of its own; values ride on the Dynamic base.
 */
package fm.icelink;

import fm.Dynamic;

class ICERefreshSuccessArgs extends Dynamic {

    public ICERefreshSuccessArgs() {
    }

}
