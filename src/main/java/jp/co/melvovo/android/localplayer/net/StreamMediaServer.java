/*
 * Runs a loopback-only HTTP listener on a background thread and hands each accepted socket to a
 * StreamCacheClient on a shared cached thread pool. It also gives players a URI for each track: a
 * file URI when a cached copy exists, otherwise a URL on this listener. The constructor installs
 * the HTTPS socket factory and binds the socket, so getPort and getTrackUri work before start.
 * start spawns the accept loop, and stop sets a flag the loop polls, shuts the pool down and waits
 * for the thread. Static helpers clear the temp cache, delete .dat files and sum cached file sizes
 * through the content provider.
 */
package jp.co.melvovo.android.localplayer.net;

import android.content.Context;
import android.database.Cursor;
import android.net.SSLCertificateSocketFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * HTTPサーバーを立ち上げてストリームを中継する
 */
public class StreamMediaServer implements Runnable {
    /**
     * Timeouts in milliseconds, read by URLConnectionClient for each connection it opens; they are
     * static and mutable, so a change affects all later requests.
     */
    public static int connectTimeout = 60 * 1000;
    public static int readTimeout = 60 * 1000;
    private static String TAG = StreamMediaServer.class.getSimpleName();
    private Context context;
    private ServerSocket serverSocket = null;
    private MediaDownloader mediaDownloader;
    private Thread serverThread;
    private ExecutorService executor = null;
    private Object lock = new Object();
    /**
     * Polled by the accept loop on every pass; start clears it and stop sets it.
     */
    private Boolean stopped = false;

    public Context getContext() {
        return context;
    }

    public MediaDownloader getMediaDownloader() {
        return this.mediaDownloader;
    }

    /**
     * 通信に使うUriを取得する
     */
    public Uri getTrackUri(Context context, Track track) {
        Uri uri = null;
        File file = Environments.getFileForSource(context, track.getPath());
        if (file != null && file.exists()) {
            // キャッシュにあったらローカルのUri
            LogUtil.debug(TAG, "use CacheFile:" + file.getAbsolutePath());
            uri = Uri.fromFile(file);
        } else {
            // キャッシュになかったらローカルホストのUriを返す
            uri = Uri.parse("http://127.0.0.1:" + getPort() + "/" + track.getId());    
        }

        return uri;
    }

    /**
     * 
     * コンストラクタ
     * 
     * @throws IOException
     */
    public StreamMediaServer(Context context) throws IOException {
        this.context = context;

        // HTTPS通信に標準の証明書検証を使う
        trustAllCertificates();
        // HTTPサーバーを構築
        createServerSocket();
    }

    /**
     * 
     * ポート番号を取得する
     */
    public int getPort() {
        // Valid once the constructor has bound the socket; the system picks the port at bind time,
        // so it can differ between instances.
        return serverSocket.getLocalPort();
    }

    public void start() {
        // A second call does nothing while the thread exists; run sets serverThread back to null
        // when it exits, which lets start be called again.
        if (serverThread == null) {
            stopped = false;
            serverThread = new Thread(this);
            serverThread.start();
        }
    }

    public boolean isRunning() {
        return serverThread != null;
    }

    public void stop() {
        stopped = true;
        if(executor != null) {
            executor.shutdown();
            executor = null;    
        }

        if (isRunning()) {
            try {
                // accept returns at least once a second, so the loop sees the flag soon after it
                // is set; the join gives up after 5 seconds without error if the thread is still
                // running.
                serverThread.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // HTTPの待ち受け開始
        Socket socket;
        // The temp cache is emptied each time the loop starts, before any client is accepted.
        clearCacheDir(context);
        LogUtil.debug(TAG, "###### Start Server");
        while (!stopped) {
            try {
                socket = serverSocket.accept();
                if (socket != null) {
                    // クライアントからの接続を受け付け
                    // クライアントのスレッドを起動して処理をゆだねる
                    LogUtil.info(TAG, "クライアントからの接続要求が発生しました");
                    // The pool is created on the first connection and again after stop has set it
                    // to null; the lock serialises that creation.
                    synchronized (lock) {
                        if (executor == null) {
                            executor = Executors.newCachedThreadPool();
                        }
                    }
                    executor.execute(new StreamCacheClient(context, executor, socket));
                }
            } catch (SocketTimeoutException e) {
                LogUtil.errorWithException(TAG, "run SocketTimeoutException", e);
            } catch (IOException e) {
                LogUtil.errorWithException(TAG, "Error connecting to client", e);
            }
        }
        LogUtil.debug(TAG, "###### Stopped Server");
        serverThread = null;
    }

    /**
     * 
     * HTTPサーバーを構築
     * 
     * @throws IOException
     */
    private void createServerSocket() throws IOException {
        serverSocket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[] {
                (byte) 127, (byte) 0, (byte) 0, (byte) 1
        }));
        // accept() wakes up every second so that the loop sees the stopped flag
        serverSocket.setSoTimeout(1000);

        // Created after the socket is bound, so the downloader can already ask this server for its
        // port.
        this.mediaDownloader = new MediaDownloader(this);
    }

    /**
     * HTTPS通信に標準の証明書検証を使う
     */
    private void trustAllCertificates() {
        // Replaces the default factory for every HttpsURLConnection in the process; the null cache
        // argument means no SSL session cache is kept.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLCertificateSocketFactory.getDefault(-1,
                null));
    }

    /**
     * キャッシュをクリアする
     */
    public static void clearCacheDir(Context context) {
        FileUtil.clearDirectory(Environments.getTempCacheDir(context));
    }

    /**
     * 進行中のdatファイルを削除する
     */
    public static void deleteDatFiles(Context context) {
        // Only the top level of the media cache directory is scanned, and extensions are compared
        // case-insensitively, so both a.DAT and b.dat are deleted; listFiles gives null when the
        // directory is missing, and then nothing happens.
        File dir = Environments.getMediaCacheDir(context);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = FileUtil.getExtension(file.getName());
                if (name != null && "dat".equals(name.toLowerCase())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * キャッシュの使用量を取得する
     */
    public static long getTotalFileSize(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    PlayOrderContentProvider.cacheIndexUri,
                    new String[] {
                        "SUM(f_filesize) AS count"
                    },
                    "f_filepath IS NOT NULL AND f_uri NOT LIKE 'file://%'", // スキャン中ファイルのフィルタ,PCダウンロード分を除外
                    null,
                    null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            } else {
                return 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
