/*
 * Holds the voice and video call state as a lazily created singleton. Building the instance sets a
 * system property that turns off IPv6 in ice4j. init is guarded by a flag, and only one
 * state-change listener is held at a time.
 */
package com.melmeza.function.em;

import com.melmeza.function.exceptions.EMNetworkUnconnectedException;
import com.melmeza.function.exceptions.EMNoActiveCallException;
import com.melmeza.function.exceptions.EMServiceNotReadyException;

import java.util.Timer;

public class EMVoiceCallManager {
    private static final String TAG = EMVoiceCallManager.class.getSimpleName();

    private static EMVoiceCallManager instance = null;

    /**
     * 50 * 1000 milliseconds, that is 50 seconds.
     */
    private static final long CALLING_TIMEROUT = 50 * 1000;

    private EMCallStateChangeListener stateChangeListener = null;

    private boolean inited = false;

    private Thread makingCallThread = null;
    private Timer callingTimer = new Timer();
    private boolean callWasEnded = false;

    /**
     * The property is set JVM-wide and only once, because getInstance runs the constructor only
     * while no instance exists.
     */
    private EMVoiceCallManager() {
        // disable IPV6
        System.setProperty("org.ice4j.ipv6.DISABLED", "true");
    }

    /**
     * Repeated calls return at once after the first, because the flag is never reset.
     */
    synchronized void init() {
        if (inited)
            return;
        inited = true;
    }

    static synchronized EMVoiceCallManager getInstance() {
        if (instance == null) {
            instance = new EMVoiceCallManager();
        }
        return instance;
    }

    boolean isActiveCallOngoing() {
        return false;
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    void addStateChangeListener(EMCallStateChangeListener listener) {
        stateChangeListener = listener;
    }

    private void startListeningCall() throws EMServiceNotReadyException {

    }

    void makeVoiceCall(final String toUser) throws EMServiceNotReadyException{

    }

    void makeVideoCall(String toUser) throws EMServiceNotReadyException {

    }

    private void startCallingTimer() {

    }

    void answerCall() throws EMNoActiveCallException, EMNetworkUnconnectedException {

    }

    void rejectCall() throws EMNoActiveCallException {

    }


}
