// Stand-in for the Live SDK for Android (com.microsoft.live, not served by Maven): Live REST API v5.0 calls, sent to the base
// URL in the system property standin.live.url (the stand-in server's /live/v5.0).
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LiveConnectClient {
    private final LiveConnectSession session;

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    /** GET of a path such as "me/skydrive/files"; an error answer comes back as a result holding "error". */
    public LiveOperation get(String path) throws LiveOperationException {
        HttpURLConnection c = open(path);
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body);
            return new LiveOperation(new JSONObject(body.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            throw new LiveOperationException(e.getMessage(), e);
        } finally {
            c.disconnect();
        }
    }

    /** Downloads the path into file on a background thread; the listener hears of it on the main thread. */
    public LiveDownloadOperation downloadAsync(final String path, final File file,
                                               final LiveDownloadOperationListener listener) {
        final LiveDownloadOperation operation = new LiveDownloadOperation();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = open(path);
                    try {
                        if (c.getResponseCode() >= 400) {
                            throw new LiveOperationException("HTTP " + c.getResponseCode() + " for " + path);
                        }
                        final int total = c.getContentLength();
                        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                            copy(in, out);
                        }
                        // Progress is reported once, after the whole file is written, with 0 bytes
                        // left; the SDK reports it as the bytes arrive.
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadProgress(total, 0, operation);
                                listener.onDownloadCompleted(operation);
                            }
                        });
                    } finally {
                        c.disconnect();
                    }
                } catch (IOException | LiveOperationException e) {
                    final LiveOperationException failure = e instanceof LiveOperationException
                            ? (LiveOperationException) e : new LiveOperationException(e.getMessage(), e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFailed(failure, operation);
                        }
                    });
                }
            }
        }).start();
        return operation;
    }

    private HttpURLConnection open(String path) throws LiveOperationException {
        String base = System.getProperty("standin.live.url");
        if (base == null) {
            throw new LiveOperationException("standin.live.url is not set");
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/" + path).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + session.getAccessToken());
            return c;
        } catch (IOException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }
}
