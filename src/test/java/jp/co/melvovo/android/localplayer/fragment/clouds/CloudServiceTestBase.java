package jp.co.melvovo.android.localplayer.fragment.clouds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;
import jp.co.melvovo.android.localplayer.net.StreamMediaServer;
import jp.co.melvovo.android.localplayer.util.Environments;
import standin.server.StandinServer;

/**
 * What the cloud service tests share: a music folder on the stand-in server ("01 First.wav" and
 * "Sub/02 Second.wav"), and a song played through the loopback proxy and downloaded to the cache
 * as the player and the download queue do it.
 */
public abstract class CloudServiceTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    protected final byte[] first = wav(60000, 3);
    protected final byte[] second = wav(20000, 7);

    @After
    public void tearDown() {
        app.getStreamMediaServer().stop();
        StandinServer.stop();
    }

    /** Unlocks the cloud with its purchase flag and serves the music folder; the base URL. */
    protected String startServer(String accessFlag) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(accessFlag, true).commit();
        File music = tmp.newFolder("music");
        assertTrue(new File(music, "Sub").mkdir());
        Files.write(new File(music, "01 First.wav").toPath(), first);
        Files.write(new File(music, "Sub/02 Second.wav").toPath(), second);
        return StandinServer.start(music, "user", "secret");
    }

    /** An 8 kHz, 8-bit mono WAV of the given samples. */
    private static byte[] wav(int samples, int step) {
        byte[] b = new byte[44 + samples];
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        for (int i = 44; i < b.length; i++) {
            b[i] = (byte) (i * step);
        }
        return b;
    }

    protected static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Puts the song at key into the play order and reads it from the proxy with a Range header, as
     * the player does: the bytes are the first song's, and the proxy's cache file then holds it all.
     */
    protected void assertPlaysFirst(String key) throws Exception {
        ContentValues row = new ContentValues();
        row.put("f_index", 1);
        row.put("f_play_index", 1);
        row.put("f_uri", key);
        row.put("f_mime", "audio/x-wav");
        row.put("f_title", "First");
        row.put("f_duration", 7500);
        row.put("f_control", 0);
        long id = ContentUris.parseId(app.getContentResolver().insert(PlayOrderContentProvider.playOrderUri, row));
        StreamMediaServer proxy = app.getStreamMediaServer();
        proxy.start();
        Uri uri = proxy.getTrackUri(app, PlayOrderHelper.findTrackById(app, id));
        assertEquals("127.0.0.1", uri.getHost());
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        c.setRequestProperty("Range", "bytes=0-");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
        assertArrayEquals(first, out.toByteArray());
        File cache = Environments.getCacheFile(app, key);
        waitFor(() -> cache.length() == first.length);
        assertArrayEquals(first, Files.readAllBytes(cache.toPath()));
    }

    /** Downloads the song at key with the download queue: the second song's bytes in the app's cache folder. */
    protected void assertDownloadsSecond(String key) throws Exception {
        MediaDownloader downloader = app.getStreamMediaServer().getMediaDownloader();
        assertTrue(downloader.download(app, key, "Second"));
        downloader.start();
        waitFor(() -> downloader.getTask(key) == null);
        File file = Environments.getFileForSource(app, key);
        assertEquals(Environments.getCacheDir(app), file.getParentFile());
        assertArrayEquals(second, Files.readAllBytes(file.toPath()));
    }
}
