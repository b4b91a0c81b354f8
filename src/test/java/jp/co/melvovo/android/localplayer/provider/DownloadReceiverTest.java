/*
 * Tests that a completed download broadcast for a tracked cache download moves the downloaded file
 * into its cache path and clears its DownloadManager entry. The test writes the file into the
 * Music folder, enqueues a matching request, records both in the download table, and broadcasts
 * completion. It then runs the service the receiver started by hand and checks the file, the queue
 * and that the service stopped itself.
 */
package jp.co.melvovo.android.localplayer.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.db.JustPlayerDatabaseHelper;
import standin.server.StandinServer;

/** A finished cache download: the broadcast moves the file from the Music folder into the cache. */
@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards; the server root and the cache
     * target both live in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs even when an assertion fails, so a started server never carries over into the next
     * test.
     */
    @After
    public void stopServer() {
        StandinServer.stop();
    }

    @Test
    public void completedCacheDownloadIsMovedIntoTheCacheAndItsEntryRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The public Music folder may not exist yet, and the write below would fail without it.
        music.mkdirs();
        File downloaded = new File(music, "song.mp3");
        Files.write(downloaded.toPath(), "song-data".getBytes());
        String base = StandinServer.start(tmp.getRoot());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(base + "/song.mp3"))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "song.mp3"));
        // The file is expected at this path once the service finishes.
        File cache = new File(tmp.getRoot(), "cache/7.mp3");
        ContentValues row = new ContentValues();
        row.put("download_id", id);
        row.put("media_id", 7);
        row.put("local_uri", "song.mp3");
        row.put("remote_uri", cache.getPath());
        row.put("type", 0);
        row.put("status", 0);
        JustPlayerDatabaseHelper helper = new JustPlayerDatabaseHelper(app);
        helper.getWritableDatabase().insert("download", null, row);
        // The helper is closed so the receiver's code opens the database by itself.
        helper.close();

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the main looper until idle so the receiver handles the queued broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service by itself, so it is built from the captured
        // intent and given one start command.
        DownloadReceiver.MyDownloadService service = Robolectric
                .buildService(DownloadReceiver.MyDownloadService.class, started).create().startCommand(0, 1).get();

        assertEquals("song-data", new String(Files.readAllBytes(cache.toPath())));
        assertFalse(downloaded.exists());
        // A count of zero means the download entry was removed after the move.
        assertEquals(0, shadowOf(dm).getRequestCount());
        // The service stops itself once the work is done.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
