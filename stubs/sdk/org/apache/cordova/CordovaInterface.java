// Stand-in for Cordova Android (org.apache.cordova): what a plugin reaches of its host activity.
package org.apache.cordova;

import android.app.Activity;

/**
 * This has far fewer members than Cordova's, which also offers activity results, a thread pool and
 * permission requests.
 */
public interface CordovaInterface {

    Activity getActivity();

    /** Gets the messages the plugins did not answer (page events, errors). */
    Object onMessage(String id, Object data);
}
