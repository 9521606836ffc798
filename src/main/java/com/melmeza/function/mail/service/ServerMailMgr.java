/*
 * Returns the shared MelmezaMailMgr instance as the IMail for mail reached through the app's
 * server.
 */
package com.melmeza.function.mail.service;

/**
 * The server-side mail backend: the app's server (CC_OPEN_EMAIL) is the one that reaches the mail
 * server, so it is MelmezaMailMgr.
 */
public class ServerMailMgr {

    public static IMail getInstance() {
        return MelmezaMailMgr.getInstance();
    }
}
