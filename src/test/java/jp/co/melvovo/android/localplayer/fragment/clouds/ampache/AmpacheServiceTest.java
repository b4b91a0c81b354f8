/*
 * Tests the Ampache path end to end. It writes two WAV files into a temporary music folder, starts
 * StandinServer over them, signs in through AmpacheService and pages the song list. It then
 * inserts a play-order row and fetches that track through the app's loopback StreamMediaServer.
 * The first full read fills the cache file named by the row's ampache key, and a later ranged
 * request for the same row is expected to come back as 206 with the cached bytes. Both servers are
 * process-wide, so tearDown stops them after every test.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.StreamMediaServer;
import jp.co.melvovo.android.localplayer.util.Environments;
import standin.server.StandinServer;

/** Ampache through the app's service and the loopback proxy, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AmpacheServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Robolectric application; it hands out the AmpacheService, the proxy and the content
     * resolver that the test drives.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Both servers are stopped here, so their ports and threads do not carry into the next
        // test even when an assertion fails midway.
        app.getStreamMediaServer().stop();
        StandinServer.stop();
    }

    /** An 8 kHz, 8-bit mono WAV of the given samples. */
    private static byte[] wav(int samples, int step) {
        // There are 44 header bytes, then one byte per sample, so wav(120000, 3) is 120044 bytes
        // long.
        byte[] b = new byte[44 + samples];
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 44 + samples - 8 = 36 + samples.
        // The fields that follow are a 16-byte fmt chunk, PCM format 1, one channel, 8000 samples
        // and 8000 bytes per second, block align 1, 8 bits per sample, and then the data length.
        h.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        // Each sample byte is (index * step) cut to a byte, so files made with different steps
        // differ and a wrong byte range fails assertArrayEquals.
        for (int i = 44; i < b.length; i++) {
            b[i] = (byte) (i * step);
        }
        return b;
    }

    private static byte[] read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            // Reads until end of stream (-1), so the whole body is collected however it arrives.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 60 s, sleeping 20 ms and draining the main looper each round so that
        // callbacks posted there can run.
        for (long end = System.currentTimeMillis() + 60000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout this final check fails the test instead of letting the caller continue.
        assertTrue(done.call());
    }

    /** authenticate() as the login form calls it; the error it reports, or null on success. */
    private Throwable signIn(AmpacheService service, String url, String password) throws Exception {
        // The outcome goes into a one-element array that the anonymous callback can write. It
        // stays null until either callback fires, and that is what waitFor polls.
        final Object[] result = new Object[1];
        service.authenticate(url, "/server/xml.server.php", "user", password, new AmpacheService.AmpacheCallback() {
            public void onSuccess() {
                result[0] = "ok";
            }

            public void onError(Throwable throwable) {
                result[0] = throwable;
            }
        });
        waitFor(() -> result[0] != null);
        // "ok" marks success and maps to null; the Throwable from onError is returned so the
        // caller can assert on it.
        return result[0] instanceof Throwable ? (Throwable) result[0] : null;
    }

    private HttpURLConnection get(Uri uri, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // Every request carries a Range header, as a streaming player sends.
        c.setRequestProperty("Range", range);
        return c;
    }

    @Test
    public void anUnreachableServerIsRefusedAndASeekIsAnsweredFromTheCache() throws Exception {
        File music = tmp.newFolder("music");
        File album = new File(music, "Band/Record");
        assertTrue(album.mkdirs());
        byte[] first = wav(120000, 3);
        byte[] second = wav(30000, 7);
        Files.write(new File(album, "01 First.wav").toPath(), first);
        Files.write(new File(album, "02 Second.wav").toPath(), second);
        String base = StandinServer.start(music, "user", "secret");
        AmpacheService service = app.getAmpacheService();

        // sign in: a server that does not answer is refused, the right one saved as the login form saves it
        assertNotNull(signIn(service, "http://127.0.0.1:1", "secret"));
        assertNull(signIn(service, base, "secret"));
        // The credentials are set and saved as the login form does, so the song request and the
        // key below run on the stored configuration.
        service.setServerUrl(base);
        service.setUserId("user");
        service.setPassword("secret");
        service.saveConfig(null);

        // the song list, as the Ampache screen pages it
        AmpacheService.AmpacheHandler songs = service.request("songs", null, 0, service.getLimit());
        assertEquals(2, songs.items.size());
        AmpacheSong one = (AmpacheSong) songs.items.get(0);
        // The expected tags follow the folder layout Band/Record/01 First.wav, with the number
        // prefix gone from the title.
        assertEquals("First", one.getTitle2());
        assertEquals("Band", one.getArtist());
        assertEquals("Record", one.getAlbum());

        // the song's row in the play order, asked of the proxy as the player asks it
        String key = StreamCacheClient.ampacheKey + "://" + service.getServerUrl() + "/" + one.id;
        ContentValues row = new ContentValues();
        row.put("f_index", 1);
        row.put("f_play_index", 1);
        row.put("f_uri", key);
        row.put("f_mime", "audio/x-wav");
        row.put("f_title", one.getTitle2());
        row.put("f_duration", 15000);
        row.put("f_control", 0);
        // The provider returns a URI ending in the new row id, which is later used as the proxy
        // path.
        long id = ContentUris.parseId(app.getContentResolver().insert(PlayOrderContentProvider.playOrderUri, row));
        StreamMediaServer proxy = app.getStreamMediaServer();
        proxy.start();
        Uri uri = proxy.getTrackUri(app, PlayOrderHelper.findTrackById(app, id));
        assertEquals("127.0.0.1", uri.getHost());
        // A read from byte 0 must return exactly the server's bytes; this read is what fills the
        // cache.
        assertArrayEquals(first, read(get(uri, "bytes=0-")));
        File cache = Environments.getCacheFile(app, key);
        // The cache is written in the background, so the test waits until it holds all 120044
        // bytes before comparing.
        waitFor(() -> cache.length() == first.length);
        assertArrayEquals(first, Files.readAllBytes(cache.toPath()));

        // a seek is then answered from the cache file: the rest from the asked offset, dated this year
        HttpURLConnection seek = get(Uri.parse("http://127.0.0.1:" + proxy.getPort() + "/" + id), "bytes=1000-");
        // Expects 206 Partial Content with bytes 1000 to the end, 119044 bytes for this file.
        assertEquals(206, seek.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(first, 1000, first.length), read(seek));
        // The HTTP date format puts the year between spaces; the header is also the assertion
        // message, so a failure shows it.
        assertTrue(seek.getHeaderField("Date"),
                seek.getHeaderField("Date").contains(" " + Calendar.getInstance().get(Calendar.YEAR) + " "));
    }
}
