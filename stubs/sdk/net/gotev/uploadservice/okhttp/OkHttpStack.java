// Stand-in for Android Upload Service's OkHttp stack (net.gotev:uploadservice-okhttp): new OkHttpStack() and the client it holds.
package net.gotev.uploadservice.okhttp;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The OkHttp client used for uploads: no cookie jar, long write/read timeouts for big files.
 */
public class OkHttpStack {

    private final OkHttpClient client;

    public OkHttpStack() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public OkHttpClient getClient() {
        return client;
    }
}
