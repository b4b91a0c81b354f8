/*
 * Relays a cloud-stored track to a local player client over HTTP. It asks the Live connect client
 * for the item's metadata, requests the item's "source" download URL with the player's own
 * headers, and writes a status line, headers and then the body to the output stream. If the
 * upstream reply has a positive length and a supported MIME type, its headers are filtered and its
 * stream is passed straight through. Otherwise the headers are rebuilt, the length is taken from
 * the metadata "size", and the body may first be downloaded into the cache file. The body copy
 * itself is left to streamAndCache, which is given the parsed range offset.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import jp.co.melvovo.android.localplayer.core.MyApplication;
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
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveStreamClient extends StreamCacheStrategy {
    /**
     * Log tag shared by every log call in this class.
     */
    private final String tag = SkyDriveStreamClient.class.getSimpleName();

    /**
     * The cache root goes to the parent strategy, which owns the cache file used in the fallback
     * path.
     */
    public SkyDriveStreamClient(File cacheRoot) {
        super(cacheRoot);
    }

    @Override
    public void process(StreamCacheClient streamCacheClient, HttpRequest request,
            BufferedOutputStream bos, Track track) {

        // The cast assumes the application object is MyApplication; any other type throws
        // ClassCastException, which the catches below do not handle.
        SkyDriveService service = ((MyApplication) streamCacheClient.getContext().getApplicationContext())
                .getSkyDriveService();
        InputStream is = null;
        // The session is created before the try block so that finally can always disconnect it.
        URLConnectionClient session = new URLConnectionClient();
        try {
            // SkyDrive用の処理
            final String uri = StreamCacheClient.stripScheme(track.getPath());

            long rangePosition = 0;
            String contentType = null;
            URLRequest cRequest = null;
            long cLength = 0;
            Header[] headers = request.getAllHeaders();

            // A null operation returns without writing anything to bos, so the client gets no
            // response at all.
            LiveOperation operation = service.getConnectClient(streamCacheClient.getContext()).get(uri);
            if (operation == null) {
                return;
            }
            JSONObject liveObject = operation.getResult();
            // An "error" object in the metadata also ends the call with nothing written to the
            // client; only its code and message are logged.
            if (liveObject.has("error")) {
                JSONObject error = liveObject.optJSONObject("error");
                String message = error.optString("message");
                String code = error.optString("code");
                LogUtil.debug(tag, code+": "+message);
                return;
            }
            // getString throws JSONException when "source" is absent; the catch below handles it.
            String downloadUrl = liveObject.getString("source");
            cRequest = new URLRequest(new URL(downloadUrl));
            LogUtil.debug(tag, String.format("start request url: %s", downloadUrl));

            // Every incoming header is forwarded, so a Range request reaches the upstream server
            // unchanged.
            for (Header header : headers) {
                cRequest.addHeader(header);
                LogUtil.debug(tag, String.format("request: %s - %s", header.getName(),
                        header.getValue()));
                // Extracts the start offset: for "bytes=1000-2000" the greedy group captures
                // "1000-", and removing "-" leaves 1000; "bytes=500-" gives 500.
                if (header.getName().equals("Range")) {
                    rangePosition = MiscUtils.parseLong(header.getValue().replaceFirst(
                            ".*bytes=([^&]+-).*", "$1").replace("-", ""));
                }
            }

            URLResponse cResponse = session.execute(cRequest);

            LogUtil.verbose(tag, "--- Proxy Header");
            int statusCode = cResponse.getStatusCode();
            LogUtil.debug(tag, "statusCode:" + statusCode);
            LogUtil.debug(tag, "reasonPhrase:" + cResponse.getMessage());

            // On a non-success code only the status line is forwarded, and the method returns.
            if (!isSuccessResponse(statusCode)) {
                sendStatusLine(statusCode, cResponse.getMessage(), bos);
                return;
            }

            StringBuilder sb = new StringBuilder();
            LogUtil.debug(tag, "reading headers");

            // The response head is built in sb and written in a single call once it is complete;
            // only the status code comes from upstream.
            sb.append("HTTP/1.1 ").append(statusCode).append(" OK").append("\n");

            long length = cResponse.getContentLength();
            Map<String, List<String>> responseHeaders = cResponse.getHeaders();
            contentType = MiscUtils.joinHeaderValues(responseHeaders.get("Content-Type"));

            // Pass-through path: the size is known and the player can take the type as is, so
            // upstream headers and stream are relayed without change.
            if (length > 0 && MiscUtils.isSupportedMimeType(contentType)) {
                sendEvent(streamCacheClient.getContext(), "Streaming", "skydrive", "length.has",
                        length);
                LogUtil.debug(tag, "Lengthはわかるのでそのまま橋渡しする");

                // Only listed headers are copied; Content-Length and Content-Range are kept here
                // because the body is relayed unchanged.
                for (String key : responseHeaders.keySet()) {
                    String headerStr = MiscUtils.joinHeaderValues(responseHeaders.get(key));
                    LogUtil.debug(tag, String.format("response: %s - %s", key, headerStr));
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
                            sb.append(key).append(": ").append(headerStr).append("\n");
                        }
                        // TODO: 必要なら解析してみる
                        if (key.contains("Content-Range")) {
                            // A Content-Range in the reply replaces the offset parsed from the
                            // request, using the same extraction pattern.
                            rangePosition = MiscUtils.parseLong(headerStr.replaceFirst(
                                    ".*bytes=([^&]+-).*", "$1").replace("-", ""));
                        }
                    }
                }
                sb.append("\n");
                is = cResponse.getInputStream();
                // The advertised length is the upstream Content-Length.
                cLength = length;
            } else {
                // Length不明の場合はsizeの値を使う
                cLength = 0;
                // Without a "size" field the length stays 0.
                if(liveObject.has("size")){
                    cLength = liveObject.getLong("size");
                }

                sendEvent(streamCacheClient.getContext(), "Streaming", "skydrive",
                        "length.zero", cLength);
                LogUtil.debug(tag, "Length不明、ヘッダ情報は作りなおしてデータを橋渡し");
                // Content-Length and Content-Range are left out in this path because a recomputed
                // Content-Length is added below.
                for (String key : responseHeaders.keySet()) {
                    String headerStr = MiscUtils.joinHeaderValues(responseHeaders.get(key));
                    if (key != null) {
                        if (key.startsWith("Accept-Ranges") ||
                            key.startsWith("Connection") ||
                            key.startsWith("Content-Disposition") ||
                            key.startsWith("Content-Encoding") ||
                            key.startsWith("Content-Type") ||
                            key.startsWith("Date") ||
                            key.startsWith("Keep-Alive") ||
                            key.startsWith("Server")) {
                            sb.append(key).append(": ").append(headerStr).append("\n");
                        }
                        if (key.startsWith("Range")) {
                            rangePosition = MiscUtils.parseLong(headerStr.replaceFirst(
                                    ".*bytes=([^&]+-).*", "$1").replace("-", ""));
                        }
                    }
                }

                // mime-typeが未定義の場合は、即DL
                if (cLength >= 0 && MiscUtils.isSupportedMimeType(contentType)) {
                    is = cResponse.getInputStream();
                } else {
                    // いったんダウンロード
                    InputStream bodyStream = cResponse.getDecodedInputStream();
                    // The returned count becomes the advertised length, and the body is then read
                    // back from the inherited cacheFile instead of the network.
                    cLength = downloadForCache(streamCacheClient, bodyStream, track);

                    is = new FileInputStream(cacheFile);
                }
                // These two headers follow the filtered ones; the empty line after them ends the
                // head.
                sb.append("X-Content-Type-Options: nosniff").append("\n");
                sb.append("Content-Length: ").append(cLength).append("\n");
                sb.append("\n");
            }
            LogUtil.debug(tag, "headers done");
            // getBytes uses the platform default charset, which is enough while the header text
            // stays ASCII.
            byte[] headerBuffer = sb.toString().getBytes();

            LogUtil.debug(tag, "writing to client");
            bos.write(headerBuffer, 0, headerBuffer.length);
            // If the client stopped after receiving the head, the body is skipped; finally still
            // releases the resources.
            if (streamCacheClient.isStopped()) {
                return;
            }

            LogUtil.debug(tag, "Write from Stream");
            // In the fallback path length may be 0 or negative while cLength holds the real size,
            // so both are passed.
            streamAndCache(streamCacheClient, is, bos, rangePosition, length, cLength, track);
            bos.flush();

        } catch (IOException e) {
            // Failures are only logged, so the client may get a partial response or none.
            LogUtil.errorWithException(tag, "HTTP Respons取得エラー", e);
        } catch (LiveOperationException e) {
        	e.printStackTrace();
        } catch (JSONException e) {
        	e.printStackTrace();
		} finally {
            // The session is disconnected before the stream is closed; errors while closing are
            // ignored.
            if (session != null) {
                session.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

}
