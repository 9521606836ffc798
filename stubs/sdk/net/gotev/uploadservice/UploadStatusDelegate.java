// Stand-in for Android Upload Service 3.x UploadStatusDelegate, in the 3-argument onError form the app implements.
package net.gotev.uploadservice;

import android.content.Context;

/**
 * Receives an upload's progress and outcome on the main thread.
 */
public interface UploadStatusDelegate {

    void onProgress(Context context, UploadInfo uploadInfo);

    /**
     * The upload failed after its retries: a network error, or a non-2xx answer of the server
     * (then the exception message holds the status code and the answer's text).
     */
    void onError(Context context, UploadInfo uploadInfo, Exception exception);

    void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    void onCancelled(Context context, UploadInfo uploadInfo);
}
