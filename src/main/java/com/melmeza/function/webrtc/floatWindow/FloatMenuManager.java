/*
 * Keeps one lazily created manager; getInstance and newDestory lock the same class monitor.
 */
package com.melmeza.function.webrtc.floatWindow;

/**
 * Owner of the floating call-window menu of a session. Logging out destroys it, so the next login
 * starts with a new one.
 */
public class FloatMenuManager {

    private static FloatMenuManager instance;

    private FloatMenuManager() {
    }

    public static synchronized FloatMenuManager getInstance() {
        if (instance == null) {
            instance = new FloatMenuManager();
        }
        return instance;
    }

    /** Destroys this session's float menu manager. */
    public void newDestory() {
        synchronized (FloatMenuManager.class) {
            // Only the current instance clears the field, so a stale manager cannot drop one
            // created after it.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
