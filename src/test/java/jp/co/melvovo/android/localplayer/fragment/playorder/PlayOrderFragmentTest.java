/*
 * Checks the main screen's queue page against the stored play order: order, the playing row's
 * highlight, cache-state icons, tap to play, following the player, drag, remove and rating. setUp
 * queues two local songs, appends a stream item, turns the pager to the queue page and waits for
 * its loaders. Actions that start the service are followed by deliver(), which passes the Intents
 * on and waits for the list to read the queue again.
 */
package jp.co.melvovo.android.localplayer.fragment.playorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;

/**
 * The queue page of the main screen with three queued tracks, the first one playing: two local
 * songs and one Dropbox song that is not cached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class PlayOrderFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlayerScreen screen;
    private MainActivity activity;
    /**
     * Found by type in setUp; if no PlayOrderFragment is attached, page and list stay null and
     * every test fails on them.
     */
    private PlayOrderFragment page;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        screen = new PlayerScreen(tmp.getRoot(), "one", "two");
        activity = screen.launch();
        screen.play(0, 1);
        MediaMetaInfo stream = new MediaMetaInfo();
        stream.setUri("dropbox://music/three.mp3");
        stream.setTitle("three");
        // get() blocks until the task has added the stream, so the list loads three tracks.
        new RegisterPlayOrderTask(activity, null, null, RegisterType.Add).execute(new RecyclerItem(stream)).get();
        screen.deliver();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        PlayerScreen.idle(500);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlayOrderFragment) {
                page = (PlayOrderFragment) fragment;
                list = (ListView) page.getView().findViewById(android.R.id.list);
            }
        }
        // Waits for the page's first load, so every test starts with the rows laid out.
        settle();
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    @Test
    public void listsTheQueueInOrderWithThePlayingOneMarkedAndTheCacheStates() throws Exception {
        assertEquals("[one, two, three]", titles().toString());
        assertTrue(bold(0));
        // The playing row's title is bold and drawn in playing_text.
        assertEquals(activity.getResources().getColor(R.color.playing_text), title(0).getCurrentTextColor());
        assertFalse(bold(1));
        // local songs need no cache; the stream is not cached yet
        assertEquals(View.GONE, cacheState(0).getVisibility());
        assertEquals(View.VISIBLE, cacheState(2).getVisibility());
        // The icon is identified by the resource it was created from.
        assertEquals(R.drawable.cache_state_none, shadowOf(cacheState(2).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTapPlaysThatTrack() throws Exception {
        shadowOf(list).performItemClick(1);
        // Peeking leaves the Intent queued, so deliver() still hands it to the service.
        Intent reorder = shadowOf(activity.getApplication()).peekNextStartedService();
        assertEquals("reorder", reorder.getAction());
        // Row 1 is sent as index 2, one more than its list position.
        assertEquals(2, reorder.getIntExtra("index", -1));
        deliver();
        assertEquals("two", PlayOrderHelper.getCurrentTrack(activity).getTitle2());
        assertTrue(bold(1));
        assertFalse(bold(0));
    }

    @Test
    public void theListFollowsWhenThePlayerMovesToTheNextTrack() throws Exception {
        // Sends the next command straight to the service, so the list must follow a change it did
        // not start.
        screen.service.withIntent(new Intent(activity, MediaPlayerService.class).setAction("next")).startCommand(0, 0);
        deliver();
        assertTrue(bold(1));
        assertFalse(bold(0));
    }

    @Test
    public void draggingARowByItsHandleMovesItInThePlayOrder() throws Exception {
        View row = list.getChildAt(0);
        View handle = row.findViewById(R.id.drag_handle);
        // Centre of the handle in the list's coordinates: the row's offset plus the handle's
        // offset inside the row.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        float rowHeight = list.getChildAt(0).getHeight();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // the drag starts once the finger leaves the slop, still on the handle
        touch(MotionEvent.ACTION_MOVE, x, y + 20);
        for (int step = 1; step <= 4; step++) {
            // Four steps totalling 1.2 row heights past the slop move carry row 0 below row 1.
            touch(MotionEvent.ACTION_MOVE, x, y + 20 + rowHeight * 1.2f * step / 4);
        }
        touch(MotionEvent.ACTION_UP, x, y + 20 + rowHeight * 1.2f);
        deliver();
        assertEquals("[two, one, three]", titles().toString());
        assertEquals("[two, one, three]", storedOrder().toString());
    }

    @Test
    public void removingARowRemovesItFromThePlayOrder() throws Exception {
        select(1);
        // Row 1 is selected, so remove takes out two.
        page.actionMode.getMenu().performIdentifierAction(R.id.remove_playlist, 0);
        deliver();
        assertEquals("[one, three]", titles().toString());
        assertEquals("[one, three]", storedOrder().toString());
    }

    @Test
    public void ratingARowStoresTheRatingAndTheRowShowsIt() throws Exception {
        select(1);
        page.actionMode.getMenu().performIdentifierAction(R.id.playorder_context_rating, 0);
        RatingBar bar = (RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar);
        // Changing the bar stores the rating, with no button pressed.
        bar.setRating(4);
        PlayerScreen.idle(100);
        // The stored rating is keyed by the song's file URI.
        assertEquals(4f, CacheIndexHelper.getRatingByUri(activity, Uri.fromFile(screen.songs.get(1)).toString()), 0);
        assertEquals(4f, ((RatingBar) list.getChildAt(1).findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals(0f, ((RatingBar) list.getChildAt(0).findViewById(R.id.ratingBar)).getRating(), 0);
    }

    /** The Intents reach the service, and the list has read the queue again. */
    private void deliver() throws Exception {
        screen.deliver();
        settle();
    }

    private void settle() throws Exception {
        // Polls until the page's loaders stop, for at most 60 s, then idles 100 ms more so the new
        // rows are laid out.
        long end = System.currentTimeMillis() + 60000;
        do {
            Thread.sleep(10);
            PlayerScreen.idle(10);
        } while (page.getLoaderManager().hasRunningLoaders() && System.currentTimeMillis() < end);
        PlayerScreen.idle(100);
    }

    /** A long press on a row starts the selection with that row. */
    private void select(int row) {
        View child = list.getChildAt(row);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Holding past the long-press timeout makes the list start its selection.
        PlayerScreen.idle(1000);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        // The idle after each event lets posted callbacks, such as the long press, run.
        PlayerScreen.idle(50);
    }

    private List<String> storedOrder() {
        List<String> titles = new ArrayList<String>();
        // Titles sorted by f_index, the order in which the play order is stored.
        Cursor cursor = activity.getContentResolver().query(PlayOrderContentProvider.playOrderUri,
                new String[] { "f_title" }, null, null, "f_index");
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(0));
        }
        cursor.close();
        return titles;
    }

    private TextView title(int row) {
        return (TextView) list.getChildAt(row).findViewById(R.id.textTitle);
    }

    private boolean bold(int row) {
        // A null typeface counts as not bold.
        return title(row).getTypeface() != null && title(row).getTypeface().getStyle() == Typeface.BOLD;
    }

    private ImageView cacheState(int row) {
        return (ImageView) list.getChildAt(row).findViewById(R.id.imageCacheState);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        // Only the list's laid-out children are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(title(i).getText().toString());
        }
        return titles;
    }
}
