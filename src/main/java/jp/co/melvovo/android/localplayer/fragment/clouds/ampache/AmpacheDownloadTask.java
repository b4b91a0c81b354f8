/*
 * Opens the byte stream of one Ampache song so the media downloader can save it. The constructor
 * keeps the stream URL without its scheme. openStream splits that into server address and song id,
 * asks AmpacheService for the song, and rebuilds its stream URL from server and id. It then opens
 * an HTTP connection to the song's genre value. The connection is kept in a field so release can
 * disconnect it once reading ends.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.content.Context;

import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient.URLRequest;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient.URLResponse;

public class AmpacheDownloadTask extends MediaDownloader.DownloadTask {
    private static final String logTag = AmpacheDownloadTask.class.getSimpleName();
    private AmpacheService ampacheService;
    private URLConnectionClient connectionClient;
    private String streamUrl;

    public AmpacheDownloadTask(Context context, Params params, String streamUrl) {
        super(context, params, streamUrl);
        this.ampacheService = new AmpacheService(context);
        this.streamUrl = StreamCacheClient.stripScheme(streamUrl);
    }

    @Override
    public InputStream openStream() throws IOException {
        // Splits at the last slash, so "host/ampache/42" gives address "host/ampache" and id "42".
        // A URL with no slash makes substring throw.
        int pos = streamUrl.lastIndexOf("/");
        String address = streamUrl.substring(0, pos);
        String mediaId = streamUrl.substring(pos + 1);

        ampacheService.setServerUrl(address);
        AmpacheService.AmpacheSongParser response = (AmpacheService.AmpacheSongParser)
                ampacheService.request("song", mediaId, 0, -1);

        InputStream inputStream = null;
        // When no song comes back, openStream returns null.
        if(response != null && response.items != null && response.items.size() > 0) {
            AmpacheSong ampacheSong = (AmpacheSong) response.items.get(0);

            ampacheSong.setStreamUrl(
                    StreamCacheClient.ampacheKey + "://" + ampacheService.getServerUrl() + "/" + ampacheSong.id);

            connectionClient = new URLConnectionClient();
            // the song's <url> (genre), as the stream client opens it
            URLRequest request = new URLRequest(new URL(ampacheSong.genre));
            URLResponse httpResponse = connectionClient.execute(request);
            this.totalSize = httpResponse.getContentLength();
            // A content length of zero or less falls back to the song's lastPlayed value.
            if (this.totalSize <= 0) {
                this.totalSize = ampacheSong.lastPlayed;
            }
            inputStream = httpResponse.getInputStream();
        }

        return inputStream;
    }
    @Override
    public void release() {
        // connectionClient stays null when no song was found or openStream never ran, and release
        // then does nothing.
        if(connectionClient != null) {
            connectionClient.disconnect();
        }
    }

}
