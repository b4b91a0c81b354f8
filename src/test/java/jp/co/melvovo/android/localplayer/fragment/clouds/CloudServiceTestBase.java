/*
 * Builds a music folder in a temporary directory and serves it through StandinServer with a fixed
 * user name and password, after setting a cloud's flag. Also offers a polling wait for work
 * finished on other threads. The two songs are small WAV files built in memory, so tests can
 * compare served and cached bytes exactly.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import standin.server.StandinServer;

/**
 * What the cloud tests share: a music folder on the stand-in server ("01 First.wav" and
 * "Sub/02 Second.wav"), and waiting for the background work.
 */
public abstract class CloudServiceTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * wav(60000, 3) is 60044 bytes: a 44-byte header and 60000 one-byte samples.
     */
    protected final byte[] first = wav(60000, 3);
    protected final byte[] second = wav(20000, 7);

    @After
    public void tearDown() {
        // The app's stream server is stopped as well as StandinServer, so the next test can start
        // both again.
        app.getStreamMediaServer().stop();
        StandinServer.stop();
    }

    /** Unlocks the cloud with its purchase flag and serves the music folder; the base URL. */
    protected String startServer(String accessFlag) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(accessFlag, true).commit();
        // TemporaryFolder refuses a folder that already exists, so this can run only once per
        // test.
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
        // Header fields in order: RIFF size 36 + samples (the file length minus 8), fmt size 16,
        // PCM format 1, one channel, 8000 Hz, byte rate 8000 since each sample is one byte, block
        // align 1, 8 bits, then the data size.
        h.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        for (int i = 44; i < b.length; i++) {
            // The pattern starts at index 44, so sample k is (44 + k) * step cut to a byte; with
            // step 3 the first sample is 132, stored as -124.
            b[i] = (byte) (i * step);
        }
        return b;
    }

    protected static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            // Idles the main looper each round, so results posted back from background threads get
            // run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is called once more, so a timeout fails here.
        assertTrue(done.call());
    }
}
