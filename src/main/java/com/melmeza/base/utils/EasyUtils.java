/*
 * Builds an SSLContext for the TLS protocol with the provider's default keys and trust, for the
 * HTTP transfer code to use.
 */
package com.melmeza.base.utils;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * TLS set-up of the HTTP uploads and downloads.
 */
public class EasyUtils {

    /**
     * A TLS context that checks the server's certificate against the system's trusted
     * authorities; null when none can be made (the connection then keeps its default).
     */
    public static SSLContext getSSLContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make init use the installed
            // defaults: no client certificate, and the system's store of trusted certificates.
            context.init(null, null, null);
            return context;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
