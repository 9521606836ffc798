/*
 * Wraps two server calls on the camera service. Fetching one camera's record returns
 * asynchronously through the caller's handler. A control command blocks the calling thread until
 * the reply arrives.
 */
package com.melmeza.cochat.hikplayer;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The server's camera records (CC_HIK_CAMERA): the stream address of a camera, and its pan/tilt/zoom control.
 */
public class HikVideoManager {
    public static final String SERV = "CC_HIK_CAMERA";

    /** The camera's record, whose "url" is the RTSP address of the stream (streamType 0 main, 1 sub stream). */
    public static void getVideoRTSPStream(String cameraIndexCode, String streamType, ShortConnHandler handler) {
        Bean param = new Bean().set("ID", cameraIndexCode).set("streamType", streamType);
        ShortConnection.doAct(SERV, ShortConnection.ACT_BYID, param, handler);
    }

    /**
     * Sends a pan/tilt/zoom command (action 0 start, 1 stop) and waits for the answer; returns the answer's text.
     * Called on a worker thread.
     */
    public static String actionControl(String cameraIndexCode, String streamType, String command, int action) {
        Bean param = new Bean().set("ID", cameraIndexCode).set("streamType", streamType).set("command", command)
                .set("action", action);
        // A one-element array lets the anonymous handler hand its answer back; it stays "" if no
        // reply comes.
        final String[] answer = {""};
        final CountDownLatch done = new CountDownLatch(1);
        // Success and error both release the wait, and both replies become text, so the caller
        // sees the server's message either way.
        ShortConnection.doAct(SERV, "controlling", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                answer[0] = outBean.toString();
                done.countDown();
            }

            @Override
            public void onError(OutBean outBean) {
                answer[0] = outBean.toString();
                done.countDown();
            }
        });
        try {
            // Waits at most 30 seconds; on timeout or interruption the method returns whatever
            // answer holds, which is "" if nothing arrived.
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
        }
        return answer[0];
    }
}
