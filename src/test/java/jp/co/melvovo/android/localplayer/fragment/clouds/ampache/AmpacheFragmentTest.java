/*
 * Runs AmpacheFragment inside SubMainActivity against a StandinServer music tree of four songs in
 * three albums by two artists, a playlist and a video. setUp saves the account with a page limit
 * of 2, so every multi-item listing needs more than one page. Tests switch categories through the
 * toolbar menu, open albums and artists, search, play, download and queue a playlist. Rows come
 * off a hand-laid-out RecyclerView and the play queue off the content provider. AmpacheService
 * keeps its last authentication time in a static field, so setUp and tearDown reset it by
 * reflection to make each test sign in to its own server.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.util.Environments;
import standin.server.StandinServer;

/**
 * The Ampache screen as the drawer opens it, against the stand-in server: two artists, three albums,
 * a playlist and a video, listed two to a page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AmpacheFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlayerScreen screen;
    private MyApplication app;
    private ActivityController<SubMainActivity> controller;
    /**
     * Shadow players in creation order, filled by the listener set in setUp and scanned by
     * playing().
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private File music;

    @Before
    public void setUp() throws Exception {
        // Any source gets a 10000 ms duration and no preparation delay, so the shadow player
        // accepts the local proxy URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        screen = new PlayerScreen(tmp.getRoot());
        // Cast to MyApplication for getAmpacheService and getStreamMediaServer.
        app = (MyApplication) screen.app;
        music = tmp.newFolder("music");
        // Sizes grow with fill, from 4000 to 7000 bytes, so each song's bytes differ and the
        // byte-compare tests catch a wrong song.
        song("Alpha/First Album/01 One.wav", 1);
        song("Alpha/First Album/02 Two.wav", 2);
        song("Alpha/Second Album/01 Three.wav", 3);
        song("B/Third Album/01 Four.wav", 4); // a one-letter name heads its own section
        // Four comes before Two here, the order aPlaylistQueuesItsOwnSongs expects in the queue.
        Files.write(new File(music, "Mix.m3u").toPath(), "B/Third Album/01 Four.wav\nAlpha/First Album/02 Two.wav\n".getBytes());
        // 100 zero bytes; only the file's name and type are checked, in the videos listing.
        Files.write(new File(music, "Clip.mp4").toPath(), new byte[100]);
        String base = StandinServer.start(music, "user", "secret");
        // Reset after the server starts and before the account is saved, so the test's first
        // request authenticates afresh.
        endSession();

        // the account as the sign-in form saves it, two items to a page
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key.general.enable.ampache", true).commit();
        AmpacheService service = app.getAmpacheService();
        service.setServerUrl(base);
        service.setUserId("user");
        service.setPassword("secret");
        // With a limit of 2, the three albums, the four songs and an artist's three songs each
        // span two pages, which the expected lists rely on.
        service.setLimit(2);
        service.saveConfig(service.getServerId());
    }

    /** As at a start of the program: the session the service class keeps (with an earlier server) ends. */
    private static void endSession() throws Exception {
        Field lastAuth = AmpacheService.class.getDeclaredField("lastAuthTime");
        lastAuth.setAccessible(true);
        // setLong with a null target works only because the field is static, and its value would
        // otherwise carry over between tests in one JVM.
        lastAuth.setLong(null, 0);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared again so a later test does not inherit this test's session.
        endSession();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        screen.destroy();
        // Stops the app's stream server too, as this class has no base class to do it.
        app.getStreamMediaServer().stop();
        StandinServer.stop();
    }

    private void song(String path, int fill) throws Exception {
        File f = new File(music, path);
        f.getParentFile().mkdirs();
        // fill 1 gives 4000 bytes of i * 1, and fill 4 gives 7000 bytes of i * 4, each cut to a
        // byte.
        byte[] b = new byte[3000 + fill * 1000];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (i * fill);
        }
        Files.write(f.toPath(), b);
    }

    /** SubMainActivity with the Intent of the drawer's Ampache entry. */
    private SubMainActivity open() throws Exception {
        // No sign-in step: the account saved in setUp is what the screen uses.
        controller = Robolectric.buildActivity(SubMainActivity.class,
                new Intent(app, SubMainActivity.class).putExtra("fragment.name", "fragment.name.ampache")).setup();
        return controller.get();
    }

    private RecyclerView list() {
        // Found by the view id R.id.main_list, not through a fragment field.
        return (RecyclerView) controller.get().findViewById(R.id.main_list);
    }

    /** The rows on screen: the title, and " / " and the second line where there is one. */
    private List<String> rows() {
        PlayerScreen.idle(0);
        RecyclerView list = list();
        // Laid out by hand at 800 x 4000 so every row of these short lists is bound as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // textTitle wins over textName; a row titled First Album with contents Alpha (2) reads
            // "First Album / Alpha (2)".
            TextView title = (TextView) (row.findViewById(R.id.textTitle) != null ? row.findViewById(R.id.textTitle) : row.findViewById(R.id.textName));
            TextView contents = (TextView) row.findViewById(R.id.textContents);
            if (title == null) {
                continue; // the spaces above and below the list
            }
            // A row with empty contents is its title alone, as the section headers A and B are.
            rows.add(title.getText() + (contents != null && contents.length() > 0 ? " / " + contents.getText() : ""));
        }
        return rows;
    }

    /** Waits for the list the loader pages in, as it is shown at last. */
    private void assertRows(String expected) throws Exception {
        // Each poll calls rows(), which idles and lays the list out again.
        waitFor(() -> rows().toString().equals(expected));
        assertEquals(expected, rows().toString());
        // a reload is taken only 100 ms (real time) after the last one
        Thread.sleep(150);
    }

    /** Polls the condition, idling the main looper, for up to a minute. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            // Idles through PlayerScreen.idle(0) rather than the main looper directly.
            PlayerScreen.idle(0);
        }
        assertTrue(done.call());
    }

    private View row(String text) {
        // Reads the children from the last layout, so call it after rows() or assertRows; it
        // matches a title or name exactly, never the contents line.
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView title = (TextView) list().getChildAt(i).findViewById(R.id.textTitle);
            if (title == null) {
                title = (TextView) list().getChildAt(i).findViewById(R.id.textName);
            }
            if (title != null && title.getText().toString().equals(text)) {
                return list().getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + rows());
    }

    private void category(int menuId) throws Exception {
        Thread.sleep(150); // a moment after the last load, as a person taps
        // clickMenuItem returns false when nothing handles the id, which fails here.
        assertTrue(shadowOf(controller.get()).clickMenuItem(menuId));
    }

    private AmpacheFragment fragment() {
        return (AmpacheFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Long-presses the row and taps the action of the selection's menu. */
    private void selectAndRun(String text, int actionId) {
        row(text).performLongClick();
        AmpacheFragment fragment = fragment();
        // Uses the action mode the long press just started; without a selection, actionMode is
        // null.
        fragment.multiChoiceListener.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(actionId));
    }

    private static byte[] read(Uri uri) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns -1.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    private Uri playing() {
        for (ShadowMediaPlayer p : players) {
            // The first player really playing gives the source; null while none has started.
            if (p.isReallyPlaying()) {
                return p.getSourceUri();
            }
        }
        return null;
    }

    private List<String> queue() {
        List<String> titles = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(PlayOrderContentProvider.playOrderUri, new String[] {"f_title"},
                null, null, "f_index")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    @Test
    public void theCategoryMenuListsAlbumsArtistsPlaylistsSongsAndVideosPastThePageSize() throws Exception {
        open();
        // Albums are listed first, with artist and song count; three albums go past the page size
        // of 2.
        assertRows("[A, First Album / Alpha (2), Second Album / Alpha (1), B, Third Album / B (1)]");
        // The menu ids do not name the categories they open: by these rows, menu_sort_artist lists
        // artists, menu_sort_album playlists, menu_sort_albumkey songs and menu_sort_date videos.
        category(R.id.menu_sort_artist);
        assertRows("[A, Alpha / 2 albums 3 songs, B, B / 1 album 1 song]");
        category(R.id.menu_sort_album);
        assertRows("[Playlists, Mix / 2 songs]");
        category(R.id.menu_sort_albumkey);
        assertRows("[Songs, One / Alpha - First Album, Two / Alpha - First Album, Three / Alpha - Second Album,"
                + " Four / B - Third Album]");
        category(R.id.menu_sort_date);
        // The video's second line has an empty part before " - video/mp4", hence the two spaces.
        assertRows("[Videos, Clip /  - video/mp4]");
    }

    @Test
    public void anArtistOpensItsSongsAndAnAlbumItsOwn() throws Exception {
        open();
        assertRows("[A, First Album / Alpha (2), Second Album / Alpha (1), B, Third Album / B (1)]");
        row("First Album").performClick();
        // An album shows a Songs header, its artist's section and only its own songs.
        assertRows("[Songs, A, One / Alpha - First Album, Two / Alpha - First Album]");
        // Back returns to the album listing.
        controller.get().onBackPressed();
        assertRows("[A, First Album / Alpha (2), Second Album / Alpha (1), B, Third Album / B (1)]");
        category(R.id.menu_sort_artist);
        assertRows("[A, Alpha / 2 albums 3 songs, B, B / 1 album 1 song]");
        row("Alpha").performClick();
        // The artist's three songs span both albums and two pages.
        assertRows("[Songs, A, One / Alpha - First Album, Two / Alpha - First Album, Three / Alpha - Second Album]");
    }

    @Test
    public void anArtistOpenedAfterItsSecondAlbumListsEverySong() throws Exception {
        open();
        assertRows("[A, First Album / Alpha (2), Second Album / Alpha (1), B, Third Album / B (1)]");
        row("Second Album").performClick();
        assertRows("[Songs, A, Three / Alpha - Second Album]");
        controller.get().onBackPressed();
        category(R.id.menu_sort_artist);
        assertRows("[A, Alpha / 2 albums 3 songs, B, B / 1 album 1 song]");
        row("Alpha").performClick();
        // Having opened one album first must not limit the artist to that album's songs; all three
        // are expected.
        assertRows("[Songs, A, One / Alpha - First Album, Two / Alpha - First Album, Three / Alpha - Second Album]");
    }

    @Test
    public void searchFindsASongByTitle() throws Exception {
        open();
        category(R.id.menu_sort_albumkey);
        assertRows("[Songs, One / Alpha - First Album, Two / Alpha - First Album, Three / Alpha - Second Album,"
                + " Four / B - Third Album]");
        SearchView search = (SearchView) MenuItemCompat.getActionView(controller.get().toolbar.getMenu().findItem(R.id.menu_search));
        // false leaves the query unsubmitted, so the list must follow the typed text, and the
        // lowercase "thr" must still find Three.
        search.setQuery("thr", false);
        assertRows("[Songs, Three / Alpha - Second Album]");
    }

    @Test
    public void aTapQueuesTheSongAndPlaysItThroughTheProxy() throws Exception {
        open();
        category(R.id.menu_sort_albumkey);
        assertRows("[Songs, One / Alpha - First Album, Two / Alpha - First Album, Three / Alpha - Second Album,"
                + " Four / B - Third Album]");
        row("Three").performClick();
        waitFor(() -> {
            // Each poll also calls screen.deliver() until a shadow player is really playing.
            screen.deliver();
            return playing() != null;
        });
        Uri source = playing();
        assertEquals("[Three]", queue().toString());
        assertEquals("127.0.0.1", source.getHost());
        // Bytes read through the local proxy must equal the song file on disk.
        assertArrayEquals(Files.readAllBytes(new File(music, "Alpha/Second Album/01 Three.wav").toPath()), read(source));
    }

    @Test
    public void downloadPutsTheSongInTheCache() throws Exception {
        open();
        category(R.id.menu_sort_albumkey);
        assertRows("[Songs, One / Alpha - First Album, Two / Alpha - First Album, Three / Alpha - Second Album,"
                + " Four / B - Third Album]");
        // The song's path is the key that Environments.getFileForSource maps to the cache file.
        String key = ((AmpacheSong) fragment().adapter.getItem(list().getChildAdapterPosition(row("Four"))).getItem()).getPath();
        selectAndRun("Four", R.id.menu_add_ampache);
        File cached = Environments.getFileForSource(app, key);
        byte[] four = Files.readAllBytes(new File(music, "B/Third Album/01 Four.wav").toPath());
        // Waits until the cached file reaches the song's 7000 bytes.
        waitFor(() -> cached.length() == four.length);
        assertEquals(Environments.getCacheDir(app), cached.getParentFile());
        assertArrayEquals(four, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void aPlaylistQueuesItsOwnSongs() throws Exception {
        open();
        category(R.id.menu_sort_album);
        assertRows("[Playlists, Mix / 2 songs]");
        selectAndRun("Mix", R.id.ampache_ec_play_replace);
        waitFor(() -> queue().size() == 2);
        // The queue follows Mix.m3u's order, Four then Two.
        assertEquals("[Four, Two]", queue().toString());
    }
}
