// Stand-in for Cordova Android's PluginResult (org.apache.cordova): a status and
// whether the call's callback stays open for a later answer.
package org.apache.cordova;

public class PluginResult {

    /**
     * Cordova also has statuses such as NO_RESULT and INVALID_ACTION.
     */
    public enum Status { OK, ERROR }

    final Status status;
    boolean keepCallback;

    public PluginResult(Status status) {
        this.status = status;
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }
}
