// Stand-in for Cordova Android (org.apache.cordova): answers one exec() call; the answer goes back
// into the page as cordova.callbackFromNative(callbackId, isSuccess, status, [message], keepCallback).
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {

    private static final int STATUS_OK = 1;
    private static final int STATUS_ERROR = 9;

    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void success() {
        send(STATUS_OK, null);
    }

    public void success(String message) {
        send(STATUS_OK, message == null ? "null" : JSONObject.quote(message));
    }

    public void success(JSONObject message) {
        send(STATUS_OK, String.valueOf(message));
    }

    public void success(JSONArray message) {
        send(STATUS_OK, String.valueOf(message));
    }

    public void success(int message) {
        send(STATUS_OK, String.valueOf(message));
    }

    public void error(String message) {
        send(STATUS_ERROR, message == null ? "null" : JSONObject.quote(message));
    }

    public void sendPluginResult(PluginResult result) {
        // Only the status and keepCallback are sent, and the result's message is dropped, unlike
        // Cordova, which passes the message too.
        send(result.status == PluginResult.Status.OK ? STATUS_OK : STATUS_ERROR, null, result.keepCallback);
    }

    private void send(int status, String encodedMessage) {
        send(status, encodedMessage, false);
    }

    /** One answer per call unless an answer keeps the callback: an answer after the last is dropped. */
    private synchronized void send(int status, String encodedMessage, boolean keepCallback) {
        if (finished) {
            return;
        }
        finished = !keepCallback;
        webView.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + (status == STATUS_OK) + "," + status + ",[" + (encodedMessage == null ? "" : encodedMessage)
                + "]," + keepCallback + ");");
    }
}
