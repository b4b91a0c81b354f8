/*
 * Serves one request from a local media player over a single socket. It reads an HTTP request line
 * whose path is a URL-encoded play-order number, looks up the matching Track, and copies the
 * request headers into an Apache HttpRequest aimed at the track's path without its scheme. If a
 * cache file for that path already exists, LocalFileWriter answers. Otherwise the track's URI
 * scheme picks a StreamCacheStrategy from a lazily built registry, and that strategy gets this
 * object so it can read the context and poll isStopped. The socket is closed when run ends, and
 * from then on isStopped reports true.
 */
package jp.co.melvovo.android.localplayer.net;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheStreamClient;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxnetStreamClient;
import jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxStreamClient;
import jp.co.melvovo.android.localplayer.fragment.clouds.googledrive.GoogleDriveStreamClient;
import jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveStreamClient;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpRequest;

/**
 * local streaming server
 *
 */
public class StreamCacheClient implements Runnable {

    /**
     * Googleドライブ用のストリームキャッシュ
     */
    public static String googleDriveKey = "googledrive";

    /**
     * Dropbox用のストリームキャッシュ
     */
    public static String dropboxKey = "dropbox";

    /**
     * Box.net用のストリームキャッシュ
     */
    public static String boxKey = "box";

    /**
     * Ampache用のストリームキャッシュ
     */
    public static String ampacheKey = "ampache";

    /**
     * SkyDrive用のストリームキャッシュ
     */
    public static String skydriveKey = "skydrive";

    /**
     * ログ用タグ
     */
    private final String tag = StreamCacheClient.class.getSimpleName();

    /**
     * アプリケーションコンテキスト
     */
    private Context context;

    /**
     * 停止判定に使うエグゼキュータ
     */
    private ExecutorService executor;

    /**
     * クライアントとの接続。処理終了時に切断される。
     */
    private Socket socket;

    private File cacheDir;

    /**
     * キャッシュジェネレータ
     */
    private static HashMap<String, StreamCacheStrategyCreator> strategyCreators;

    private static HashMap<String, StreamCacheStrategyCreator> getStrategyCreators() {
        if (strategyCreators == null) {
            strategyCreators = new HashMap<String, StreamCacheStrategyCreator>();
            // Each creator wraps one client constructor around the File it is given, which is
            // whatever Environments.getCacheFile returned in run, a value run itself treats as
            // possibly null.
            strategyCreators.put(googleDriveKey,
                    new StreamCacheStrategyCreator() {
                        @Override
                        public StreamCacheStrategy createStrategy(File cacheFile) {
                            return new GoogleDriveStreamClient(cacheFile);
                        }
                    });
            strategyCreators.put(dropboxKey, new StreamCacheStrategyCreator() {
                @Override
                public StreamCacheStrategy createStrategy(File cacheFile) {
                    return new DropboxStreamClient(cacheFile);
                }
            });
            strategyCreators.put(boxKey,
                    new StreamCacheStrategyCreator() {
                        @Override
                        public StreamCacheStrategy createStrategy(File cacheFile) {
                            return new BoxnetStreamClient(cacheFile);
                        }
                    });
            strategyCreators.put(ampacheKey, new StreamCacheStrategyCreator() {
                @Override
                public StreamCacheStrategy createStrategy(File cacheFile) {
                    return new AmpacheStreamClient(cacheFile);
                }
            });
            strategyCreators.put(skydriveKey,
                    new StreamCacheStrategyCreator() {
                        @Override
                        public StreamCacheStrategy createStrategy(File cacheFile) {
                            return new SkyDriveStreamClient(cacheFile);
                        }
                    });
        }
        return strategyCreators;
    }

    /**
     * 指定したスキーマがサポートされている場合にtrueを返す
     */
    public static boolean isSupportedScheme(String url) {
        boolean ret = false;
        if (url != null && url.length() > 0) {
            ret = getStrategyCreators().containsKey(url);
        }
        return ret;
    }

    /**
     * 指定したURLのスキーマを外す
     */
    public static String stripScheme(String url) {
        int index = url.indexOf("//");
        return url.substring(index + 2);
    }

    /**
     * コンストラクタ
     */
    public StreamCacheClient(Context context, ExecutorService executor,
                             Socket socket) {
        super();
        // Stores the application context rather than the caller's, because run later casts it to
        // MyApplication.
        this.context = context.getApplicationContext();
        this.executor = executor;
        this.socket = socket;
        this.cacheDir = Environments.getCacheDir(this.context);
    }

    @Override
    public void run() {

        InputStream socketInput = null;
        OutputStream socketOutput = null;

        try {
            socketInput = socket.getInputStream();
            socketOutput = socket.getOutputStream();

            BufferedReader sockIn = new BufferedReader(new InputStreamReader(
                    socketInput));

            BufferedOutputStream sockOut = new BufferedOutputStream(
                    socketOutput);

            // Only the first line is the request line. Null means the peer closed before sending
            // anything, and the finally block still closes the socket.
            String text = sockIn.readLine();
            if (text == null) {
                LogUtil.warn(tag, "リクエストが妥当でないため処理を終了します");
                return;
            }

            // For "GET /42 HTTP/1.1" the tokens give method "GET" and, after the leading slash is
            // dropped and the rest URL-decoded, "42". An empty line makes nextToken throw
            // NoSuchElementException, which the generic catch below logs.
            StringTokenizer st = new StringTokenizer(text);

            String method = st.nextToken();
            String uri = URLDecoder.decode(st.nextToken().substring(1), "UTF-8");

            long playOrder = 0;
            try {
                // The path must be a plain number naming a play-order row. Anything else, such as
                // "42?x=1", fails parsing and ends the request with nothing written.
                playOrder = Long.parseLong(uri);
            } catch (Exception e) {
                LogUtil.debug(tag, "取得するURLが不正なので処理を終了します");
                return;
            }

            Track track = PlayOrderHelper.findTrackById(context, playOrder);
            if (track == null) {
                LogUtil.debug(tag, "再生するPlayOrderが見つかりません");
                return;
            }

            String scheme = Uri.parse(track.getPath()).getScheme();
            String url = stripScheme(track.getPath());

            Log.d(tag, "scheme=" + scheme);
            Log.d(tag, "url=" + url);

            HttpRequest httpRequest = new BasicHttpRequest(method, url);
            // リクエストヘッダを空行まで読み込む(Hostは除く)
            do {
                text = sockIn.readLine();
                // A null line at end of stream gives index 0, the same as a line starting with
                // ':', so neither adds a header. The loop condition then stops on null or on the
                // blank line that ends the header block.
                int i = (text != null) ? text.indexOf(":") : 0;
                if (i > 0) {
                    String header = text.substring(0, i).trim();
                    String val = text.substring(i + 1).trim();
                    if (!header.toLowerCase().equals("host")) {
                        httpRequest.addHeader(header, val);
                        LogUtil.debug(tag, "read request " + header + " : " + val);
                    }
                }
            } while (text != null && text.trim().length() > 0);

            // An existing cache file is used ahead of any network fetch. When it is missing,
            // cacheFile, possibly null, is handed to the strategy as the place for a new cache.
            File cacheFile = Environments.getCacheFile(context, track.getPath());
            if (cacheFile != null && cacheFile.exists()) {
                LogUtil.debug(tag, "use CacheFile:" + cacheFile.getAbsolutePath());
                new LocalFileWriter(cacheFile).process(this, httpRequest, sockOut, track);
            } else {
                StreamCacheStrategyCreator clientx = getStrategyCreators().get(scheme);
                // An unknown scheme writes no response at all, and the client only sees the
                // connection close.
                if (clientx != null) {
                    LogUtil.debug(tag, "request stream cache:" + clientx.toString());
                    clientx.createStrategy(cacheFile).process(this, httpRequest, sockOut, track);
                }
            }

        } catch (UnsupportedEncodingException e2) {
            LogUtil.error(tag, "Socket error", e2);
        } catch (IOException e1) {
            LogUtil.error(tag, "IO Error", e1);
        } catch (Exception e3) {
            LogUtil.error(tag, "Runtime Error", e3);
        } finally {
            // Streams are closed before the socket, each in its own try, so one failing close does
            // not skip the rest.
            if (socketOutput != null) {
                try {
                    socketOutput.close();
                } catch (IOException e5) {
                    LogUtil.error(tag, "socketOutput close error", e5);
                }
            }
            if (socketInput != null) {
                try {
                    socketInput.close();
                } catch (IOException e5) {
                    LogUtil.error(tag, "socketInput close error", e5);
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    LogUtil.error(tag, "mSocket close error", e);
                }
                // Clearing the field makes isStopped return true from now on.
                socket = null;
            }

            ((MyApplication) context).closeConnections();
            LogUtil.debug(tag, "###### finish Streaming");
        }
    }

    /**
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return エグゼキュータが停止しているか、接続が閉じられている場合true
     */
    public boolean isStopped() {
        // Strategies poll this between reads. Shutting down the executor given to the constructor
        // stops this stream as well, even while its socket is still open.
        return (executor.isShutdown() || socket == null);
    }

}
