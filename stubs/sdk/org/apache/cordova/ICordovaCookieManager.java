// Stand-in for Cordova Android (org.apache.cordova): the cookies of the web engine.
package org.apache.cordova;

/**
 * Cordova's interface also sets, clears and flushes cookies.
 */
public interface ICordovaCookieManager {

    String getCookie(String url);
}
