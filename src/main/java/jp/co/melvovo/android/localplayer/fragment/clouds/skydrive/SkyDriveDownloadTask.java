/*
 * Downloads one cloud-drive object as a stream. The constructor strips the scheme from the URI to
 * get the object id and takes the Live service from the application. openStream asks Live Connect
 * for the object's metadata, opens its "source" URL over a new connection and records the content
 * length in totalSize; release closes that connection afterwards.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.content.Context;

import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.path.android.jobqueue.Params;

import java.io.InputStream;
import java.net.URL;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.json.JSONObject;

public class SkyDriveDownloadTask extends MediaDownloader.DownloadTask {
    private static final String logTag = SkyDriveDownloadTask.class.getSimpleName();
    private String sourceId;
    private SkyDriveService service;
    private URLConnectionClient client;

    public SkyDriveDownloadTask(Context context,
                                  Params params,
                                  String uri) {
        super(context, params, uri);
        // The application context must be MyApplication, or this cast fails.
        this.service = ((MyApplication) context.getApplicationContext()).getSkyDriveService();
        this.sourceId = StreamCacheClient.stripScheme(uri);
    }

    @Override
    public InputStream openStream() {
        InputStream is = null;
        try {
            LiveConnectClient connectClient = service.getConnectClient(context);
            // A blocking call that waits for the metadata, so openStream has to run off the UI
            // thread.
            LiveOperation operation = connectClient.get(sourceId);
            JSONObject result = operation.getResult();
            // On an API error the code and message are only logged, and openStream returns null.
            if (result.has("error")) {
                JSONObject error = result.optJSONObject("error");
                String message = error.optString("message");
                String code = error.optString("code");
                LogUtil.debug(logTag, code + ": " + message);
            } else {
                // getString throws if the result has no "source", and that exception reaches the
                // caller through rethrow.
                String uri = result.getString("source");
                client = new URLConnectionClient();
                URLConnectionClient.URLRequest request = new URLConnectionClient.URLRequest(new URL(uri));
                URLConnectionClient.URLResponse response = client.execute(request);
                totalSize = response.getContentLength();
                is = response.getInputStream();
            }
        } catch (Throwable e) {
            // rethrow always throws, so this outer throw only satisfies the compiler; checked and
            // unchecked errors both propagate unwrapped.
            throw SkyDriveDownloadTask.<RuntimeException>rethrow(e);
        }
        return is;
    }

    @Override
    public void release() {
        if (client != null) {
            client.disconnect();
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
