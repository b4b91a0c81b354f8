/*
 * Streams a Google Drive file over HTTP, using the authorized request factory of the application's
 * shared GoogleDriveService. openStream runs a GET with 5-second connect and read timeouts and
 * returns the response body. It takes totalSize from the Content-Length header, or from a file
 * metadata lookup when the size is still not positive. release disconnects the response held since
 * openStream.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.model.File;
import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.io.InputStream;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.net.MediaDownloader.DownloadTask;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;

public class GoogleDriveDownloadTask extends DownloadTask
{
    private String url2;
    private GoogleDriveService service;
    private HttpResponse response;
    
    public GoogleDriveDownloadTask(final Context context, final Params params, final String s) {
        super(context, params, s);
        // The source with its scheme stripped serves both as the request URL and as the key for
        // the metadata lookup.
        this.url2 = StreamCacheClient.stripScheme(s);
        this.service = ((MyApplication) context.getApplicationContext()).getGoogleDriveService();
    }
    
    @Override
    public InputStream openStream() throws IOException {
        final HttpRequest buildGetRequest = this.service.getDriveService(this.context).getRequestFactory().buildGetRequest(new GenericUrl(this.url2));
        buildGetRequest.setConnectTimeout(5000);
        buildGetRequest.setReadTimeout(5000);
        this.response = buildGetRequest.execute();
        InputStream content = null;
        if (this.response != null) {
            // When the header has no Content-Length, totalSize keeps whatever value it already
            // had.
            if (this.response.getHeaders() != null && this.response.getHeaders().getContentLength() != null) {
                this.totalSize = this.response.getHeaders().getContentLength();
            }
            // An unknown or zero size falls back to the Drive file metadata, which costs an extra
            // request.
            if (this.totalSize <= 0L) {
                final File fetchFileMetadata = GoogleDriveStreamClient.fetchFileMetadata(this.service, this.context, this.url2);
                if (fetchFileMetadata != null) {
                    this.totalSize = fetchFileMetadata.getFileSize();
                }
            }
            content = this.response.getContent();
        }
        return content;
    }
    
    @Override
    public void release() {
        if (this.response != null) {
            try {
                this.response.disconnect();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // Clearing the field in finally makes a second release do nothing, even if
                // disconnect threw.
                this.response = null;
            }
        }
    }
}
