package com.melmeza.cochat.hikplayer;

/**
 * Settings of the video platform's OpenAPI (Artemis) that the surveillance player talks to. Empty host:
 * the platform is not configured and the web page's playVideo says so.
 */
public class ArtemisConfig {

    /** The platform's address, e.g. https://host:port (no trailing slash). */
    public static String host = "";
}
