/*
 * Answers one player request for a Box file by proxying it. The player's headers, including any
 * Range, go onto a Box download request, and the Box response is turned into a hand-built HTTP
 * response written to bos. With a positive length and a supported type, selected headers and the
 * body pass straight through. Otherwise the size comes from the file's info, and the body is
 * either passed through or first copied to cacheFile. streamAndCache then writes the body, and the
 * finally block frees the request, the stream and the pooled connections on every path.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxjavalibv2.requests.DownloadFileRequest;
import com.box.boxjavalibv2.requests.DownloadPartialFileRequest;
import com.box.restclientv2.exceptions.BoxSDKException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;
import com.box.restclientv2.responses.DefaultBoxResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.StreamCacheStrategyCreator.StreamCacheStrategy;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Streams a Box file to the local player: sends the player's request headers on an authorised
 * download request, then writes a rebuilt HTTP header block and the body to the client.
 */
public class BoxnetStreamClient extends StreamCacheStrategy {
    private static final String TAG = BoxnetStreamClient.class.getSimpleName();

    public BoxnetStreamClient(File cacheFile) {
        super(cacheFile);
    }

    @Override
    public void process(StreamCacheClient streamCacheClient, HttpRequest request,
            BufferedOutputStream bos, Track track) {
        // Fetched before the try, so the finally block can always release its connections.
        BoxnetService service = ((MyApplication) streamCacheClient.getContext().getApplicationContext())
                .getBoxnetService();
        DownloadFileRequest downloadRequest = null;
        InputStream is = null;
        try {
            // What remains of the track path after stripScheme is used as the Box file id.
            String fileId = StreamCacheClient.stripScheme(track.getPath());
            BoxAndroidClient client = service.getClient(streamCacheClient.getContext());

            long rangePosition = 0;
            BoxDefaultRequestObject requestObject = new BoxDefaultRequestObject();
            for (Header header : request.getAllHeaders()) {
                requestObject.getRequestExtras().addHeader(header.getName(), header.getValue());
                if (header.getName().equals("Range")) {
                    // Takes the start offset from a Range value: for bytes=1000-1999 the pattern
                    // keeps 1000-, the dash is removed, and rangePosition becomes 1000.
                    rangePosition = MiscUtils.parseLong(header.getValue().replaceFirst(
                            ".*bytes=([^&]+-).*", "$1").replace("-", ""));
                }
            }
            // Every player header was copied above, so the presence of a Range header from the
            // player decides between a partial and a full download request.
            if (requestObject.getRequestExtras().getHeaders().containsKey("Range")) {
                downloadRequest = new DownloadPartialFileRequest(client.getConfig(),
                        client.getJSONParser(), fileId, requestObject);
            } else {
                downloadRequest = new DownloadFileRequest(client.getConfig(), client.getJSONParser(),
                        fileId, requestObject);
            }
            downloadRequest.setAuth(client.getAuth());
            HttpResponse response = ((DefaultBoxResponse) service.getRestClient().execute(downloadRequest))
                    .getHttpResponse();

            int statusCode = response.getStatusLine().getStatusCode();
            LogUtil.debug(TAG, "statusCode:" + statusCode);
            // A failing Box status is passed to the player through sendStatusLine with Box's
            // reason phrase, and no body is sent.
            if (!isSuccessResponse(statusCode)) {
                sendStatusLine(statusCode, response.getStatusLine().getReasonPhrase(), bos);
                return;
            }

            StringBuilder sb = new StringBuilder();
            // Box's status code is kept, but the reason phrase is always written as OK, and header
            // lines end in a single newline.
            sb.append("HTTP/1.1 ").append(statusCode).append(" OK").append("\n");

            HttpEntity entity = response.getEntity();
            long length = entity.getContentLength();
            Header typeHeader = response.getFirstHeader("Content-Type");
            String contentType = typeHeader != null ? typeHeader.getValue() : null;
            long cLength;
            // A known length with a supported type lets Box's own Content-Length, Content-Range
            // and X-Content-Type-Options through unchanged.
            if (length > 0 && MiscUtils.isSupportedMimeType(contentType)) {
                sendEvent(streamCacheClient.getContext(), "Streaming", "box", "length.has", length);
                for (Header header : response.getAllHeaders()) {
                    String key = header.getName();
                    // Header names are matched by prefix, so any name that starts with one of
                    // these strings passes.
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
                        sb.append(key).append(": ").append(header.getValue()).append("\n");
                    }
                }
                sb.append("\n");
                is = entity.getContent();
                cLength = length;
            } else {
                // Length不明の場合はファイル情報のサイズを使う
                cLength = client.getFilesManager().getFile(fileId, new BoxDefaultRequestObject())
                        .getSize().longValue();
                sendEvent(streamCacheClient.getContext(), "Streaming", "box", "length.zero", cLength);
                // In this branch Box's length and range headers are dropped; Content-Length is
                // written further down from cLength, and nosniff is added.
                for (Header header : response.getAllHeaders()) {
                    String key = header.getName();
                    if (key.startsWith("Accept-Ranges") ||
                        key.startsWith("Connection") ||
                        key.startsWith("Content-Disposition") ||
                        key.startsWith("Content-Encoding") ||
                        key.startsWith("Content-Type") ||
                        key.startsWith("Date") ||
                        key.startsWith("Keep-Alive") ||
                        key.startsWith("Server")) {
                        sb.append(key).append(": ").append(header.getValue()).append("\n");
                    }
                }
                // A file-info size of 0 or an unsupported type forces a full copy to cacheFile,
                // and downloadForCache returns the copied byte count as the new cLength. A
                // positive Box length with an unsupported type always ends here.
                if (cLength > 0 && MiscUtils.isSupportedMimeType(contentType)) {
                    is = entity.getContent();
                } else {
                    // いったんダウンロード
                    cLength = downloadForCache(streamCacheClient, entity.getContent(), track);
                    is = new FileInputStream(cacheFile);
                }
                sb.append("X-Content-Type-Options: nosniff").append("\n");
                sb.append("Content-Length: ").append(cLength).append("\n");
                sb.append("\n");
            }
            byte[] headerBuffer = sb.toString().getBytes();
            bos.write(headerBuffer, 0, headerBuffer.length);
            // If the client stopped while the header was being written, the body is skipped.
            if (streamCacheClient.isStopped()) {
                return;
            }

            // length is Box's own entity length, which can be 0 or negative in the fallback
            // branch, while cLength is the length announced to the player.
            streamAndCache(streamCacheClient, is, bos, rangePosition, length, cLength, track);
            bos.flush();

        } catch (IOException e) {
            LogUtil.errorWithException(TAG, "HTTP Respons取得エラー", e);
        } catch (BoxSDKException e) {
            LogUtil.errorWithException(TAG, "Box request error", e);
        } finally {
            if (downloadRequest != null && downloadRequest.getRawRequest() != null) {
                // Aborting the raw request ends its connection even when the body was not fully
                // read.
                downloadRequest.getRawRequest().abort();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            // Runs on every exit, errors included, so idle pooled connections do not build up
            // between streams.
            service.releaseConnections();
        }
    }
}
