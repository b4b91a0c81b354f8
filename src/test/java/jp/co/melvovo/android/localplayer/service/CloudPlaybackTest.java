package jp.co.melvovo.android.localplayer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.fragment.clouds.CloudServiceTestBase;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.Environments;

/**
 * Dropbox tracks (the stand-in server behind them) in the player: streamed through the loopback
 * proxy, which fills the cache as it streams, and downloaded into the cache when queued with auto-download on.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPlaybackTest extends CloudServiceTestBase {
    /**
     * FIRST lies at the root of the Dropbox tree and SECOND in the Sub folder.
     * Environments.getCacheFile maps each one to its own cache file.
     */
    private static final String FIRST = StreamCacheClient.dropboxKey + ":///01 First.wav";
    private static final String SECOND = StreamCacheClient.dropboxKey + ":///Sub/02 Second.wav";

    /**
     * Shadows of every MediaPlayer the service creates, filled by the create listener so that the
     * test can find the one that is really playing.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Test
    public void streamsPlayThroughTheProxyAndQueuedOnesAreDownloaded() throws Exception {
        startServer("dropbox_access");
        app.getDropboxService().authenticate(app);
        assertTrue(app.getDropboxService().isLinked(app));
        // Any source, the loopback URL included, is taken as media 10000 long with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create();
        try {
            // auto-download (a premium option) fetches a cloud track as soon as it is queued
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("premium_settings", true)
                    .putBoolean("key.general.autodownload", true).commit();
            queue(service, RegisterType.Add, SECOND);
            File second = Environments.getCacheFile(app, SECOND);
            // The download finishes off the test thread, so the test waits until the cache file
            // reaches the full expected size before comparing its bytes.
            waitFor(() -> second.length() == this.second.length);
            assertArrayEquals(this.second, Files.readAllBytes(second.toPath()));

            // without it, the track plays from the proxy, which fills the cache as it streams
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key.general.autodownload", false)
                    .commit();
            // Replace swaps the whole queue for FIRST, which then starts. The loop below keeps the
            // last player it finds really playing.
            queue(service, RegisterType.Replace, FIRST);
            Uri source = null;
            for (ShadowMediaPlayer p : players) {
                if (p.isReallyPlaying()) {
                    source = p.getSourceUri();
                }
            }
            // The player gets the proxy's loopback address, not the server's.
            assertEquals("127.0.0.1", source.getHost());
            // Reading from byte 0 streams the whole file through the proxy. This is also the read
            // that fills the cache checked next.
            assertArrayEquals(first, read(source, 0));
            // The local first is the cache file, while this.first is the expected content from the
            // base class.
            File first = Environments.getCacheFile(app, FIRST);
            waitFor(() -> first.length() == this.first.length);
            // played again and sought, the cached file is served from the seek point to its end
            int seek = this.first.length - 5000;
            assertArrayEquals(Arrays.copyOfRange(this.first, seek, this.first.length), read(source, seek));
        } finally {
            service.destroy();
        }
    }

    /**
     * Wraps a uri in the RecyclerItem that RegisterPlayOrderTask takes, titled by its last path
     * segment, for example "02 Second.wav" for SECOND.
     */
    private static RecyclerItem item(String uri) {
        MediaMetaInfo track = new MediaMetaInfo();
        track.setUri(uri);
        track.setTitle(Uri.parse(uri).getLastPathSegment());
        return new RecyclerItem(track);
    }

    /**
     * get() waits for the task to finish, and the idle then runs its main-thread completion. After
     * that, every Intent started so far goes to the service in order. A last idle runs whatever
     * those commands posted.
     */
    private void queue(ServiceController<MediaPlayerService> service, RegisterType type, String uri)
            throws Exception {
        new RegisterPlayOrderTask(app, null, null, type).execute(item(uri)).get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a URL from byte from to the end of the file.
     */
    private static byte[] read(Uri uri, int from) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // The open-ended range bytes=from- asks for everything from that offset on; the seek
        // assertion relies on the proxy honouring it.
        c.setRequestProperty("Range", "bytes=" + from + "-");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
