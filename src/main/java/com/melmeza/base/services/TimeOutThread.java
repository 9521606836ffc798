/*
 * Blocks the thread that runs it until either the timeout elapses or cancel is called, and invokes
 * the callback only in the timeout case. run and cancel meet on this object's monitor: syncRun
 * waits on it, while syncCancel clears activities and calls notify.
 */
package com.melmeza.base.services;

public class TimeOutThread implements Runnable {

    private long startTime = 0;
    private long timeout = 0;
    private TimeOutCallback timeOutCallback = null;
    private boolean activities = true;

    public TimeOutThread(long timeout, TimeOutCallback timeOutCallback) {
        this.timeout = timeout;
        this.timeOutCallback = timeOutCallback;
    }

    public void run() {
        System.out.println(" time out start! ");
        startTime = System.currentTimeMillis();
        syncRun();
        System.out.println(" time out end! ");
    }

    public void cancel() {
        syncCancel();
    }

    private synchronized void syncRun() {
        // This is the time left since run started. For example, a timeout of 5000, a start at
        // t=1000 and a current time of 1200 give a 4800 ms wait. If cancel lands first, the wait
        // is skipped entirely.
        long waitTime = startTime + timeout - System.currentTimeMillis();
        if (waitTime > 0 && this.activities) {
            try {
                wait(waitTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //超时时才会执行
            if(true == activities && null != timeOutCallback) {
                timeOutCallback.onTimeout();
            }
        }
    }

    private synchronized void syncCancel() {
        this.activities = false;
        notify();
    }

    public static void main(String[] args) {
        for (int i = 0; i < 5; i++) {
            TimeOutThread test = new TimeOutThread(5000, null);
            new Thread(test).start();
            test.cancel();
        }
    }

    public interface TimeOutCallback {
        void onTimeout();
    }
}
