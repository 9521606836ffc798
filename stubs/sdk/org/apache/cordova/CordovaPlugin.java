// Stand-in for Cordova Android (org.apache.cordova): base of a native plugin that JavaScript calls
// through exec(service, action, args); it answers through the CallbackContext.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    public CordovaInterface cordova;

    /**
     * Only cordova is stored here, unlike Cordova, which also sets webView and preferences and
     * then calls initialize.
     */
    final void privateInitialize(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    /** @return false when the action is unknown to this plugin */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /** A page event (onPageStarted, onPageFinished, onReceivedError …); a non-null answer stops it here. */
    public Object onMessage(String id, Object data) {
        return null;
    }

    /** @return true when the plugin took over this navigation */
    public boolean onOverrideUrlLoading(String url) {
        return false;
    }

    /** @return null to leave the decision to the other plugins */
    public Boolean shouldAllowNavigation(String url) {
        return null;
    }

    /** @return null to leave the decision to the other plugins */
    public Boolean shouldAllowRequest(String url) {
        return null;
    }

    /** @return null to leave the decision to the other plugins */
    public Boolean shouldOpenExternalUrl(String url) {
        return null;
    }
}
