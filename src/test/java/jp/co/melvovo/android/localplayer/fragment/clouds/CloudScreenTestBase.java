/*
 * Drives a cloud's folder screen end to end under Robolectric. A subclass supplies the cloud's
 * four preference and screen names and its sign-in. Each test opens SubMainActivity on that
 * cloud's fragment and checks listing, sorting, folder navigation, playback, playlist queueing and
 * cache download against the folder the server holds. Setup adds a third song and a playlist to
 * the base class's music folder and stamps modification times so the date order is fixed. Helpers
 * lay the RecyclerView out by hand to read its rows, poll until the asynchronous loader catches
 * up, and read the play queue straight from the content provider.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.fragment.FolderSelectionFragment;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.util.Environments;

/**
 * The jobs of a cloud's screen as the drawer opens it, against the stand-in server's folder: "Sub/"
 * with "02 Second.wav", "01 First.wav", "03 Third.wav" and "list.m3u" (Third, then First), each
 * modified on another day.
 */
@Config(qualifiers = "w400dp-h2000dp")
public abstract class CloudScreenTestBase extends CloudServiceTestBase {
    /**
     * Follows the byDate array in setUpScreen, whose entries get later modification times as the
     * index grows, so the earliest-modified entry is listed first.
     */
    protected static final String BY_DATE = "[03 Third.wav, Sub, list.m3u, 01 First.wav]";
    /**
     * In plain character order the capital S of Sub would sort before list.m3u, yet the expected
     * order puts the folder last.
     */
    protected static final String BY_NAME = "[01 First.wav, 03 Third.wav, list.m3u, Sub]";
    /**
     * Contents of 03 Third.wav, filled in setUpScreen with i * 5 cut to a byte; its 5000-byte
     * length is what the cache test waits for.
     */
    protected final byte[] third = new byte[5000];
    protected PlayerScreen screen;
    protected ActivityController<SubMainActivity> controller;
    /**
     * Every shadow media player the app creates, in creation order, collected by the listener set
     * in setUpScreen and scanned by playing().
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The purchase flag, the settings switch, the drawer entry and the "fragment.name" of the cloud. */
    protected abstract String[] names();

    /** Signs in the way the settings screen does. */
    protected abstract void signIn() throws Exception;

    @Before
    public void setUpScreen() throws Exception {
        // Gives any source a 10000 ms duration and no preparation delay, so the shadow player
        // accepts whatever URL the app hands it, including the local proxy's.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        screen = new PlayerScreen(tmp.getRoot());
        // Must come before the writes below: it creates the music folder, puts 01 First.wav and
        // Sub/02 Second.wav in it and sets names()[0].
        startServer(names()[0]);
        File music = new File(tmp.getRoot(), "music");
        for (int i = 0; i < third.length; i++) {
            third[i] = (byte) (i * 5);
        }
        // Written after the server has started, into the folder it serves; the listings the tests
        // expect include these files.
        Files.write(new File(music, "03 Third.wav").toPath(), third);
        Files.write(new File(music, "list.m3u").toPath(), "03 Third.wav\n01 First.wav\n".getBytes());
        String[] byDate = {"03 Third.wav", "Sub", "list.m3u", "01 First.wav"};
        // Index i gets i days after the base time, so Third is the oldest entry and First the
        // newest; the Sub folder takes part in the date order too.
        for (int i = 0; i < byDate.length; i++) {
            // 2020-01-01 (a Wednesday) and the days after, at noon
            assertTrue(new File(music, byDate[i]).setLastModified(1577880000000L + i * 86400000L));
        }
        // names()[1], the settings switch, is turned on here for every test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(names()[1], true).commit();
    }

    @After
    public void tearDownScreen() {
        // Null when a test never built SubMainActivity, as in the purchase-flag test that only
        // launches MainActivity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        screen.destroy();
    }

    /** Signs in and opens the screen with the Intent of the drawer's entry. */
    protected SubMainActivity open() throws Exception {
        // Sign-in comes before the activity is built, so the fragment created in setup() already
        // finds the account.
        signIn();
        controller = Robolectric.buildActivity(SubMainActivity.class,
                new Intent(app, SubMainActivity.class).putExtra("fragment.name", names()[3])).setup();
        return controller.get();
    }

    /** The screen's list. */
    protected RecyclerView list() {
        // The fragment in R.id.container must be a FolderSelectionFragment; its recyclerView field
        // is read directly.
        return ((FolderSelectionFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container)).recyclerView;
    }

    /** The rows on screen: a folder's or file's name, a song's file name, else the row's title. */
    protected List<String> rows() {
        PlayerScreen.idle(0);
        RecyclerView list = list();
        // A fixed 800 x 4000 pass lays the list out by hand so its rows become child views; the
        // tall height lets every row of these short listings be bound, since only children are
        // read.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first non-empty of these views names the row, so a name beats contents and
            // contents beat a title; a row with none of them adds nothing.
            for (int id : new int[] {R.id.textName, R.id.text_name, R.id.textContents, R.id.text_contents, R.id.textTitle, R.id.text_title}) {
                TextView text = (TextView) list.getChildAt(i).findViewById(id);
                if (text != null && text.length() > 0) {
                    rows.add(text.getText().toString());
                    break;
                }
            }
        }
        return rows;
    }

    /** Waits for the list the loader brings. */
    protected void assertRows(String expected) throws Exception {
        // Polls every 20 ms for up to 60 s of real time; each rows() call idles and lays out
        // again, so loader results posted meanwhile show up.
        for (long end = System.currentTimeMillis() + 60000; !rows().toString().equals(expected) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails with the expected and actual lists
        // side by side.
        assertEquals(expected, rows().toString());
        // a reload is taken only 100 ms (real time) after the last one
        Thread.sleep(150);
    }

    /** Taps the row (a moment after the last load, as a person does). */
    protected void tap(String label) {
        PlayerScreen.idle(200);
        rowView(label).performClick();
    }

    private View rowView(String label) {
        RecyclerView list = list();
        // Called for its side effect of idling and laying the list out, so the children read below
        // are current.
        rows();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only name and contents views are matched, never titles, so a header row carrying the
            // same text cannot be tapped by mistake.
            for (int id : new int[] {R.id.textName, R.id.text_name, R.id.textContents, R.id.text_contents}) {
                TextView text = (TextView) list.getChildAt(i).findViewById(id);
                if (text != null && label.contentEquals(text.getText())) {
                    return list.getChildAt(i);
                }
            }
        }
        // Lists what was on screen, to show why the label was not found.
        throw new AssertionError(label + " not in " + rows());
    }

    protected void menu(int id) {
        PlayerScreen.idle(200);
        // Asserting the item exists first tells a missing menu entry apart from one the activity
        // did not handle, which makes clickMenuItem return false.
        assertNotNull(controller.get().toolbar.getMenu().findItem(id));
        assertTrue(shadowOf(controller.get()).clickMenuItem(id));
    }

    /** Taps an action of the selection's menu. */
    protected void action(int id) {
        FolderSelectionFragment fragment = (FolderSelectionFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.container);
        // Null unless a selection is active, started by a long press or the select-folder menu, so
        // call this only after one.
        ActionMode mode = fragment.getActionMode();
        // Goes to the tracker's callback directly instead of clicking through the action bar.
        fragment.getTracker().onActionItemClicked(mode, mode.getMenu().findItem(id));
    }

    private Uri playing() {
        for (ShadowMediaPlayer p : players) {
            // Several players may exist; the first one really playing gives the source, and null
            // means nothing plays yet.
            if (p.isReallyPlaying()) {
                return p.getSourceUri();
            }
        }
        return null;
    }

    /** The title a song of the folder is queued under: its file name. */
    protected String queued(String fileName) {
        // Protected so a cloud whose queue shows another title can override it; the tests wrap
        // every expected queue entry in it.
        return fileName;
    }

    protected List<String> queue() {
        List<String> titles = new ArrayList<>();
        // Titles sorted by f_index give the queue in play order; an empty queue yields an empty
        // list.
        try (Cursor c = app.getContentResolver().query(PlayOrderContentProvider.playOrderUri, new String[] {"f_title"},
                null, null, "f_index")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    private List<String> drawer(MainActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Laid out by hand like the screen's list; every drawer row is read through its textTitle
        // view.
        menu.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 800, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void signingInShowsTheDrawerEntryThatOpensTheScreen() throws Exception {
        MainActivity main = screen.launch();
        // Before sign-in the entry names()[2] must be absent even though the flag and the switch
        // are set.
        assertFalse(drawer(main).contains(names()[2]));
        signIn();
        List<String> entries = drawer(main);
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Entries were read from the children in order, so the entry's index in the list is also
        // its child index.
        menu.getChildAt(entries.indexOf(names()[2])).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The drawer starts the screen for a result with request code 100.
        assertEquals(100, started.requestCode);
        // Builds the screen from the very Intent the drawer sent, not the one open() makes.
        controller = Robolectric.buildActivity(SubMainActivity.class, started.intent).setup();
        assertEquals(names()[2], controller.get().getTitle().toString());
        assertRows(BY_DATE);
    }

    @Test
    public void withoutThePurchaseFlagTheDrawerHasNoEntry() throws Exception {
        // Removes the flag startServer set during setup, leaving the settings switch on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(names()[0]).commit();
        signIn();
        assertFalse(drawer(screen.launch()).contains(names()[2]));
    }

    @Test
    public void aFolderOpensAndBackReturns() throws Exception {
        open();
        assertRows(BY_DATE);
        tap("Sub");
        waitFor(() -> rows().contains("02 Second.wav"));
        List<String> rows = rows();
        // The last two rows are the folder's own row and its one song; the rows before them are
        // not pinned down.
        assertEquals("[Sub, 02 Second.wav]", rows.subList(rows.size() - 2, rows.size()).toString());
        PlayerScreen.idle(200);
        controller.get().onBackPressed();
        assertRows(BY_DATE);
        // Back from Sub returns to the top listing instead of closing the activity.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void sortingByNameAndByDateReordersTheList() throws Exception {
        open();
        assertRows(BY_DATE);
        menu(R.id.menu_sort_alphabet);
        assertRows(BY_NAME);
        // The recently-played sort brings back the modification-date order set up in setUpScreen.
        menu(R.id.menu_sort_recentlyplayed);
        assertRows(BY_DATE);
    }

    @Test
    public void aTapQueuesTheSongAndPlaysItThroughTheProxy() throws Exception {
        open();
        assertRows(BY_DATE);
        tap("01 First.wav");
        // Each poll also calls screen.deliver() until a shadow player is really playing.
        waitFor(() -> {
            screen.deliver();
            return playing() != null;
        });
        assertEquals("[" + queued("01 First.wav") + "]", queue().toString());
        Uri source = playing();
        // The player is handed a URL on the local host rather than the server's, and reading it
        // back must give 01 First.wav byte for byte.
        assertEquals("127.0.0.1", source.getHost());
        assertArrayEquals(first, new URL(source.toString()).openStream().readAllBytes());
    }

    @Test
    public void thePlaylistListsAndQueuesItsSongs() throws Exception {
        open();
        assertRows(BY_DATE);
        tap("list.m3u");
        // Four rows with list.m3u second mark the playlist's own listing.
        waitFor(() -> rows().size() == 4 && rows().get(1).equals("list.m3u"));
        menu(R.id.menu_select_folder);
        action(R.id.menu_sa_replace_playlist);
        waitFor(() -> queue().size() == 2);
        // The queue follows the playlist file's order, Third then First, not the folder's sort.
        assertEquals("[" + queued("03 Third.wav") + ", " + queued("01 First.wav") + "]", queue().toString());
    }

    @Test
    public void aSelectedSongDownloadsIntoTheCache() throws Exception {
        open();
        assertRows(BY_DATE);
        PlayerScreen.idle(200);
        View row = rowView("03 Third.wav");
        RecyclerView list = list();
        // The track's path is the key that Environments.getFileForSource maps to the cache file.
        String key = ((ITrack) ((FolderSelectionFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.container)).getAdapter().getItem(list.getChildAdapterPosition(row)).getItem()).getPath();
        // The long press starts the selection whose action menu action() then uses.
        row.performLongClick();
        action(R.id.menu_sa_media_action);
        File cached = Environments.getFileForSource(app, key);
        // Polls until the file reaches 5000 bytes, the length of third.
        waitFor(() -> cached.length() == third.length);
        // The download must land directly in the app's cache directory.
        assertEquals(Environments.getCacheDir(app), cached.getParentFile());
        assertArrayEquals(third, Files.readAllBytes(cached.toPath()));
    }
}
