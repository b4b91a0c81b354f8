/*
 * Runs the media library list against four tagged songs in the external Music folder, covering
 * scanning, album, artist and title views, search, the rating filter, and the long-press actions.
 * song() registers each file's metadata and media info with the shadows before any scan reads
 * them. Lists fill on background threads, so every check goes through waitFor, which polls with
 * real sleeps and looper idles. pause() comes before each user action so that a list reload is not
 * throttled. rows() and row() read the list's laid-out children, which covers both row layouts the
 * list uses.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.activity.SelectMainActivity;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.activity.settings.MediaScanner;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.util.Environments;

/**
 * The media library as the launcher shows it, on four songs by two artists: "One" and "Two" by
 * Alpha on "Hits", "Three" by Beta on "Hits" and "Four" by Beta on "Solo".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class CachelistFragmentTest {
    private PlayerScreen screen;
    private File music;

    @Before
    public void setUp() throws Exception {
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        // mkdirs must create the folder, so the test fails if Music already exists from an earlier
        // run.
        assertTrue(music.mkdirs());
        screen = new PlayerScreen(music);
        song("One", "Alpha", "Hits");
        song("Two", "Alpha", "Hits");
        song("Three", "Beta", "Hits");
        song("Four", "Beta", "Solo");
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    /**
     * It writes 256 zero bytes and registers title, artist, album and a 60000 ms duration for the
     * path. It also registers matching media info so the shadow player can play the file.
     */
    private void song(String title, String artist, String album) throws Exception {
        File file = new File(music, title + ".mp3");
        Files.write(file.toPath(), new byte[256]);
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen.app, Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void rescanFromTheDrawersMediaLibraryFillsTheLibrary() throws Exception {
        Intent intent = new Intent(screen.app, SubMainActivity.class).putExtra("fragment.name", "fragment.name.cached");
        ActivityController<SubMainActivity> controller = Robolectric.buildActivity(SubMainActivity.class, intent).setup();
        SubMainActivity activity = controller.get();
        assertEquals("Media library", activity.getSupportActionBar().getTitle());
        // the empty albums list offers the scan
        menu(activity, R.id.menu_srt_album);
        waitFor(() -> activity.findViewById(R.id.empty).isShown());

        pause();
        activity.findViewById(R.id.rescan).performClick();
        // The scan groups the four tracks into two album entries.
        waitFor(() -> rows(activity).size() == 2);
        assertEquals("[Hits / 3 tracks, Solo / 1 track]", rows(activity).toString());
        assertEquals(4, count(PlayOrderContentProvider.cacheIndexUri));
        // The album table has three rows against the two entries shown, so the albums list groups
        // rows that the table keeps apart.
        assertEquals(3, count(PlayOrderContentProvider.albumUri));
        assertEquals(2, count(PlayOrderContentProvider.artistUri));
        // a second scan (as the settings start it) adds nothing
        new MediaScanner(activity).execute().get();
        // A repeat scan over the same four files leaves the track count at 4.
        assertEquals(4, count(PlayOrderContentProvider.cacheIndexUri));
        // left open, its list would go on loading into the next test's database
        PlayerScreen.idle(200);
        // The controller is taken through pause, stop and destroy so its loader work ends inside
        // this test.
        controller.pause().stop().destroy();
    }

    @Test
    public void albumsArtistsAndAllTracksShowWithTheirCounts() throws Exception {
        MainActivity activity = launchFilled();
        menu(activity, R.id.menu_srt_album);
        // the albums with fewer than four tracks of one artist share one entry
        waitFor(() -> rows(activity).contains("Solo / 1 track"));
        assertEquals("[Hits / 3 tracks, Solo / 1 track]", rows(activity).toString());

        menu(activity, R.id.menu_srt_artist);
        // Alpha has One and Two on Hits, which is 2 tracks and 1 album. Beta has Three on Hits and
        // Four on Solo, which is 2 tracks and 2 albums.
        waitFor(() -> rows(activity).contains("Alpha / 2 tracks, 1 albums"));
        assertEquals("[Alpha / 2 tracks, 1 albums, Beta / 2 tracks, 2 albums]", rows(activity).toString());

        menu(activity, R.id.menu_srt_title);
        waitFor(() -> rows(activity).size() == 4);
        // Choosing the title view stores category mode 0.
        assertEquals(0, new Setting(activity).getCacheCategoryMode());
    }

    @Test
    public void aTapOnAnAlbumOpensItsTracks() throws Exception {
        MainActivity activity = launchFilled();
        menu(activity, R.id.menu_srt_album);
        waitFor(() -> rows(activity).contains("Solo / 1 track"));
        row(activity, "Hits").performClick();

        // Robolectric records the started activity but does not start it, so it is built by hand
        // from the recorded intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectMainActivity.class.getName(), next.getComponent().getClassName());
        SelectMainActivity select = Robolectric.buildActivity(SelectMainActivity.class, next).setup().get();
        waitFor(() -> rows(select).size() == 3);
        // Row order is not fixed, so sorted() puts rows into song order before comparing.
        assertEquals("[One / Hits - Alpha - MP3, Two / Hits - Alpha - MP3, Three / Hits - Beta - MP3]",
                sorted(rows(select)));
    }

    @Test
    public void aTapOnATrackQueuesAndPlaysIt() throws Exception {
        MainActivity activity = launchFilled();
        row(activity, "Three").performClick();
        waitFor(() -> {
            // Each poll delivers first, so the service's start can reach the holder.
            screen.deliver();
            return activity.getServiceHolder().isPlaying();
        });
        assertEquals("Three", PlayOrderHelper.getCurrentTrack(activity).getTitle2());

        // the albums list still shows while a track of the merged album plays
        menu(activity, R.id.menu_srt_album);
        waitFor(() -> rows(activity).contains("Solo / 1 track"));
        // The album list keeps its two entries while a track plays.
        assertEquals("[Hits / 3 tracks, Solo / 1 track]", rows(activity).toString());
    }

    @Test
    public void songsAddedWithNothingPlayingStartOnlyWithAutomaticStart() throws Exception {
        MainActivity activity = launchFilled();
        CachelistFragment fragment = fragment(activity);
        // With automatic start off, adding songs while nothing plays must queue them without
        // starting playback.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("key.general.auto.playback.start", false).commit();
        row(activity, "Two").performLongClick();
        action(fragment, R.id.playorder_context_addselected);
        // Item 0 of the add dialog appends to the queue.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The add shows up as a start request to the service; the test waits for it before
        // delivering.
        waitFor(() -> shadowOf(screen.app).peekNextStartedService() != null);
        screen.deliver();
        assertEquals(Arrays.asList("Two"), queue(activity));
        assertFalse(activity.getServiceHolder().isPlaying());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("key.general.auto.playback.start", true).commit();
        row(activity, "One").performLongClick();
        action(fragment, R.id.playorder_context_addselected);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> {
            screen.deliver();
            return activity.getServiceHolder().isPlaying();
        });
        assertEquals(Arrays.asList("Two", "One"), queue(activity));
    }

    @Test
    public void searchFindsByArtistAlbumAndTitleAndAnEmptyQueryShowsAll() throws Exception {
        MainActivity activity = launchFilled();
        SearchView search = searchView(activity);
        pause();
        // Each query names a field with a prefix. artist:Beta gives Three and Four, album:Hits
        // gives One to Three, and title:Tw matches only Two.
        search.setQuery("artist:Beta", false);
        waitFor(() -> tracks(activity).equals("[Three, Four]"));
        pause();
        search.setQuery("album:Hits", false);
        waitFor(() -> tracks(activity).equals("[One, Two, Three]"));
        pause();
        search.setQuery("title:Tw", false);
        waitFor(() -> tracks(activity).equals("[Two]"));

        pause();
        // The close button clears the query, and all four tracks return.
        search.findViewById(R.id.search_close_btn).performClick();
        waitFor(() -> rows(activity).size() == 4);
    }

    @Test
    public void theRatingFilterHidesLowerRatedRows() throws Exception {
        MainActivity activity = launchFilled();
        CacheIndexHelper.setRatingByUri(activity, Uri.fromFile(new File(music, "Two.mp3")).toString(), 4);
        // Two is rated 4 and artist Beta 3. A 3-star filter then leaves only Two, and the value is
        // stored as the song rating.
        CacheIndexHelper.setRatingByArtist(activity, "Beta", 3);
        rate(activity, 3);
        waitFor(() -> rows(activity).toString().equals("[Two / Hits - Alpha]"));
        assertEquals(3f, new Setting(activity).getSongRating(), 0);

        // the artists have their own filter
        menu(activity, R.id.menu_srt_artist);
        waitFor(() -> rows(activity).size() == 2);
        // The artists view has its own filter: at 2 stars only Beta, rated 3, remains.
        rate(activity, 2);
        waitFor(() -> rows(activity).toString().equals("[Beta / 2 tracks, 2 albums]"));
    }

    @Test
    public void aLongPressSelectionPlaysAddsRatesAndDeletes() throws Exception {
        MainActivity activity = launchFilled();
        CachelistFragment fragment = fragment(activity);
        String four = Uri.fromFile(new File(music, "Four.mp3")).toString();

        // play selected: the long-pressed track and a tapped one replace the queue
        row(activity, "Four").performLongClick();
        // While a selection is active, a plain tap adds to it instead of playing.
        row(activity, "One").performClick();
        action(fragment, R.id.playorder_context_playselected);
        waitFor(() -> {
            screen.deliver();
            return activity.getServiceHolder().isPlaying();
        });
        // Play selected replaces the queue in selection order.
        assertEquals(Arrays.asList("Four", "One"), queue(activity));

        // add selected: to the end of the queue
        row(activity, "Two").performLongClick();
        action(fragment, R.id.playorder_context_addselected);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> queue(activity).size() == 3);
        assertEquals(Arrays.asList("Four", "One", "Two"), queue(activity));

        // add selected: saved as a playlist (.index) file in the playlist folder
        row(activity, "Two").performLongClick();
        action(fragment, R.id.playorder_context_addselected);
        // Item 2 of the same dialog opens the dialog for saving a playlist.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        PlayerScreen.idle(200);
        DialogFragment save = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) save.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File folder = Environments.getPlaylistDir(activity);
        waitFor(() -> folder.listFiles().length == 1);
        File saved = folder.listFiles()[0];
        assertTrue(saved.getName().endsWith(".index"));
        // The file is written in the background, so the test polls until its text names Two.mp3.
        waitFor(() -> new String(Files.readAllBytes(saved.toPath())).contains("Two.mp3"));

        // rating
        row(activity, "Four").performLongClick();
        action(fragment, R.id.playorder_context_rating);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        // Setting the bar rates the track at once, with no confirm step.
        assertEquals(5f, CacheIndexHelper.getRatingByUri(activity, four), 0);

        // delete from the library, the entries too; the file stays
        row(activity, "Four").performLongClick();
        action(fragment, R.id.playorder_context_delselected_cache);
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DeleteCacheIndex");
        ((CheckBox) confirm.getDialog().findViewById(R.id.checkBox)).setChecked(true);
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(activity).size() == 3);
        assertFalse(rows(activity).toString().contains("Four"));
        assertEquals(3, count(PlayOrderContentProvider.cacheIndexUri));
        // Deleting from the library must leave the audio file on disk.
        assertTrue(new File(music, "Four.mp3").exists());
    }

    /** The launcher on the media library (the default start view), filled by a scan. */
    private MainActivity launchFilled() throws Exception {
        MainActivity activity = screen.launch();
        pause();
        // Running the scan directly and waiting on get() fills the library before the list is
        // polled.
        new MediaScanner(activity).execute().get();
        waitFor(() -> rows(activity).size() == 4);
        return activity;
    }

    private static CachelistFragment fragment(MainActivity activity) {
        // It returns the first CachelistFragment among the activity's fragments, or null if there
        // is none.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CachelistFragment) {
                return (CachelistFragment) f;
            }
        }
        return null;
    }

    private static void menu(android.app.Activity activity, int id) throws Exception {
        pause();
        shadowOf(activity).clickMenuItem(id);
    }

    private static SearchView searchView(MainActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.menu_search);
        MenuItemCompat.expandActionView(item);
        PlayerScreen.idle(200);
        return (SearchView) MenuItemCompat.getActionView(item);
    }

    /** Taps the list's rating bar at the given number of stars. */
    private static void rate(MainActivity activity, int stars) throws Exception {
        pause();
        RatingBar bar = (RatingBar) activity.findViewById(R.id.list).findViewById(R.id.ratingBar1);
        // The x position aims at the middle of the chosen star out of five, inside the padding.
        // With width 200 and no padding, 3 stars gives 200 × 2.5 / 5 = 100.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / 5;
        long now = SystemClock.uptimeMillis();
        // DOWN and then UP land at the same time and spot, which makes a single tap on the bar.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Chooses an item of the selection's action bar. */
    private static void action(CachelistFragment fragment, int id) throws Exception {
        pause();
        // Items are chosen through the action mode menu of the active selection, which must exist,
        // so a long press has to come first.
        fragment.getActionMode().getMenu().performIdentifierAction(id, 0);
        PlayerScreen.idle(200);
    }

    private static List<String> queue(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // Sorting on f_index returns the titles in queue order.
        android.database.Cursor c = activity.getContentResolver().query(PlayOrderContentProvider.playOrderUri,
                new String[] { "f_title" }, null, null, "f_index");
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    private int count(Uri uri) {
        return CacheIndexHelper.countRows(screen.app, uri, null, null);
    }

    /** The shown rows of the list: "title / second line". */
    private static List<String> rows(android.app.Activity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // A missing or hidden list counts as no rows, so a wait cannot pass on a list that is not
        // showing.
        if (list == null || !list.isShown()) {
            return rows;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Both row layouts are covered by trying each layout's id in turn.
            TextView title = first(child, R.id.title, R.id.text_title);
            TextView line = first(child, R.id.subtitle, R.id.text_contents);
            if (title != null && line != null) {
                rows.add(title.getText() + " / " + line.getText());
            }
        }
        return rows;
    }

    /** The track titles of a search result, in list order. */
    private static String tracks(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(activity)) {
            // Only the title part before " / " is kept.
            titles.add(row.substring(0, row.indexOf(" / ")));
        }
        return sorted(titles);
    }

    private static String sorted(List<String> rows) {
        List<String> order = Arrays.asList("One", "Two", "Three", "Four");
        // This orders rows by where their first word stands among One to Four, not alphabetically.
        // A word outside the list gets -1 and sorts first.
        rows.sort((a, b) -> order.indexOf(a.split(" ")[0]) - order.indexOf(b.split(" ")[0]));
        return rows.toString();
    }

    private static View row(MainActivity activity, String title) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = first(list.getChildAt(i), R.id.title, R.id.text_title);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // The title must be among the rows laid out now, or the test fails here.
        throw new AssertionError("no row " + title);
    }

    private static TextView first(View view, int... ids) {
        for (int id : ids) {
            View found = view.findViewById(id);
            if (found instanceof TextView) {
                return (TextView) found;
            }
        }
        return null;
    }

    /** A list reloads at most every 100 ms (BaseFragment.restartLoaderIfStale), as a person acts. */
    private static void pause() throws Exception {
        // 200 ms of looper idle plus 150 ms of real sleep lets more than 100 ms of wall time pass,
        // so the next change can reload the list.
        PlayerScreen.idle(200);
        Thread.sleep(150);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // background tasks and loaders run on real threads; the machine may be busy
        for (long end = System.currentTimeMillis() + 60000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            PlayerScreen.idle(200);
        }
        // When time runs out the condition is asserted once more, so a timeout fails here and not
        // later.
        assertTrue(done.call());
    }
}
