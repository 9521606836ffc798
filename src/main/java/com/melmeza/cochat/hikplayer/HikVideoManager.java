package com.melmeza.cochat.hikplayer;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls of the video platform's OpenAPI at ArtemisConfig.host: a camera's preview stream address and its
 * pan/tilt/zoom control.
 */
public class HikVideoManager {

    private static final String PREVIEW_URLS = "/artemis/api/video/v1/cameras/previewURLs";
    private static final String CONTROLLING = "/artemis/api/video/v1/ptzs/controlling";

    private static String post(String path, Bean body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(ArtemisConfig.host + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        out.write(JsonUtils.toJson(body).getBytes("UTF-8"));
        out.close();
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; in != null && (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        conn.disconnect();
        return buf.toString("UTF-8");
    }

    /** Asks for the camera's RTSP stream (streamType 0 main, 1 sub); the answer's "url" goes to onSuccess. */
    public static void getVideoRTSPStream(final String cameraCode, final String streamType, final ShortConnHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bean body = new Bean().set("cameraIndexCode", cameraCode).set("streamType", Integer.valueOf(streamType))
                            .set("protocol", "rtsp").set("transmode", 1);
                    Bean answer = JsonUtils.toBean(post(PREVIEW_URLS, body));
                    Bean data = answer == null ? null : answer.getBean("data");
                    if (data != null && data.isNotEmpty("url")) {
                        handler.onSuccess(new OutBean().setOk().set("url", data.getStr("url")));
                    } else {
                        handler.onError(new OutBean().setError(answer == null ? "" : answer.getStr("msg")));
                    }
                } catch (Exception e) {
                    handler.onError(new OutBean().setError(e.getMessage()));
                }
            }
        }).start();
    }

    /** Sends a pan/tilt/zoom command (action 0 start, 1 stop); returns the platform's answer. */
    public static String actionControl(String cameraCode, String streamType, String command, int action) {
        try {
            Bean body = new Bean().set("cameraIndexCode", cameraCode).set("action", action).set("command", command)
                    .set("speed", 50);
            return post(CONTROLLING, body);
        } catch (Exception e) {
            return e.toString();
        }
    }
}
