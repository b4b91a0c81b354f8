/*
 * Answers one player request for a Dropbox file by proxying it. The file's path is resolved to a
 * media URL, the player's headers, including any Range, are sent there through a
 * URLConnectionClient, and the reply becomes a hand-built HTTP response on bos. A positive length
 * with a supported type passes selected headers and the body straight through. Otherwise the size
 * comes from the path's metadata, and the body is either passed through or first copied to
 * cacheFile. streamAndCache then writes the body, and the finally block disconnects the session
 * and closes the stream.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.StreamCacheStrategyCreator.StreamCacheStrategy;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient.URLRequest;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient.URLResponse;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * Streams a Dropbox file to the local player: resolves the path's media link, forwards the
 * player's request headers, then writes a rebuilt HTTP header block and the body to the client.
 */
public class DropboxStreamClient extends StreamCacheStrategy {
    private final String tag = DropboxStreamClient.class.getSimpleName();

    public DropboxStreamClient(File cacheFile) {
        super(cacheFile);
    }

    @Override
    public void process(StreamCacheClient streamCacheClient, HttpRequest request,
            BufferedOutputStream bos, Track track) {

        // A new DropboxService is built for each request, and its API object serves both the media
        // link and, when needed, the metadata size.
        DropboxAPI<AndroidAuthSession> api = new DropboxService().getApi(streamCacheClient.getContext());
        InputStream is = null;
        URLConnectionClient session = new URLConnectionClient();
        try {
            final String path = StreamCacheClient.stripScheme(track.getPath());

            long rangePosition = 0;
            long cLength = 0;
            // The download goes to the URL returned by api.media for the path, not through the API
            // object itself.
            String downloadUrl = api.media(path, false).url;
            URLRequest cRequest = new URLRequest(new URL(downloadUrl));
            LogUtil.debug(tag, String.format("start request url: %s", downloadUrl));

            for (Header header : request.getAllHeaders()) {
                // All player headers, Range included, are copied as they are onto the outgoing
                // request.
                cRequest.addHeader(header);
                if (header.getName().equals("Range")) {
                    // For a value such as bytes=2048- the pattern keeps 2048-, the dash is
                    // dropped, and rangePosition becomes 2048.
                    rangePosition = MiscUtils.parseLong(header.getValue().replaceFirst(
                            ".*bytes=([^&]+-).*", "$1").replace("-", ""));
                }
            }

            URLResponse cResponse = session.execute(cRequest);
            int statusCode = cResponse.getStatusCode();
            LogUtil.debug(tag, "statusCode:" + statusCode);
            // A failing status is passed to the player through sendStatusLine with the
            // connection's message, and no body is sent.
            if (!isSuccessResponse(statusCode)) {
                sendStatusLine(statusCode, cResponse.getMessage(), bos);
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("HTTP/1.1 ").append(statusCode).append(" OK").append("\n");

            long length = cResponse.getContentLength();
            Map<String, List<String>> responseHeaders = cResponse.getHeaders();
            // The response map holds a list of values per name, so the values are joined before
            // the type check and before each header line is written.
            String contentType = MiscUtils.joinHeaderValues(responseHeaders.get("Content-Type"));

            if (length > 0 && MiscUtils.isSupportedMimeType(contentType)) {
                sendEvent(streamCacheClient.getContext(), "Streaming", "dropbox", "length.has", length);
                for (String key : responseHeaders.keySet()) {
                    // Null names are skipped, since startsWith would throw on them.
                    if (key != null) {
                        if (key.startsWith("Accept-Ranges") ||
                            key.startsWith("Connection") ||
                            key.startsWith("Content-Disposition") ||
                            key.startsWith("Content-Encoding") ||
                            key.startsWith("Content-Type") ||
                            key.startsWith("Date") ||
                            key.startsWith("Keep-Alive") ||
                            key.startsWith("Server") ||
                            key.startsWith("Content-Length") ||
                            key.startsWith("Content-Range") ||
                            key.startsWith("X-Content-Type-Options")) {
                            sb.append(key).append(": ")
                                    .append(MiscUtils.joinHeaderValues(responseHeaders.get(key))).append("\n");
                        }
                    }
                }
                sb.append("\n");
                is = cResponse.getInputStream();
                cLength = length;
            } else {
                // Length不明の場合はメタデータのサイズを使う
                cLength = api.metadata(path, 0, null, false, null).bytes;
                sendEvent(streamCacheClient.getContext(), "Streaming", "dropbox", "length.zero", cLength);
                // Only the general headers pass here; Content-Length is written further down from
                // cLength, and X-Content-Type-Options is set to nosniff.
                for (String key : responseHeaders.keySet()) {
                    if (key != null) {
                        if (key.startsWith("Accept-Ranges") ||
                            key.startsWith("Connection") ||
                            key.startsWith("Content-Disposition") ||
                            key.startsWith("Content-Encoding") ||
                            key.startsWith("Content-Type") ||
                            key.startsWith("Date") ||
                            key.startsWith("Keep-Alive") ||
                            key.startsWith("Server")) {
                            sb.append(key).append(": ")
                                    .append(MiscUtils.joinHeaderValues(responseHeaders.get(key))).append("\n");
                        }
                    }
                }
                // A metadata size of 0 or an unsupported type forces a full copy to cacheFile,
                // read through the decoded stream, and cLength becomes the copied byte count. A
                // positive length with an unsupported type always ends here.
                if (cLength > 0 && MiscUtils.isSupportedMimeType(contentType)) {
                    is = cResponse.getInputStream();
                } else {
                    // いったんダウンロード
                    cLength = downloadForCache(streamCacheClient, cResponse.getDecodedInputStream(), track);
                    is = new FileInputStream(cacheFile);
                }
                sb.append("X-Content-Type-Options: nosniff").append("\n");
                sb.append("Content-Length: ").append(cLength).append("\n");
                sb.append("\n");
            }
            byte[] headerBuffer = sb.toString().getBytes();
            bos.write(headerBuffer, 0, headerBuffer.length);
            // If the client stopped after the header was sent, no body is written.
            if (streamCacheClient.isStopped()) {
                return;
            }

            // length is the connection's own value and cLength is the one announced to the player;
            // the two differ when the metadata or the cache copy supplied it.
            streamAndCache(streamCacheClient, is, bos, rangePosition, length, cLength, track);
            bos.flush();

        } catch (IOException e) {
            LogUtil.errorWithException(tag, "HTTP Respons取得エラー", e);
        } catch (DropboxException e) {
            LogUtil.errorWithException(tag, "Dropbox request error", e);
        } finally {
            // The session is disconnected on every exit, including failed requests and early
            // returns.
            session.disconnect();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
