/*
 * Drives the playlist screen under Robolectric through its list, menus, quick-action popups,
 * dialogs and editor activities. It then checks the results in the content providers, in the play
 * order and in the index file on disk. Each test opens the screen with open(), finds rows with
 * row() or shows(), and acts through menu(), quickAction(), edit() and the editor gestures.
 * Loaders and tasks finish off the test thread, so each test then polls with waitFor(). setUp must
 * keep its order: the app playlist exists only after play(0, 1) saves it, and
 * MediaProvider.playlist needs the provider's onCreate to have made the shared database.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.media.playlist.index.IndexParser;
import jp.co.melvovo.android.localplayer.util.Environments;

/**
 * The playlist screen of the drawer on three songs: the app's playlist that queuing "one" and
 * "two" saved, a device playlist "Device mix" of "three" and "one", and "road.index" of "two" (by
 * its URI) and "three" (by its path) in the playlist folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class PlaylistFragmentTest {
    /**
     * The folder handed to PlayerScreen; JUnit makes a fresh one for each test and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlayerScreen screen;
    private File index;
    /**
     * The _id of the playlist row the app saved in setUp; items(own) reads its tracks back after
     * an editor save.
     */
    private long own;
    /**
     * The _id of the MediaProvider playlist, used to build its members URI when the delete is
     * checked.
     */
    private long device;

    @Before
    public void setUp() throws Exception {
        screen = new PlayerScreen(tmp.getRoot(), "one", "two", "three");
        screen.launch();
        screen.play(0, 1);
        // Queuing the two songs makes the app store them as a playlist; waiting for two item rows
        // means the save is done before its id is read.
        waitFor(() -> count(PlaylistContentProvider.playlistItemUri) == 2);
        try (Cursor c = screen.app.getContentResolver().query(PlaylistContentProvider.playlistUri, null, null, null, null)) {
            // Only one app playlist exists at this point, so the first row is it.
            c.moveToFirst();
            own = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        // Registers MediaProvider under the media authority that MediaStore URIs use; this runs
        // onCreate, so it must come before playlist().
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The modified time is in seconds; the members are songs 2 and 0 in that order, so the
        // editor must show three, then one.
        device = MediaProvider.playlist("Device mix", 1577836800L, screen.songs.get(2), screen.songs.get(0));
        index = new File(Environments.getPlaylistDir(screen.app), "road.index");
        // Track 1 names song 1 by its file URI and track 2 names song 2 by its absolute path, so
        // parsing must handle both forms; lines end in CRLF and fields are tab-indented.
        Files.write(index.toPath(), ("TRACK 1\r\n\tFILE \"" + uri(1) + "\"\r\n\tTITLE \"two\"\r\n\tPOSITION 00:00\r\n\tCONTROL 0\r\n"
                + "TRACK 2\r\n\tFILE \"" + screen.songs.get(2).getAbsolutePath() + "\"\r\n\tTITLE \"three\"\r\n\tPOSITION 00:00\r\n\tCONTROL 0\r\n").getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    @Test
    public void theScreenShowsTheAppsTheDevicesAndTheFolderPlaylists() throws Exception {
        SubMainActivity activity = open();
        assertEquals("Playlists", activity.getSupportActionBar().getTitle());
        waitFor(() -> rows(activity).size() == 1);
        // The generated name is matched by prefix, and Count: 2 is the two queued songs; the row
        // text is the failure message.
        assertTrue(rows(activity).get(0), rows(activity).get(0).matches("PLAYLIST-.* / Date: .* Count: 2"));

        // The file-tree item switches the list to the device's playlists, as the expected row
        // shows.
        menu(activity, R.id.menu_view_filetree);
        // date_modified is stored in seconds, so the expected text formats the same value times
        // 1000 as milliseconds, in the device's date format.
        String date = android.text.format.DateFormat.getDateFormat(activity).format(new Date(1577836800000L));
        waitFor(() -> rows(activity).equals(Arrays.asList("Device mix / Date: " + date + " Count: 2")));

        menu(activity, R.id.menu_view_filelist);
        waitFor(() -> rows(activity).size() == 1 && rows(activity).get(0).startsWith("road.index / "));
    }

    @Test
    public void openingAPlaylistListsItsTracksAndItCanBeQueued() throws Exception {
        SubMainActivity activity = open();
        shows(activity, "PLAYLIST-");
        // the list's quick action adds the app's playlist to the play order
        quickAction(activity, "PLAYLIST-", 1);
        // The first dialog item appends, so the queue one, two gains the playlist's one, two.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> queue().equals(Arrays.asList("one", "two", "one", "two")));

        menu(activity, R.id.menu_view_filetree);
        shows(activity, "Device mix");
        SubMainActivity editor = edit(activity, "Device mix");
        waitFor(() -> titles(editor).equals(Arrays.asList("three", "one")));
        // the editor offers to put it in place of the play order
        menu(editor, R.id.menu_cancel);
        // The first item replaces the queue, which becomes three, one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> queue().equals(Arrays.asList("three", "one")));

        // and so does the list's quick action for a playlist file
        menu(activity, R.id.menu_view_filelist);
        shows(activity, "road.index");
        quickAction(activity, "road.index", 0);
        waitFor(() -> queue().equals(Arrays.asList("two", "three")));
        // After the Intents reach the service, the current track is the first of the new queue,
        // two.
        screen.deliver();
        assertEquals("two", PlayOrderHelper.getCurrentTrack(activity).getTitle2());
    }

    @Test
    public void theEditorsDragRemoveAndSaveChangeTheStoredPlaylist() throws Exception {
        SubMainActivity activity = open();
        shows(activity, "PLAYLIST-");
        SubMainActivity editor = edit(activity, "PLAYLIST-");
        waitFor(() -> titles(editor).equals(Arrays.asList("one", "two")));
        // Moving row 1 up by one row turns one, two into two, one.
        drag(editor, 1, -1);
        assertEquals(Arrays.asList("two", "one"), titles(editor));
        // Selects the row now at position 1, which is one, so removing it leaves two.
        longPress(editor, 1);
        action(editor, R.id.remove_playlist);
        assertEquals(Arrays.asList("two"), titles(editor));
        // Saving writes the editor's list into the stored playlist and closes the editor.
        menu(editor, R.id.menu_playlist_save);
        assertEquals(Arrays.asList("two"), items(own));
        assertTrue(editor.isFinishing());

        menu(activity, R.id.menu_view_filelist);
        shows(activity, "road.index");
        SubMainActivity file = edit(activity, "road.index");
        waitFor(() -> titles(file).equals(Arrays.asList("two", "three")));
        // Row 1, three, moves above two; the file is then parsed again from disk to see the saved
        // order.
        drag(file, 1, -1);
        menu(file, R.id.menu_playlist_save);
        waitFor(() -> indexTitles().equals(Arrays.asList("three", "two")));

        // saving an empty list deletes it
        SubMainActivity again = edit(activity, "road.index");
        waitFor(() -> titles(again).size() == 2);
        // Select all, then remove, empties the list before the save.
        menu(again, R.id.menu_playlist_choiceall);
        action(again, R.id.remove_playlist);
        menu(again, R.id.menu_playlist_save);
        assertFalse(index.exists());
        // Back to the app's playlists, which keep one track after the earlier save.
        menu(activity, R.id.menu_view_playlist);
        shows(activity, "PLAYLIST-");
        SubMainActivity emptied = edit(activity, "PLAYLIST-");
        waitFor(() -> titles(emptied).size() == 1);
        menu(emptied, R.id.menu_playlist_choiceall);
        action(emptied, R.id.remove_playlist);
        menu(emptied, R.id.menu_playlist_save);
        // Both the playlist row and all of its item rows are gone.
        assertEquals(0, count(PlaylistContentProvider.playlistUri));
        assertEquals(0, count(PlaylistContentProvider.playlistItemUri));
    }

    @Test
    public void renameAndDeleteWorkForEachKind() throws Exception {
        SubMainActivity activity = open();
        shows(activity, "PLAYLIST-");
        // Popup item 3 opens the rename dialog and item 2 deletes, as the checks after each show.
        quickAction(activity, "PLAYLIST-", 3);
        enterText("Favourites");
        assertEquals("Favourites", column(PlaylistContentProvider.playlistUri, "f_title"));
        quickAction(activity, "PLAYLIST-", 2);
        waitFor(() -> rows(activity).isEmpty());
        assertEquals(0, count(PlaylistContentProvider.playlistUri));
        assertEquals(0, count(PlaylistContentProvider.playlistItemUri));

        menu(activity, R.id.menu_view_filetree);
        shows(activity, "Device mix");
        quickAction(activity, "Device mix", 3);
        enterText("Car");
        // The rename reaches MediaProvider.update through the playlists/<id> URI.
        assertEquals("Car", column(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name"));
        quickAction(activity, "Device mix", 2);
        waitFor(() -> rows(activity).isEmpty());
        assertEquals(0, count(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI));
        // The delete must also clear this playlist's rows in the members table, read through the
        // five-segment members URI.
        assertEquals(0, count(MediaStore.Audio.Playlists.Members.getContentUri("external", device)));

        menu(activity, R.id.menu_view_filelist);
        shows(activity, "road.index");
        quickAction(activity, "road.index", 3);
        enterText("trip");
        // A rename keeps the .index extension and the same folder.
        File trip = new File(index.getParentFile(), "trip.index");
        assertTrue(trip.exists());
        assertFalse(index.exists());
        // The row is now found by its new name.
        quickAction(activity, "trip.index", 2);
        waitFor(() -> rows(activity).isEmpty());
        assertFalse(trip.exists());
    }

    @Test
    public void theSelectionIsSavedAsANewIndexFileThatThenLists() throws Exception {
        SubMainActivity activity = open();
        shows(activity, "PLAYLIST-");
        // A long click starts the list's selection mode with that row.
        row(activity, "PLAYLIST-").performLongClick();
        PlaylistFragment fragment = (PlaylistFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.getActionMode().getMenu().performIdentifierAction(R.id.menu_add_playlist, 0);
        PlayerScreen.idle(200);
        // The third item of the dialog that opens next, then its positive button, lead to the file
        // that the checks below expect.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        PlayerScreen.idle(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The expected name carries the current time as year, month, day, hour and minute digits.
        String name = "playlist" + new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date()) + ".index";
        File saved = new File(index.getParentFile(), name);
        // A non-empty file means the background write has finished.
        waitFor(() -> saved.length() > 0);

        menu(activity, R.id.menu_view_filelist);
        // Two rows: road.index and the new file.
        waitFor(() -> rows(activity).size() == 2);
        SubMainActivity editor = edit(activity, name);
        // The app playlist's tracks, one and two, were written into the file.
        waitFor(() -> titles(editor).equals(Arrays.asList("one", "two")));
    }

    /**
     * Counts every row the provider returns for the URI, with no filter; the cursor is closed on
     * return.
     */
    private int count(Uri uri) {
        try (Cursor c = screen.app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Reads one column of the first row; the caller must know a row exists, because moveToFirst's
     * result is not checked.
     */
    private String column(Uri uri, String column) {
        try (Cursor c = screen.app.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * The play order's titles sorted by f_index, the order the player goes through them.
     */
    private List<String> queue() {
        List<String> titles = new ArrayList<>();
        try (Cursor c = screen.app.getContentResolver().query(PlayOrderContentProvider.playOrderUri,
                new String[] { "f_title" }, null, null, "f_index")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    /**
     * The stored tracks of one app playlist, filtered by f_playlist_id and sorted by f_index.
     */
    private List<String> items(long playlist) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = screen.app.getContentResolver().query(PlaylistContentProvider.playlistItemUri,
                new String[] { "f_title" }, "f_playlist_id = ?", new String[] { String.valueOf(playlist) }, "f_index")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    /**
     * Parses road.index again from disk on every call, so it sees whatever the last save wrote.
     */
    private List<String> indexTitles() {
        List<String> titles = new ArrayList<>();
        for (IndexParser.IndexItem item : new IndexParser().parse(index)) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** Taps the row and opens the editor it starts. */
    private static SubMainActivity edit(SubMainActivity activity, String name) {
        row(activity, name).performClick();
        // Robolectric only records the started activity, so the Intent is checked for the editor's
        // fragment name and then built and brought up here.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("fragment.name.edit.playlist", next.getStringExtra("fragment.name"));
        return Robolectric.buildActivity(SubMainActivity.class, next).setup().get();
    }

    /** The row's option button, then the quick action's item. */
    private void quickAction(Activity activity, String name, int item) throws InterruptedException {
        PlayerScreen.idle(200);
        Thread.sleep(150); // a list reloads at most every 100 ms, as a person acts
        row(activity, name).findViewById(R.id.button_more).performClick();
        // The newest popup is the one the button just opened; item picks a child of its content
        // view by position.
        PopupWindow popup = shadowOf(screen.app).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
        PlayerScreen.idle(200);
    }

    /**
     * Fills the first EditText found in the latest dialog, confirms it, and idles so the change
     * can run.
     */
    private static void enterText(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PlayerScreen.idle(200);
    }

    /**
     * Depth-first search: returns the view itself if it matches, else the first match among its
     * children in order, else null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The editor's ListView, found by the standard list id.
     */
    private static ListView list(Activity editor) {
        return (ListView) editor.findViewById(android.R.id.list);
    }

    /** The editor's track titles in list order. */
    private static List<String> titles(Activity editor) {
        List<String> titles = new ArrayList<>();
        ListView list = list(editor);
        // Only laid-out children are read, and children without a textTitle, such as headers, are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.textTitle);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static View track(Activity editor, int index) {
        ListView list = list(editor);
        // Turns an adapter position into a child index: header views come first, and children
        // start at the first visible position. With one header and no scrolling, index 1 is child
        // 2.
        return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** A long press on the track that picks it up, then a move of the given number of rows. */
    private static void drag(Activity editor, int index, int by) {
        ListView list = list(editor);
        View row = track(editor, index);
        // The touch starts at the row's centre in the list's coordinates, since getTop() is
        // relative to the list.
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // The long click after ACTION_DOWN picks the row up, and the moves that follow drag it.
        row.performLongClick();
        // Ten steps reach 1.5 row heights, so by = -1 ends half a row beyond the row above, far
        // enough to swap with it.
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + by * row.getHeight() * 1.5f * i / 10);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + by * row.getHeight() * 1.5f);
        // The long idle lets the drop and the reorder finish.
        PlayerScreen.idle(1000);
    }

    /** A press held on the track, which starts the selection with it. */
    private static void longPress(Activity editor, int index) {
        ListView list = list(editor);
        View row = track(editor, index);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Idling past the long-press timeout while the finger is down lets the list fire its long
        // press.
        PlayerScreen.idle(1000);
        touch(list, MotionEvent.ACTION_UP, x, y);
        PlayerScreen.idle(200);
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and the event time are both now; the last argument is the meta state, here
        // none.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** An item of the editor's selection bar. */
    private static void action(SubMainActivity editor, int id) {
        PlayerScreen.idle(200);
        // The fragment's actionMode menu must exist, so a selection has to be started first, as
        // the tests do.
        EditPlaylistFragment fragment = (EditPlaylistFragment) editor.getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.actionMode.getMenu().performIdentifierAction(id, 0);
        PlayerScreen.idle(200);
    }

    private static View row(Activity activity, String name) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.id_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.textName);
            // Matching is by prefix, so PLAYLIST- finds the generated name; the first match wins.
            if (text != null && text.getText().toString().startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        // The failure lists the shown rows, which helps spot the wrong list or a late reload.
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    private String uri(int song) {
        // The song's file URI, the form used by the first track of the index file.
        return Uri.fromFile(screen.songs.get(song)).toString();
    }

    /** The playlist screen as the drawer opens it. */
    private SubMainActivity open() {
        // The fragment.name extra picks the fragment that SubMainActivity shows; setup() takes the
        // activity to resumed.
        Intent intent = new Intent(screen.app, SubMainActivity.class).putExtra("fragment.name", "fragment.name.playlist");
        return Robolectric.buildActivity(SubMainActivity.class, intent).setup().get();
    }

    /** An item of the options menu, chosen a moment later as a person would. */
    private static void menu(Activity activity, int id) throws InterruptedException {
        // The idle lets pending work land, and the sleep keeps clicks apart, as the 100 ms reload
        // limit in quickAction needs.
        PlayerScreen.idle(200);
        Thread.sleep(150);
        shadowOf(activity).clickMenuItem(id);
    }

    /** The shown rows: "name / second line". */
    private static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.id_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView name = (TextView) child.findViewById(R.id.textName);
            TextView line = (TextView) child.findViewById(R.id.textContents);
            // Rows lacking either text view are skipped, so only playlist rows appear.
            if (name != null && line != null) {
                rows.add(name.getText() + " / " + line.getText());
            }
        }
        return rows;
    }

    private static void shows(Activity activity, String name) throws Exception {
        // Waits until a row starting with the name is on screen.
        waitFor(() -> rows(activity).stream().anyMatch(row -> row.startsWith(name)));
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 60 s, each round sleeping 20 ms and then running the main looper for 200
        // ms; the last assertTrue calls the check once more, so a timeout fails there.
        for (long end = System.currentTimeMillis() + 60000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            PlayerScreen.idle(200);
        }
        assertTrue(done.call());
    }

    /**
     * The device's playlists as MediaStore serves them (the host's part): playlists with their
     * members, read, renamed and deleted through the content resolver.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so that playlist() can add rows from the test; each onCreate replaces it with a
         * new in-memory database.
         */
        private static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Only the columns that the screen and the test use are created.
            db.execSQL("CREATE TABLE playlists(_id INTEGER PRIMARY KEY, name TEXT, date_modified INTEGER)");
            db.execSQL("CREATE TABLE members(_id INTEGER PRIMARY KEY, playlist_id INTEGER, play_order INTEGER,"
                    + " audio_id INTEGER, track INTEGER, title TEXT, artist TEXT, album TEXT, _data TEXT, duration INTEGER)");
            return true;
        }

        static long playlist(String name, long modified, File... songs) {
            ContentValues v = new ContentValues();
            v.put("name", name);
            v.put("date_modified", modified);
            // The new playlist's row id, also written as each member's playlist_id.
            long id = db.insert("playlists", null, v);
            for (int i = 0; i < songs.length; i++) {
                ContentValues m = new ContentValues();
                m.put("playlist_id", id);
                // play_order starts at 1 and follows the order of the songs argument.
                m.put("play_order", i + 1);
                m.put("audio_id", 100 + i);
                // the album's track number, which is not the playlist's order
                m.put("track", songs.length - i);
                // The title is the file name without .mp3, so one.mp3 gives one.
                m.put("title", songs[i].getName().replace(".mp3", ""));
                m.put("_data", songs[i].getAbsolutePath());
                m.put("duration", 60000);
                db.insert("members", null, m);
            }
            return id;
        }

        /** external/audio/playlists[/id[/members]] as table and row filter. */
        private static String[] where(Uri uri, String selection) {
            // For Members.getContentUri("external", 5) the segments are external, audio,
            // playlists, 5, members: five segments with the id at index 3.
            List<String> path = uri.getPathSegments();
            if (path.size() == 5) {
                return new String[] { "members", and("playlist_id = " + Long.parseLong(path.get(3)), selection) };
            } else if (path.size() == 4) {
                return new String[] { "playlists", and("_id = " + Long.parseLong(path.get(3)), selection) };
            }
            // Any other path means all playlists, filtered only by the caller's selection.
            return new String[] { "playlists", selection };
        }

        private static String and(String a, String b) {
            // The parentheses keep an OR in the caller's selection from escaping the id filter; a
            // null selection leaves the id filter alone.
            return b == null ? a : a + " AND (" + b + ")";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI picks the table and the row filter, and the caller's args still bind to the
            // placeholders in its own selection.
            String[] w = where(uri, selection);
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(w[0]);
            return qb.query(db, projection, w[1], args, null, null, order);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            String[] w = where(uri, selection);
            return db.update(w[0], values, w[1], args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            String[] w = where(uri, selection);
            // Uses the same mapping, so a delete on a members URI clears only that playlist's
            // members.
            return db.delete(w[0], w[1], args);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
