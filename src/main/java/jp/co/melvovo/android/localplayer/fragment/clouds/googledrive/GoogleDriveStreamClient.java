/*
 * Proxies a track stored on Google Drive to a local player connection. process copies the
 * Connection, Accept-Encoding and Range headers from the client request onto an authorized Drive
 * GET request and executes it. It then writes a rebuilt HTTP response head to the output and hands
 * the body to streamAndCache. fetchFileMetadata pulls the file id out of the URL and asks Drive
 * for metadata, which supplies the MIME type and file size used in that head. When the upstream
 * length is unknown or the type is unsupported, the Content-Length comes from metadata or from a
 * cache download; otherwise the selected upstream headers pass through unchanged.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.services.drive.Drive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.StreamCacheStrategyCreator.StreamCacheStrategy;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public class GoogleDriveStreamClient extends
        StreamCacheStrategy {
    private static final String TAG = GoogleDriveStreamClient.class.getSimpleName();

    /**
     * Assigned from the application at the start of every process call and read again by the
     * metadata lookup in the same call.
     */
    private GoogleDriveService driveService;

    public GoogleDriveStreamClient(File cacheDir) {
        super(cacheDir);
    }

    /**
     * Takes the id between the last slash and the following "?", so ".../files/abc?alt=media"
     * gives "abc". Returns null when the Drive request throws an IOException.
     */
    public static com.google.api.services.drive.model.File fetchFileMetadata(GoogleDriveService driveService, Context context, String locatedUri) {
        com.google.api.services.drive.model.File file = null;
        try {
            int lastIndex = locatedUri.lastIndexOf("/");
            int lastIndex2 = locatedUri.indexOf("?", lastIndex);
            String fileId = locatedUri.substring(lastIndex + 1, lastIndex2);
            LogUtil.debug(TAG, "fileSize:" + fileId);
            Drive.Files files = driveService.getDriveService(context).files();
            Drive.Files.Get get = files.get(fileId);
            file = get.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Writes either a bare status line, nothing at all (when the client is stopped), or a full
     * response head followed by the streamed body; in every case the finally block releases the
     * response and the input.
     */
    @Override
    public void process(StreamCacheClient client,
                        HttpRequest request,
                        BufferedOutputStream output,
                        Track x) {
        InputStream input = null;
        HttpResponse response = null;
        try {
            driveService = ((MyApplication)client.getContext().getApplicationContext()).getGoogleDriveService();

            String locatedUri = StreamCacheClient.stripScheme(x.getPath());
            // Byte offset where the body starts; it stays 0, meaning the whole file, unless a
            // Range value is parsed below.
            long ofs = 0;
            Header[] headers = request.getAllHeaders();

            com.google.api.client.http.HttpRequest httpRequest =
                    driveService.getDriveService(client.getContext()).getRequestFactory().buildGetRequest(new GenericUrl(locatedUri));

            for (int i = 0; i < headers.length; i++) {
                Header header = headers[i];
                LogUtil.debug(TAG, "set request " + header.getName() + " : " + header.getValue());

                // Connection and Accept-Encoding names are matched ignoring case, while Range is
                // matched only as written.
                if (header.getName().toLowerCase().equals("connection")) {
                    httpRequest.getHeaders().set(header.getName(), header.getValue());
                } else if (header.getName().toLowerCase().equals("accept-encoding")) {
                    httpRequest.getHeaders().setAcceptEncoding(header.getValue());
                } else if (header.getName().equals("Range")) {
                    LogUtil.debug(TAG, "set range " + header.getValue());
                    httpRequest.getHeaders().setRange(header.getValue());
                    // The capture keeps the first number and its dash, then the dash is removed:
                    // "bytes=100-200" gives "100-", then "100", so ofs becomes 100.
                    String range = header.getValue().replaceFirst(".*bytes=([^&]+-).*", "$1").replace("-", "");
                    ofs = MiscUtils.parseLong(range);
                }
            }
            // Both timeouts are 5000 ms; a timeout surfaces as an IOException, is only logged by
            // the outer catch, and nothing is written to the output.
            httpRequest.setConnectTimeout(5000);
            httpRequest.setReadTimeout(5000);

            response = httpRequest.execute();
            LogUtil.verbose(TAG, "--- Proxy Header");
            int statusCode = response.getStatusCode();
            LogUtil.debug(TAG, "statusCode:" + statusCode);
            LogUtil.debug(TAG, "statusMessage:" + response.getStatusMessage());
            // A failing status and its message are relayed to the player as they are, with no
            // body.
            if (!isSuccessResponse(statusCode)) {
                //エラーの場合はレスポンスをそのまま返す
                sendStatusLine(statusCode,
                        response.getStatusMessage(),
                        output);
                //レスポンスは取得済みなら潰しておく
                return;
            }

            //レスポンスのストリームにアクセス
            Class clazz = response.getClass();
            // Reads the private field named "response" by reflection to reach the low-level
            // response, whose raw headers can be walked by index; if the lookup fails, r stays
            // null.
            LowLevelHttpResponse r = null;
            try {
                Field field = clazz.getDeclaredField("response");
                field.setAccessible(true);
                r = (LowLevelHttpResponse) field.get(response);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (r == null) {
                // Without the low-level response the headers cannot be read, so a 401 status line
                // is sent instead.
                sendStatusLine(HttpURLConnection.HTTP_UNAUTHORIZED, "cant not support", output);
            } else {
                if (client.isStopped()) {
                    //終了指示があったら終わる。異常終了時にはエラーは返さない
                    return;
                }

                // Stays 0 when the upstream gives no Content-Length, which forces the lengthStrip
                // path below.
                long length = 0;
                if (response.getHeaders() != null) {
                    if (response.getHeaders().getContentLength() != null) {
                        length = response.getHeaders().getContentLength();
                    }
                }

                //Track情報の取得
                com.google.api.services.drive.model.File metadata = fetchFileMetadata(driveService, client.getContext(), locatedUri);

                //応答ヘッダを出力
                LogUtil.debug(TAG, "reading headers");
                final StringBuilder buffer = new StringBuilder();
                // The reason phrase is always "OK" whatever the code, e.g. "HTTP/1.1 206 OK".
                buffer.append("HTTP/1.1 ").append(statusCode).append(" OK").append("\n");


                String contentType = null;
                long mediaLength = 0;
                if (metadata != null) {
                    // The MIME type is looked up from the original file name; when the lookup
                    // finds nothing, contentType stays null and the upstream header is used
                    // instead.
                    MediaFileType type = MediaFile.getFileType(metadata.getOriginalFilename());
                    if (type != null) {
                        contentType = type.mimeType;
                    }
                    mediaLength = metadata.getFileSize();
                }
                if (contentType == null) {
                    //ヘッダ上のContent-Typeの参照
                    for (int i = 0; i < r.getHeaderCount(); i++) {
                        String name = r.getHeaderName(i);
                        // The match is exact and case-sensitive, so a lowercase "content-type" is
                        // not picked up.
                        if ("Content-Type".equals(name)) {
                            contentType = r.getHeaderValue(i);
                            break;
                        }
                    }
                }

                // True when the upstream length is 0 or negative, or the type is unsupported; e.g.
                // a missing Content-Length gives length 0 and so lengthStrip is true.
                boolean lengthStrip = length <= 0 || !MiscUtils.isSupportedContentType(contentType);
                if (lengthStrip) {
                    //Lengthが取得できなかった場合
                    LogUtil.debug(TAG, "Length不明");
                    for (int i = 0; i < r.getHeaderCount(); i++) {
                        String name = r.getHeaderName(i);
                        String value = r.getHeaderValue(i);
                        LogUtil.debug(TAG, "Header " + name + ": " + value);

                        if (name == null) {
                            continue;
                        }

                        // Content-Length and Content-Range are left out here because this path
                        // writes its own Content-Length after the loop.
                        if (name.startsWith("Accept-Ranges") ||
                                name.startsWith("Connection") ||
                                name.startsWith("Content-Disposition") ||
                                name.startsWith("Content-Encoding") ||
                                name.startsWith("Content-Type") ||
                                name.startsWith("Date") ||
                                name.startsWith("Keep-Alive") ||
                                name.startsWith("Server")) {
                            buffer.append(name).append(": ").append(value).append("\n");
                        }
                        // A Range header ends the loop, so headers listed after it are not copied.
                        if (name.startsWith("Range")) {
                            ofs = parseInstanceLength(value);
                            break;
                        }
                    }

                    // A size known from metadata with a supported type lets the upstream body
                    // stream straight through.
                    if (mediaLength > 0 && MiscUtils.isSupportedContentType(contentType)) {
                        //Metadataにファイルサイズがある場合はそのまま通す
                        input = response.getContent();
                    } else {
                        //それ以外はキャッシュを生成する
                        mediaLength = downloadForCache(client, response.getContent(), x);
                        // Reads the inherited cacheFile only after downloadForCache has returned.
                        input = new FileInputStream(cacheFile);
                    }
                    buffer.append("X-Content-Type-Options: nosniff").append("\n");
                    // This value is mediaLength from metadata or from the cache download, not the
                    // upstream header.
                    buffer.append("Content-Length: ").append(mediaLength).append("\n");
                    buffer.append("\n");

                    // Records which path was taken, with the length that was advertised.
                    sendEvent(client.getContext(), "Streaming", "googledrive", "length.zero", mediaLength);
                } else {
                    sendEvent(client.getContext(), "Streaming", "googledrive", "length.hax", length);
                    LogUtil.debug(TAG, "Lengthはわかるのでそのまま橋渡しする");
                    for (int i = 0; i < r.getHeaderCount(); i++) {
                        String name = r.getHeaderName(i);
                        String value = r.getHeaderValue(i);
                        LogUtil.debug(TAG, "Header " + name + ": " + value);

                        if (name == null) {
                            continue;
                        }

                        // Unlike the other path, this list also copies Content-Length,
                        // Content-Range and X-Content-Type-Options from upstream.
                        if (name.startsWith("Accept-Ranges") ||
                                name.startsWith("Connection") ||
                                name.startsWith("Content-Disposition") ||
                                name.startsWith("Content-Encoding") ||
                                name.startsWith("Content-Type") ||
                                name.startsWith("Date") ||
                                name.startsWith("Keep-Alive") ||
                                name.startsWith("Server") ||
                                name.startsWith("Content-Length") ||
                                name.startsWith("Content-Range") ||
                                name.startsWith("X-Content-Type-Options")
                                ) {
                            buffer.append(name).append(": ").append(value).append("\n");
                        }
                        if (name.startsWith("Range")) {
                            // Same extraction as for the request header: "bytes=500-999" gives ofs
                            // 500.
                            String range = value.replaceFirst(".*bytes=([^&]+-).*", "$1").replace("-", "");
                            ofs = MiscUtils.parseLong(range);
                        }
                    }
                    buffer.append("\n");
                    input = response.getContent();
                    // On this path the advertised length and the upstream length are the same
                    // value.
                    mediaLength = length;
                }

                LogUtil.debug(TAG, "headers done");
                // The head is encoded with the platform default charset before the body bytes
                // follow it.
                byte[] bytes = buffer.toString().getBytes();
                output.write(bytes, 0, bytes.length);

                // Gets the start offset, the upstream length (which may be 0) and the advertised
                // media length, so the body can be written and cached from the right position.
                streamAndCache(client,
                        input,
                        output,
                        ofs,
                        length,
                        mediaLength,
                        x);

                output.flush();
            }
        } catch (IOException e) {
            LogUtil.errorWithException(TAG, "HTTP Respons取得エラー", e);
        } finally {
            // Disconnects first and then closes the input; a failure to close the input is
            // ignored.
            if (response != null) {
                try {
                    response.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }

    }

}
