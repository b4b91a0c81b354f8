/*
 * Opens a Box file as an InputStream for the shared download machinery, and tears the request down
 * again afterwards. The constructor takes the file id from the stream URI. openStream reads the
 * file's metadata to set totalSize, then sends a full or partial download request depending on
 * whether the request object carries a non-empty Range header, and either returns the response
 * body or throws the Box error. release aborts the raw request, drains the response entity on a
 * separate thread, and frees the service's connections.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.content.Context;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxServerError;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.DownloadFileRequest;
import com.box.boxjavalibv2.requests.DownloadPartialFileRequest;
import com.box.boxjavalibv2.responseparsers.ErrorResponseParser;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;
import com.box.restclientv2.responseparsers.DefaultFileResponseParser;
import com.box.restclientv2.responses.DefaultBoxResponse;
import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.io.InputStream;

import jp.co.melvovo.android.localplayer.net.MediaDownloader.DownloadTask;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;

public class BoxnetDownloadTask extends DownloadTask {
    static final String TAG = BoxnetDownloadTask.class.getSimpleName();
    private DownloadFileRequest downloadRequest;
    private String fileId;
    private BoxnetService service = new BoxnetService();
    /**
     * Kept so that release can drain its entity; the draining thread sets it back to null.
     */
    DefaultBoxResponse response;

    public BoxnetDownloadTask(Context context, Params params, String uri) {
        super(context, params, uri);
        // This id is used for both the metadata call and the download call.
        fileId = StreamCacheClient.stripScheme(uri);
    }

    @Override
    @SneakyThrows({BoxRestException.class, AuthFatalFailureException.class})
    public InputStream openStream() throws BoxServerException {
        BoxAndroidClient client = service.getClient(context);

        // The same request object is passed to the metadata call and the download, and
        // hasRangeHeader reads its headers to choose full or partial.
        BoxDefaultRequestObject requestObject = new BoxDefaultRequestObject();
        BoxFile fileInfo = client.getFilesManager().getFile(fileId, requestObject);
        if (fileInfo != null) {
            // Sets the inherited totalSize from the Box metadata before the download starts.
            totalSize = fileInfo.getSize().longValue();

            if (hasRangeHeader(requestObject)) {
                downloadRequest = new DownloadPartialFileRequest(client.getConfig(),
                        client.getJSONParser(), fileId, requestObject);

            } else {
                downloadRequest = new DownloadFileRequest(client.getConfig(), client.getJSONParser(),
                        fileId, requestObject);
            }
            downloadRequest.setAuth(client.getAuth());

            // parseResponse then yields either the body stream or a BoxServerError, and the error
            // is rethrown as a BoxServerException.
            response = (DefaultBoxResponse) service.getRestClient().execute(downloadRequest);

            DefaultFileResponseParser fileParser = new DefaultFileResponseParser();
            ErrorResponseParser errorParser = new ErrorResponseParser(client.getJSONParser());

            Object res = response.parseResponse(fileParser, errorParser);
            if (res instanceof BoxServerError) {
                throw new BoxServerException((BoxServerError) res);
            } else {
                return (InputStream) res;
            }

        } else {
            // When there is no file info, no download request is built, so release has nothing to
            // abort.
            return null;
        }
    }

    @Override
    public void release() {
        // Aborting first stops the connection. Clearing the field makes a repeated release skip
        // this step.
        if (downloadRequest != null && downloadRequest.getRawRequest() != null) {
            downloadRequest.getRawRequest().abort();
            downloadRequest = null;
        }
        if (response != null && response.getHttpResponse().getEntity() != null) {
            // Consuming the entity can block while the rest of the body is read, so it runs on its
            // own thread, which reads task.response when it runs.
            new Thread(new Runnable() {
                final BoxnetDownloadTask task = BoxnetDownloadTask.this;
                
                @Override
                public void run() {
                    try {
                        task.response.getHttpResponse().getEntity().consumeContent();
                    } catch (IOException e) {
                        LogUtil.errorWithException(TAG, "Entity release error", e);
                    } finally {
                        task.response = null;
                    }
                }
            }).start();
        }
        service.releaseConnections();
    }

    /**
     * Returns true only when the Range header is a non-empty String: "bytes=100-" gives true,
     * while "" or a missing header gives false.
     */
    private boolean hasRangeHeader(BoxDefaultRequestObject requestObject) {
        if (requestObject != null) {
            Object obj = requestObject.getRequestExtras().getHeaders().get("Range");
            if (obj instanceof String) {
                String str = (String) obj;
                if (StringUtils.isNotEmpty(str)) {
                    return true;
                }
            }
        }
        return false;
    }
}
