/*
 * Drives LocalFileFragment inside SubMainActivity over a temporary external storage. Setup mounts
 * the folder, creates the songs through PlayerScreen with one-minute durations, adds folders, a
 * playlist and a cover, and dates the entries so the default sort is known. Each test taps rows by
 * their first text, waits for the fragment's loaders through settle(), and checks the shown names,
 * the queue in PlayOrderHelper or whether the service plays. The list reloads at most every 100
 * ms, which is why tap() sleeps first, and waitForQueue() keeps delivering until playback starts.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;

/**
 * The file browser as the drawer opens it, over a storage holding Music: the songs "one" and
 * "two" (1:00), a folder "sub", an empty folder, a cover image and the playlist "list.m3u".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class LocalFileFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Owns the app, the song files and the player service; tearDown destroys it.
     */
    private PlayerScreen screen;
    private File music;
    private SubMainActivity activity;
    private LocalFileFragment page;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // External storage points at the temporary folder and reports itself mounted, so the
        // browser finds Music under it.
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        music = tmp.newFolder("Music");
        screen = new PlayerScreen(music, "one", "two");
        for (File song : screen.songs) {
            // A duration of 60000 ms is what the rows show as 1:00.
            ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        }
        new File(music, "sub").mkdir();
        new File(music, "empty").mkdir();
        // The playlist names two.mp3 before one.mp3, so its tracks are listed in that order.
        Files.write(new File(music, "list.m3u").toPath(), "#EXTM3U\ntwo.mp3\none.mp3\n".getBytes());
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(new File(music, "cover.png"));
        cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // oldest first (the default sort)
        String[] order = { "sub", "empty", "one.mp3", "two.mp3", "list.m3u" };
        for (int i = 0; i < order.length; i++) {
            // Modification times one second apart give the oldest-first order sub, empty, one.mp3,
            // two.mp3, list.m3u.
            new File(music, order[i]).setLastModified(1000000000000L + i * 1000L);
        }

        Intent intent = new Intent(screen.app, SubMainActivity.class)
                .putExtra("fragment.name", "fragment.name.localfile");
        activity = Robolectric.buildActivity(SubMainActivity.class, intent).setup().get();
        // The fragment sits in R.id.container; list is its RecyclerView, which row() and names()
        // read.
        page = (LocalFileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        list = (RecyclerView) page.getView().findViewById(R.id.recyclerview);
        // Waits for the first load, so every test starts from the root listing.
        settle();
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    @Test
    public void theRootListsItsFoldersAndTheStorageShortcut() throws Exception {
        List<String> expected = new ArrayList<String>();
        expected.add(" (storage)");
        // The expected root is the storage shortcut plus every directory under the filesystem
        // root, so the count depends on the machine running the test.
        for (File file : new File("/").listFiles()) {
            if (file.isDirectory()) {
                expected.add(file.getName());
            }
        }
        List<String> shown = new ArrayList<String>();
        for (RecyclerItem item : page.adapter.getItems()) {
            shown.add(item.getTitle());
        }
        // The size check plus containsAll compares the two sets without relying on their order.
        assertEquals(expected.size(), shown.size());
        assertTrue(shown.containsAll(expected));
        // The storage shortcut must be the first row.
        assertEquals(" (storage)", names().get(0));
    }

    @Test
    public void aFolderListsItsFoldersSongsAndPlaylists() throws Exception {
        openMusic();
        // Songs show as title and album and other entries by name, in the order set in setUp;
        // cover.png gets no row.
        assertEquals(Arrays.asList("Current folder", "Music", "sub", "empty", "one - Album", "two - Album", "list.m3u"), names());
        assertEquals("1:00", ((TextView) row("one - Album").findViewById(R.id.text_duration)).getText().toString());
        assertEquals("one.mp3", ((TextView) row("one - Album").findViewById(R.id.text_contents)).getText().toString());
    }

    @Test
    public void backGoesUpAFolder() throws Exception {
        openMusic();
        // Each back press goes up one level: first to the storage listing that shows Music, then
        // to the root, and from the root it closes the activity.
        activity.onBackPressed();
        settle();
        assertTrue(names().contains("Music"));
        activity.onBackPressed();
        settle();
        assertEquals(" (storage)", names().get(0));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapOnASongQueuesAndPlaysIt() throws Exception {
        openMusic();
        tap("two - Album");
        waitForQueue();
        screen.deliver();
        assertEquals("two", PlayOrderHelper.getCurrentTrack(activity).getTitle2());
        assertTrue(screen.service.get().getMediaController().isPlaying());
    }

    @Test
    public void aTapOnAnUntaggedSongQueuesAndPlaysItUnderItsFileName() throws Exception {
        File song = new File(music, "plain.mp3");
        // 256 zero bytes with no tags registered; the media player is given a 60000 ms duration so
        // playback can start, and the title must be the file name.
        Files.write(song.toPath(), new byte[256]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen.app, Uri.fromFile(song)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        openMusic();
        tap("plain.mp3");
        waitForQueue();
        screen.deliver();
        assertEquals("plain.mp3", PlayOrderHelper.getCurrentTrack(activity).getTitle2());
        assertTrue(screen.service.get().getMediaController().isPlaying());
    }

    @Test
    public void aPlaylistFileListsItsTracksAndQueuesThem() throws Exception {
        openMusic();
        tap("list.m3u");
        // Opening the playlist lists its tracks in file order, two before one.
        assertEquals(Arrays.asList("Current folder", "list.m3u", "two - Album", "one - Album"), names());

        activity.onBackPressed();
        settle();
        // A long press opens the action mode whose replace-playlist item queues the playlist's
        // tracks.
        row("list.m3u").performLongClick();
        page.getActionMode().getMenu().performIdentifierAction(R.id.menu_sa_replace_playlist, 0);
        waitForQueue();
        screen.deliver();
        // The queue must hold exactly the two tracks, with two, the first in the file, current.
        assertEquals(2, PlayOrderHelper.findMaxIndex(activity, null, null, null));
        assertEquals("two", PlayOrderHelper.getCurrentTrack(activity).getTitle2());
    }

    @Test
    public void theFolderCoverShowsOnThePlaylistTracks() throws Exception {
        openMusic();
        tap("list.m3u");
        ImageView art = (ImageView) row("one - Album").findViewById(R.id.image_art);
        // The art view's tag must hold the URI of the folder's cover.png, applied to a track
        // listed from the playlist.
        assertEquals(Uri.fromFile(new File(music, "cover.png")).toString(), art.getTag());
    }

    @Test
    public void anEmptyFolderShowsAnEmptyList() throws Exception {
        openMusic();
        tap("empty");
        // Only the header and the folder name show, with no rows for contents.
        assertEquals(Arrays.asList("Current folder", "empty"), names());
    }

    private void openMusic() throws Exception {
        tap(" (storage)");
        tap("Music");
    }

    private void tap(String name) throws Exception {
        // the list reloads at most every 100 ms
        Thread.sleep(120);
        row(name).performClick();
        settle();
    }

    /**
     * Polls every 10 ms, idling the main looper, until the fragment has no running loaders or 60 s
     * pass. It then idles 100 ms more so the list binds its rows.
     */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        do {
            Thread.sleep(10);
            PlayerScreen.idle(10);
        } while (page.getLoaderManager().hasRunningLoaders() && System.currentTimeMillis() < end);
        PlayerScreen.idle(100);
    }

    /** Waits for the task to fill the queue in the background and the service to play it. */
    private void waitForQueue() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // The loop ends when the service plays or after 60 s; the caller's assertions report a
        // timeout.
        while (!screen.service.get().getMediaController().isPlaying() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            screen.deliver();
        }
    }

    /**
     * Only rows attached to the RecyclerView are searched; a missing name fails with the names
     * that are shown.
     */
    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(name(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + names());
    }

    /** The first text of each row: a file or folder name, a song's title, a header. */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = name(list.getChildAt(i));
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Searches depth first and returns the first TextView text found, or null for a view with no
     * TextView inside.
     */
    private static String name(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String name = name(((ViewGroup) view).getChildAt(i));
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }
}
