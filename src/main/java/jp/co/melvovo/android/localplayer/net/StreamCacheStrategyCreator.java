/*
 * Defines the factory that makes one StreamCacheStrategy per request for a target cache file, plus
 * the abstract strategy base the clients build on. The base writes raw HTTP/1.1 responses to the
 * local player: a status line, full 200 headers or partial 206 headers. It also parses
 * Content-Range values and has two copy loops that pull a remote InputStream into a temporary
 * cache file. A loop promotes that file to cacheFile, and records it through CacheIndexHelper and
 * PlayOrderHelper, only when the copy ends without the client stopping. Both loops poll
 * StreamCacheClient.isStopped between reads and delete the temporary file in their finally blocks.
 */
package jp.co.melvovo.android.localplayer.net;

import android.content.ContentValues;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import lombok.SneakyThrows;

import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;

/**
 * Strategy
 */
public interface StreamCacheStrategyCreator {

    /**
     * キャッシュ戦略を生成する
     */
    StreamCacheStrategy createStrategy(File cacheFile);

    /**
     * ストリームキャッシュの基底クラス
     */
    public abstract static class StreamCacheStrategy {

        /**
         * Formats the Date header. Locale.US keeps day and month names such as "Mon" in English
         * whatever the device language.
         */
        public final static DateFormat DATE_FORMAT;

        static {
            DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
                    Locale.US);
        }

        /**
         * 本キャッシュファイル
         */
        public File cacheFile;

        /**
         * Cache Manager
         */
        CacheIndexHelper cacheIndexHelper = new CacheIndexHelper();

        /**
         * ログ用タグ
         */
        private String tag = StreamCacheStrategy.class.getSimpleName();

        /**
         * cacheFile is the final cache location. The copy loops fill it only by copying a finished
         * temporary file onto it, never by streaming into it directly.
         */
        public StreamCacheStrategy(File cacheFile) {
            super();
            this.cacheFile = cacheFile;
        }

        /**
         * レスポンスコードが2xxの場合true
         */
        public boolean isSuccessResponse(int responseCode) {
            // Integer division keeps the hundreds digit: 206 / 100 is 2, so true, and 304 / 100 is
            // 3, so false.
            return responseCode / 100 == 2;
        }

        /**
         * アプリケーショントラッカーを取得する。
         */
        private Tracker getTracker(Context context) {
            return ((MyApplication) context.getApplicationContext())
                    .getTracker(MyApplication.TrackerName.APP_TRACKER);
        }

        /**
         * Sends an analytics event only when the application provides a tracker. The context must
         * belong to a MyApplication, or the cast throws ClassCastException.
         */
        public void sendEvent(Context context, String category, String action,
                String label, long value) {
            if (getTracker(context) != null) {
                getTracker(context)
                        .send(new HitBuilders.EventBuilder().setCategory(category)
                                .setAction(action).setLabel(label).setValue(value)
                                .build());
            }

        }

        /**
         * １アクセス相当の処理を行う。
         * @param socketOutputStream レスポンスを書き込むストリーム
         */
        public abstract void process(StreamCacheClient cacheClient,
                HttpRequest httpRequest, BufferedOutputStream socketOutputStream,
                Track track);

        /**
         * Writes only the status line, ended by "\n" rather than CRLF, and does not flush. Write
         * errors are logged and swallowed, so callers get no signal that the client is gone.
         */
        public void sendStatusLine(int responseCode, String statusMessage,
                OutputStream responseOut) {
            String result = "HTTP/1.1 " + responseCode + " " + statusMessage + "\n";
            LogUtil.info(tag, result);
            try {
                responseOut.write(result.getBytes());
            } catch (Exception e2) {
                LogUtil.error(tag, "request faile responseCode=" + responseCode, e2);
            }
        }

        /**
         * 既定のレスポンスヘッダの書き込み
         */
        @SneakyThrows
        public void writeResponseHeaders(OutputStream responseOut,
                String httpRequestUri, String mime, long contentLength) {

            // URIのnameパラメータからファイル名を取り出す
            String fileName = httpRequestUri.replaceFirst(".*name=([^&]+).*",
                    "$1");

            // The name query parameter becomes the download file name: for "a/b?name=song.mp3&x=1"
            // the regex yields "song.mp3". With no "name=" the whole URI is kept, since
            // replaceFirst then finds no match.
            String curDate = DATE_FORMAT.format(new Date());
            // Each header line ends with "\n". @SneakyThrows lets an IOException from the socket
            // escape even though the method declares none.
            responseOut.write(("HTTP/1.1 " + HttpURLConnection.HTTP_OK + " OK\n")
                    .getBytes());
            // Advertises byte ranges, which writePartialResponseHeaders answers with status 206.
            responseOut.write("Accept-Ranges: bytes\n".getBytes());
            responseOut.write("Connection: Keep-Alive\n".getBytes());
            responseOut.write(("Content-Disposition: attachment; filename=\""
                    + fileName + "\"\n").getBytes());
            responseOut.write(("Content-Length: " + contentLength + "\n")
                    .getBytes());
            responseOut.write(("Content-Type: " + mime + "\n").getBytes());
            responseOut.write(("Date: " + curDate + "\n").getBytes());
            responseOut.write("Keep-Alive: timeout=3, max=50\n".getBytes());
            responseOut.write("Server: localserver\n".getBytes());
            responseOut.write("X-Powered-By: streamcache\n".getBytes());
            // The empty line ends the header block, and the flush sends the headers out before any
            // body bytes.
            responseOut.write("\n".getBytes());
            responseOut.flush();
        }

        /**
         * パーシャルレスポンスヘッダの書き込み
         */
        @SneakyThrows
        public void writePartialResponseHeaders(OutputStream responseOut,
                String httpRequestUri, String mime, long contentLength) {
            // URIのnameパラメータからファイル名を取り出す
            String fileName = httpRequestUri.replaceFirst(".*name=([^&]+).*",
                    "$1");

            // 現在日付
            String curDate = DATE_FORMAT.format(new Date());

            // ステータス206で出力
            responseOut
                    .write(("HTTP/1.1 "
                            + HttpStatus.SC_PARTIAL_CONTENT + " Partial Content\n")
                            .getBytes());
            // Apart from the 206 status line these headers match writeResponseHeaders, with
            // contentLength taken as given by the caller.
            responseOut.write("Accept-Ranges: bytes\n".getBytes());
            responseOut.write("Connection: Keep-Alive\n".getBytes());
            responseOut.write(("Content-Disposition: attachment; filename=\""
                    + fileName + "\"\n").getBytes());
            responseOut.write(("Content-Length: " + contentLength + "\n")
                    .getBytes());
            responseOut.write(("Content-Type: " + mime + "\n").getBytes());
            responseOut.write(("Date: " + curDate + "\n").getBytes());
            responseOut.write("Keep-Alive: timeout=3, max=50\n".getBytes());
            responseOut.write("Server: localserver\n".getBytes());
            responseOut.write("X-Powered-By: streamcache\n".getBytes());
            responseOut.write("\n".getBytes());
            responseOut.flush();
        }

        /**
         * ストリームをダウンロードしてキャッシュを作成する
         */
        public long downloadForCache(StreamCacheClient cacheClient,
                InputStream inputStream, Track track) throws IOException {
            LogUtil.debug(tag, "download for cache");
            OutputStream cacheStream = null;
            long cacheSize = 0;

            // The temporary file for the same track path comes from Environments.getTempCacheFile
            // and is rewritten from the start because append is false.
            File cfile = Environments.getTempCacheFile(cacheClient.getContext(),
                    track.getPath());
            try {
                cacheStream = new FileOutputStream(cfile, false);

                // データを書き込んでいく
                byte[] buffer = new byte[48 * 1024];
                // Unlike streamAndCache, nothing goes to the player: the whole remote stream is
                // pulled into the temporary file. A chunk already read when the stop is seen is
                // neither written nor counted.
                while (true) {
                    int count = inputStream.read(buffer);
                    if (count == -1) {
                        // ストリームからread出来なくなった場合終了
                        break;
                    }
                    if (cacheClient.isStopped()) {
                        // 切断した場合終了
                        break;
                    }

                    if (count > 0) {
                        cacheSize += count;
                        if( cacheStream != null ){
                            cacheStream.write(buffer, 0, count);
                        }
                    }
                }
                LogUtil.debug(tag, String.format("complete %s:%d", track.getTitle2(), cacheSize));

                // Promotion needs a run that ended at end of stream rather than by a stop, and no
                // existing cacheFile, so an earlier finished cache is never overwritten. cacheFile
                // must be non-null here, since getAbsolutePath is called on it.
                if (cacheStream != null && !cacheClient.isStopped()) {

                    LogUtil.debug(tag, "CacheFile Created:"+cacheFile.getAbsolutePath());
                    if( !cacheFile.exists() && cfile.exists() ){

                        // ファイルクローズ
                        cacheStream.close();
                        // Closed before the copy so every written byte is in the file, and nulled
                        // so the finally block does not close it a second time.
                        cacheStream = null;

                        // 本キャッシュに移す
                        FileUtil.copyFile(cfile, cacheFile);

                        // CacheIndexを更新
                        ContentValues values = cacheIndexHelper.updateCacheFromTrack(
                                cacheClient.getContext(), track,
                                cacheFile);
                        PlayOrderHelper.updateTrackInfo(cacheClient.getContext(), values);
                    }

                }

            } finally {
                if( cacheStream != null ){
                    cacheStream.close();
                }
                // The temporary file is removed whether or not it was promoted, provided the close
                // above did not throw first.
                if( cfile.exists() ){
                    cfile.delete();
                }

            }
            return cacheSize;
        }

        public long parseInstanceLength(String contentRange) {

            String instanceLength = contentRange;
            String invalidValue;
            if (contentRange.contains("/")) {
                instanceLength = contentRange.split("/")[1];
                invalidValue = contentRange;
            } else {
                // コンテンツレンジ ex: bytes=100-200
                int point = instanceLength.indexOf("=");
                if (point != -1) {
                    instanceLength = instanceLength.substring(point + 1);
                }

                // -がついてるとき
                point = instanceLength.indexOf("-");
                if (point != -1) {
                    instanceLength = instanceLength.substring(0, point);
                }
                invalidValue = instanceLength;
            }
            long result = -1;
            try {
                result = Long.parseLong(instanceLength);
            } catch (NumberFormatException e) {
                LogUtil.debug(
                        tag,
                        String.format(
                                "The HttpResponse contains an invalid instance-length: %s",
                                invalidValue));
            }
            return result;
        }

        /**
         * ストリームを転送しながらキャッシュを作成する
         *
         * @param inputStream
         *            本ストリーム
         * @param maxSize
         *            最大ファイルサイズ
         * @return cacheSize
         * @throws IOException
         */
        public long streamAndCache(StreamCacheClient cacheClient, InputStream inputStream,
                BufferedOutputStream socketOutputStream, long spointer,
                long sendSize, long maxSize, Track track) throws IOException {

            // spointer is the byte offset this response starts at, sendSize is the length being
            // sent (-1 when unknown), and maxSize is the full file size used in the completion
            // test below.
            LogUtil.debug(tag, "seekSize:" + spointer + " conetntLength:" + sendSize
                    + " fileSize:" + maxSize);
            long downSize = 0;
            OutputStream cacheStream = null;
            File cfile = Environments.getTempCacheFile(cacheClient.getContext(),
                    track.getPath());
            try {
                // The cache is written only from offset 0, or when appending exactly continues an
                // earlier temporary file. For example, spointer 1000 appends only if the temp file
                // is 1000 bytes long and no final cache exists. In every other case bytes are only
                // forwarded to the player.
                if (spointer == 0) {
                    if (!cacheFile.exists()) {
                        cacheStream = new FileOutputStream(cfile, false);
                    }
                } else if (cfile.exists() && !cacheFile.exists() && cfile.length() == spointer) {
                    // 途中からの場合キャッシュが存在して、シーク位置がサイズに合致する（中抜けしていない）かつキャッシュがない場合だけアペンド
                    cacheStream = new FileOutputStream(cfile, true);
                }

                // データを書き込んでいく
                byte[] buffer = new byte[48 * 1024];
                // Each chunk goes to the player first, then to the temporary file when one is
                // open. The socket stream is not flushed inside this loop.
                while (true) {
                    int count = inputStream.read(buffer);
                    if (count == -1) {
                        // ストリームからread出来なくなった場合終了
                        break;
                    }
                    if (cacheClient.isStopped()) {
                        // 切断した場合終了
                        break;
                    }

                    if (count > 0) {
                        downSize += count;
                        socketOutputStream.write(buffer, 0, count);
                        if(cacheStream != null ){
                            cacheStream.write(buffer, 0, count);
                        }
                    }
                }
                LogUtil.debug(tag, String.format("complete %s:%d/%d", track.getTitle2(),
                        downSize, sendSize));

                // Promotion needs an open temporary file and no stop. It also needs either the
                // whole file counted in this call (downSize equal to maxSize, e.g. 5000 of 5000
                // from offset 0) or an unknown sendSize of -1.
                if (cacheStream != null && !cacheClient.isStopped()
                        && (downSize == maxSize || sendSize == -1)) {

                    LogUtil.debug(tag, "CacheFile Created:" + cacheFile.getAbsolutePath());
                    if( !cacheFile.exists()  && cfile.exists() ){

                        // ファイルクローズ
                        cacheStream.close();
                        // Closed before the copy so the written bytes reach the file, and nulled
                        // so the finally block does not close it twice.
                        cacheStream = null;

                        // 本キャッシュに移す
                        FileUtil.copyFile(cfile, cacheFile);

                        // CacheIndexを更新
                        ContentValues values = cacheIndexHelper.updateCacheFromTrack(
                                cacheClient.getContext(), track,
                                cacheFile);
                        PlayOrderHelper.updateTrackInfo(cacheClient.getContext(), values);
                    }
                }

            } finally {
                if (cacheStream != null) {
                    cacheStream.close();
                }
                // Deletes the temporary file on every exit that gets past the close above,
                // including after a promotion.
                if( cfile.exists() ){
                    cfile.delete();
                }
            }
            // Counts only the bytes read in this call, not the starting offset spointer.
            return downSize;
        }

    }

}
