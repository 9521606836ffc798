// Stand-in for Android Upload Service 3.x MultipartUploadRequest: uploads files as multipart/form-data over OkHttp on a background thread, with the chained setters the app calls.
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.gotev.uploadservice.okhttp.OkHttpStack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * One POST of the added files as multipart/form-data parts (part name = the given parameter name,
 * filename = the file's name). Progress and the outcome reach the delegate on the main thread. A
 * network error is retried up to maxRetries times; a non-2xx answer is reported through onError.
 */
public class MultipartUploadRequest {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "UploadService");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context context;
    private final String url;
    private final String uploadId = UUID.randomUUID().toString();
    private final List<String[]> files = new ArrayList<>();
    private final List<String[]> headers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean utf8Charset;
    private int maxRetries;
    private String userAgent;
    private UploadStatusDelegate delegate;

    public MultipartUploadRequest(Context context, String serverUrl) {
        if (HttpUrl.parse(serverUrl) == null) {
            throw new IllegalArgumentException("Invalid URL: " + serverUrl);
        }
        this.context = context;
        this.url = serverUrl;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException("Could not find file at path: " + path);
        }
        files.add(new String[]{path, parameterName});
        return this;
    }

    /**
     * Part headers (field and file names) may then hold any character, sent as UTF-8.
     */
    public MultipartUploadRequest setUtf8Charset() {
        utf8Charset = true;
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        // The config is dropped and no notification is ever shown, unlike the library, which shows
        // the upload's progress in a notification when given one.
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setCustomUserAgent(String customUserAgent) {
        this.userAgent = customUserAgent;
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    /**
     * A Content-Type given here is replaced by the multipart type with this request's own boundary.
     */
    public MultipartUploadRequest addHeader(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }

    public String startUpload() {
        if (files.isEmpty()) {
            throw new IllegalArgumentException("Set at least one file to upload");
        }
        // The upload runs on a plain daemon thread in this process, unlike the library, which runs
        // it in its UploadService.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
        return uploadId;
    }

    private void upload() {
        OkHttpStack stack = UploadService.HTTP_STACK != null ? UploadService.HTTP_STACK : new OkHttpStack();
        IOException lastError = null;
        // Retries follow one another at once, unlike the library, which waits a growing backoff
        // time between attempts.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                final Request request = buildRequest();
                final long total = request.body().contentLength();
                Response response = stack.getClient().newCall(request).execute();
                try {
                    byte[] body = response.body().bytes();
                    final UploadInfo info = new UploadInfo(uploadId, total, total);
                    if (response.isSuccessful()) {
                        final ServerResponse serverResponse = new ServerResponse(body);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onCompleted(context, info, serverResponse);
                            }
                        });
                    } else {
                        final Exception error = new IOException("HTTP " + response.code() + ": " + new String(body, "UTF-8"));
                        post(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onError(context, info, error);
                            }
                        });
                    }
                } finally {
                    response.close();
                }
                return;
            } catch (IOException e) {
                lastError = e;
            }
        }
        final Exception error = lastError;
        final UploadInfo info = new UploadInfo(uploadId, 0, 0);
        post(new Runnable() {
            @Override
            public void run() {
                delegate.onError(context, info, error);
            }
        });
    }

    private Request buildRequest() throws IOException {
        MultipartBody.Builder multipart = new MultipartBody.Builder("-------AndroidUploadService" + System.nanoTime())
                .setType(MultipartBody.FORM);
        for (String[] entry : files) {
            File file = new File(entry[0]);
            String fileName = file.getName();
            String type = URLConnection.guessContentTypeFromName(fileName);
            MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
            String disposition = "form-data; name=\"" + escape(entry[1]) + "\"; filename=\"" + escape(fileName) + "\"";
            Headers.Builder partHeaders = new Headers.Builder();
            if (utf8Charset) {
                partHeaders.addUnsafeNonAscii("Content-Disposition", disposition);
            } else {
                partHeaders.add("Content-Disposition", disposition);
            }
            multipart.addPart(partHeaders.build(), RequestBody.create(mediaType, file));
        }
        Request.Builder builder = new Request.Builder().url(url).post(new ProgressBody(multipart.build()));
        for (String[] header : headers) {
            builder.addHeader(header[0], header[1]);
        }
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }
        return builder.build();
    }

    private static String escape(String s) {
        return s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    private void post(Runnable runnable) {
        if (delegate != null) {
            mainHandler.post(runnable);
        }
    }

    /**
     * Counts the bytes written and reports each new whole percent.
     */
    private class ProgressBody extends RequestBody {

        private final RequestBody body;

        ProgressBody(RequestBody body) {
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;
                private int lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final UploadInfo info = new UploadInfo(uploadId, written, total);
                    if (info.getProgressPercent() != lastPercent) {
                        lastPercent = info.getProgressPercent();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onProgress(context, info);
                            }
                        });
                    }
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }
}
