// Stand-in for Android Upload Service 3.x (net.gotev:uploadservice): the two static settings the app writes.
package net.gotev.uploadservice;

import net.gotev.uploadservice.okhttp.OkHttpStack;

/**
 * Process-wide settings of the uploads started by MultipartUploadRequest.
 */
public class UploadService {

    /**
     * Namespace of the app's uploads (the real library names its broadcast actions with it).
     */
    public static String NAMESPACE = "net.gotev";

    /**
     * The HTTP client the uploads go through; a default one is made when this is null.
     */
    public static OkHttpStack HTTP_STACK;
}
