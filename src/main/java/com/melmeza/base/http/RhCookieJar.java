/*
 * Keeps one shared, in-memory cookie list for requests to the configured HTTP server and gives it
 * to OkHttp. Cookies from responses whose URL starts with ServiceContext.getHttpServer() replace
 * stored cookies of the same name. Requests to such URLs receive a copy of the whole list. Other
 * URLs neither store nor receive cookies.
 */
package com.melmeza.base.http;

import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * 保存cookie
 */
public class RhCookieJar implements CookieJar {

    private static RhCookieJar instance = new RhCookieJar();

    public static RhCookieJar getInstance() {
        return instance;
    }

    /**
     * Replacement compares names only; domain, path and expiry are not compared.
     */
    ArrayList<Cookie> rhCookieLst = new ArrayList<>();
    Object lock = new Object();

    /**
     * Returns the stored list itself, so changes the caller makes affect what later requests send.
     */
    public ArrayList<Cookie> getCookies() {
        return rhCookieLst;
    }

    public void clearCookies() {
        rhCookieLst.clear();
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        if (isServerUrl(url)) {
            synchronized (lock) {
                for (int i = 0; i < cookies.size(); i++) {
                    if (cookies.get(i) != null) {
                        // Walks backward so that removing index j does not shift entries still to
                        // be checked.
                        for (int j = rhCookieLst.size() - 1; j >= 0; j--) {
                            if (rhCookieLst.get(j).name().equals(cookies.get(i).name())) {
                                rhCookieLst.remove(j);
                            }
                        }
                    }
                }
                for (int i = 0; i < cookies.size(); i++) {
                    if (cookies.get(i) != null && !StringUtils.isEmpty(cookies.get(i).name())) {
                        rhCookieLst.add(cookies.get(i));
                    }
                }
            }

        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        synchronized (lock) {
            if (isServerUrl(url)) {
                // A new list gives OkHttp a snapshot that later saves cannot change.
                return new ArrayList<Cookie>(rhCookieLst);
            }
        }

        return Collections.emptyList();
    }

    /**
     * A plain string prefix test on the full URL, so scheme, host and any path prefix must match
     * character for character.
     */
    private static boolean isServerUrl(HttpUrl url) {
        return url.toString().startsWith(ServiceContext.getHttpServer());
    }

}
