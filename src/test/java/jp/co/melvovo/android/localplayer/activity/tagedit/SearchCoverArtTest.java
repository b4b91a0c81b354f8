/*
 * Tests the cover-art search started from the menu of the now-playing page. setUp lays out a
 * served Artist/Album folder with a track and a cover file, starts StandinServer on the folder two
 * levels up, and queues an untagged song behind the screen's "one". Each test plays one song, taps
 * the search item, and then polls the f_albumart column of the song's rows in the play-order and
 * cache-index tables until it is set or the error toast shows. On success the stored URL is opened
 * and its bytes are compared with the cover file.
 */
package jp.co.melvovo.android.localplayer.activity.tagedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import standin.server.StandinServer;

/**
 * The now-playing page's cover search, against the stand-in last.fm serving Artist/Album with a
 * cover file; the songs of the player screen are tagged artist "Artist", album "Album".
 */
@RunWith(RobolectricTestRunner.class)
public class SearchCoverArtTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlayerScreen screen;
    private MainActivity activity;
    private File cover;

    @Before
    public void setUp() throws Exception {
        // The server gets the folder above Artist, so the cover sits at Artist/Album/cover.jpg
        // relative to what it serves.
        File album = new File(tmp.newFolder("served"), "Artist/Album");
        album.mkdirs();
        Files.write(new File(album, "01 one.mp3").toPath(), new byte[256]);
        cover = new File(album, "cover.jpg");
        // Any bytes would do here: the success test only checks that the fetched image equals
        // exactly what was written.
        Files.write(cover.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        StandinServer.start(album.getParentFile().getParentFile());
        File music = tmp.newFolder("music");
        // The screen runs on its own music folder, so screen.songs index 0 is "one" and the file
        // added below is index 1.
        screen = new PlayerScreen(music, "one");
        // a song with no artist or album tag
        File bare = new File(music, "bare.mp3");
        Files.write(bare.toPath(), new byte[256]);
        // Only a title is registered, so the retriever reports no artist or album for this path.
        ShadowMediaMetadataRetriever.addMetadata(bare.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "bare");
        // The shadow player gets the same 60 s media info for this file's data source, so it can
        // be played like the screen's own songs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen.app, Uri.fromFile(bare)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // It is appended before launch, which makes it index 1 for play(1) and for albumArt(...,
        // 1).
        screen.songs.add(bare);
        activity = screen.launch();
    }

    @After
    public void tearDown() {
        screen.destroy();
        // This stops whichever tree is being served, including the one the second test swaps in.
        StandinServer.stop();
    }

    @Test
    public void findsTheServedImageAndStoresItAsTheAlbumArt() throws Exception {
        searchForThePlayingSong(0);
        // The search finishes in the background, so the test polls until the queue row has a
        // value.
        EditTagActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return albumArt(PlayOrderContentProvider.playOrderUri, 0) != null;
            }
        });
        String url = albumArt(PlayOrderContentProvider.playOrderUri, 0);
        // The same URL must be written to the song's row in the queue and to its row in the
        // library.
        assertEquals(url, albumArt(PlayOrderContentProvider.cacheIndexUri, 0));
        // Fetching the URL checks that it leads back to the served file, not just that some string
        // was stored.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(cover.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void noTagsOrAnUnknownAlbumLeaveTheRowsAndSaySo() throws Exception {
        // The message is read from resources, so the comparison follows whatever text the app
        // shows.
        String fails = activity.getString(R.string.error_albumart);
        searchForThePlayingSong(1);
        EditTagActivityTest.waitFor(toastShown(fails));
        // A failed search must leave both rows unset, not just show the toast.
        assertNull(albumArt(PlayOrderContentProvider.playOrderUri, 1));
        assertNull(albumArt(PlayOrderContentProvider.cacheIndexUri, 1));

        // This clears the toast record so the next wait cannot be met by the first failure's
        // toast.
        ShadowToast.reset();
        // a tagged song the server does not know
        StandinServer.start(tmp.newFolder("empty"));
        // Song 0 carries the tags, but the newly served empty folder has no Artist/Album in it.
        searchForThePlayingSong(0);
        EditTagActivityTest.waitFor(toastShown(fails));
        assertNull(albumArt(PlayOrderContentProvider.playOrderUri, 0));
        assertNull(albumArt(PlayOrderContentProvider.cacheIndexUri, 0));
    }

    /** Plays the song and taps the search item of the now-playing page's menu. */
    private void searchForThePlayingSong(int song) throws Exception {
        screen.play(song);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // This lets the page switch settle before the menu is tapped.
        PlayerScreen.idle(500);
        shadowOf(activity).clickMenuItem(R.id.action_tagsearch);
    }

    private static Callable<Boolean> toastShown(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /**
     * It reads f_albumart from the row whose f_uri is the file URI of screen.songs[song], and
     * returns null while the column is unset, which both the polls and assertNull rely on.
     */
    private String albumArt(Uri table, int song) {
        try (Cursor c = activity.getContentResolver().query(table, new String[] { "f_albumart" },
                "f_uri = ?", new String[] { Uri.fromFile(screen.songs.get(song)).toString() }, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
