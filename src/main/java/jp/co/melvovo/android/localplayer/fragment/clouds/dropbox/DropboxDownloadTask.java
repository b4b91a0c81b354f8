/*
 * Opens a download stream for a Dropbox file within MediaDownloader's task framework. The
 * constructor strips the scheme from the cache key to get the Dropbox path. openStream asks the
 * Dropbox API for a media link to that path, issues an HTTP GET, and on a 2xx status records
 * Content-Length as totalSize and returns the response body. release aborts the request and drains
 * the body on a separate thread.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import android.content.Context;

import com.dropbox.client2.DropboxAPI.DropboxLink;
import com.dropbox.client2.exception.DropboxException;
import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.io.InputStream;

import jp.co.melvovo.android.localplayer.net.MediaDownloader.DownloadTask;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DropboxDownloadTask extends DownloadTask {
  private static final String TAG = DropboxDownloadTask.class.getSimpleName();
  private DropboxService service = new DropboxService();
  private HttpGet request;
  HttpResponse response;
  private String cacheKey;

  public DropboxDownloadTask(Context context, Params params, String cacheKey){
    super(context, params, cacheKey);
    // The superclass keeps the full key; the stripped form is the path later passed to media().
    this.cacheKey = StreamCacheClient.stripScheme(cacheKey);
  }
  
  @Override
  @SneakyThrows(DropboxException.class)
  public InputStream openStream() throws IOException {
    // A DropboxException from media() escapes unchecked through @SneakyThrows, although the method
    // declares only IOException.
    DropboxLink link = service.getApi(context).media(cacheKey, false);
    request = new HttpGet(link.url);
    response = service.createHttpClient(context).execute(request);
    // Integer division accepts 200 to 299 (206 / 100 = 2); a null response or any other status
    // returns null instead of throwing.
    if (response != null && response.getStatusLine().getStatusCode() / 100 == 2) {
      Header header = response.getFirstHeader("Content-Length");
      if (header != null) {
        // Integer.valueOf parses the header text; totalSize is 0 when the header is absent.
        totalSize = Integer.valueOf(header.getValue());
      } else {
        totalSize = 0;
      }
      final InputStream is = response.getEntity().getContent();
      return is;
    }else{
      return null;
    }
  }
  
  @Override
  public void release(){
    // The request is aborted first. The rest of the body is then consumed on a new thread so the
    // caller does not wait, and only that thread clears response afterwards.
    if (request != null) {
      request.abort();
      request = null;
    }
    if (response != null && response.getEntity() != null) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            response.getEntity().consumeContent();
          } catch (IOException e) {
            // ignore
          }finally{
            response = null;
          }
        }
      }).start();
    }
    
  }
}
