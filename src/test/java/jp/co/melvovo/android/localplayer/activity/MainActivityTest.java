/*
 * Drives MainActivity through a PlayerScreen that has written the songs "one" and "two" and bound
 * the player service; each test launches afresh and tearDown runs the lifecycle down. Drawer
 * entries are found by reading textTitle from each laid-out RecyclerView row, so assertions
 * compare entries by their shown English titles. Sub screens are checked through the Intents
 * ShadowActivity records: the class started, its "fragment.name" extra and the request code.
 * Playback checks call screen.deliver() after each action so started service Intents reach the
 * service before state is read.
 */
package jp.co.melvovo.android.localplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.equalizer.EqualizerActivity;
import jp.co.melvovo.android.localplayer.activity.settings.SettingsActivity;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.setting.Setting;

/**
 * The qualifier fixes a 400dp by 1000dp screen, so layout, drawer list and seek bar width are the
 * same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlayerScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new PlayerScreen(tmp.getRoot(), "one", "two");
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    @Test
    public void opensOnTheMainScreenWithDrawerToolbarBarAndThreePages() {
        MainActivity activity = screen.launch();
        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        assertTrue(activity.findViewById(R.id.gesture_layout).isShown());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // Advancing the clock 500 ms lets the page change settle before the play button is
        // checked.
        PlayerScreen.idle(500);
        assertTrue(activity.findViewById(R.id.btn_play).isShown());
        assertEquals("Now playing", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void theDrawerListsItsEntriesAndEachOpensItsScreen() {
        MyApplication app = (MyApplication) screen.app;
        MainActivity activity = screen.launch();
        // Settings appears twice, once heading its section and once as that section's last entry,
        // which is why the settings click below takes the last row.
        assertEquals("[Device, Local files, Playlists, Media library, Bookmarks, Play queue, Cloud, Add a cloud,"
                + " Settings, Equalizer, Settings]", titles(activity).toString());
        assertEquals("Local Player 4.1.120", ((TextView) activity.findViewById(R.id.sidemenu_version)).getText().toString());

        // a cloud shows once it is enabled and signed in
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key.general.enable.ampache", true).commit();
        openDrawer(activity);
        assertFalse(titles(activity).contains("Ampache"));
        app.getAmpacheService().setUserId("user");
        app.getAmpacheService().setPassword("password");
        openDrawer(activity);
        // Once signed in, Ampache takes the place of "Add a cloud" under Cloud.
        assertEquals("[Device, Local files, Playlists, Media library, Bookmarks, Play queue, Cloud, Ampache,"
                + " Settings, Equalizer, Settings]", titles(activity).toString());

        ShadowActivity shadow = shadowOf(activity);
        // Each pair is a shown title and the suffix of the "fragment.name" extra SubMainActivity
        // receives.
        String[][] subScreens = { { "Local files", "localfile" }, { "Playlists", "playlist" },
                { "Bookmarks", "bookmark" }, { "Play queue", "tasklist" }, { "Ampache", "ampache" } };
        for (String[] entry : subScreens) {
            row(activity, entry[0]).performClick();
            // getNextStartedActivityForResult also removes the Intent it returns, so each loop
            // pass sees only the one its own click started.
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(SubMainActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals("fragment.name." + entry[1], started.intent.getStringExtra("fragment.name"));
            // Request code 100 marks sub screens; settings below uses 101.
            assertEquals(100, started.requestCode);
        }
        // the start view's own entry does nothing
        shadow.clearNextStartedActivities();
        row(activity, "Media library").performClick();
        assertNull(shadow.getNextStartedActivity());

        row(activity, "Equalizer").performClick();
        // Equalizer is started plainly, not for a result, so it is read with
        // getNextStartedActivity.
        assertEquals(EqualizerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // the settings entry of the settings section (the last row)
        List<View> rows = rows(activity);
        rows.get(rows.size() - 1).performClick();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(101, settings.requestCode);
    }

    @Test
    public void longPressingAnEntryMakesItTheStartViewAndRestarts() {
        MainActivity activity = screen.launch();
        // a playlist is not offered as start view
        row(activity, "Playlists").performLongClick();
        // No dialog is shown, so getLatestAlertDialog stays null on this fresh screen.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // performLongClick returns true only when a long-click listener handled it.
        assertTrue(row(activity, "Local files").performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Make this the start view", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);

        // 0 is the value stored for Local files.
        assertEquals(0, new Setting(activity).getSelectedMainFragment());
        // The restart finishes this activity and starts a new MainActivity, checked next.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCloudStartViewWithoutItsPurchaseOpensTheMediaLibrary() {
        // Box as start view and enabled, but its access flag never set
        new Setting(screen.app).setSelectedMainFragment(5);
        PreferenceManager.getDefaultSharedPreferences(screen.app).edit().putBoolean("key.general.enable.box", true).commit();
        MainActivity activity = screen.launch();
        List<String> pages = new ArrayList<>();
        for (Object page : activity.getSupportFragmentManager().getFragments()) {
            pages.add(page.getClass().getSimpleName());
        }
        // Fragments are compared by simple class name; pages.toString() is the failure message, so
        // a failing run lists what was shown.
        assertTrue(pages.toString(), pages.contains("CachelistFragment"));
        assertFalse(pages.toString(), pages.contains("BoxFragment"));
    }

    @Test
    public void aSubScreenMadeStartViewRestartsTheMainScreen() {
        MainActivity activity = screen.launch();
        ShadowActivity shadow = shadowOf(activity);
        row(activity, "Local files").performClick();
        // A cancelled result with no data leaves the screen running.
        shadow.receiveResult(new Intent(activity, SubMainActivity.class), Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());

        row(activity, "Local files").performClick();
        // An OK result whose data Intent carries the action "actoin.restart" makes the screen
        // finish and start itself again.
        shadow.receiveResult(new Intent(activity, SubMainActivity.class), Activity.RESULT_OK, new Intent("actoin.restart"));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBarShowsTheTrackTogglesPlaybackAndSeeks() throws Exception {
        MainActivity activity = screen.launch();
        // Queues songs 0 and 1 and starts the first, so "one" is the title shown.
        screen.play(0, 1);
        assertEquals("one", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The info line joins the artist and album tags registered by PlayerScreen with " - ".
        assertEquals("Artist - Album", ((TextView) activity.findViewById(R.id.info)).getText().toString());
        assertTrue(activity.getServiceHolder().isPlaying());

        FloatingActionButton button = (FloatingActionButton) activity.findViewById(R.id.playpause);
        button.performClick();
        // The click sends an Intent to the service; deliver() hands it over and runs the looper,
        // without which isPlaying would still read the old state.
        screen.deliver();
        assertFalse(activity.getServiceHolder().isPlaying());
        // The drawable is identified by the resource it was created from: av_play while paused,
        // av_pause while playing.
        assertEquals(R.drawable.av_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        screen.deliver();
        assertTrue(activity.getServiceHolder().isPlaying());
        assertEquals(R.drawable.av_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

        // a drag to the middle of the bar seeks to the middle of the track
        DiscreteSeekBar bar = (DiscreteSeekBar) activity.findViewById(R.id.draggable_bar);
        // The maximum is the 60000 ms duration given to ShadowMediaPlayer in PlayerScreen.
        assertEquals(60000, bar.getMax());
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        PlayerScreen.idle(200);
        long position = activity.getServiceHolder().getPosition();
        // Half of 60000 is 30000; the 5000 ms margin either side allows for the bar's padding
        // shifting where the view's middle falls on the track.
        assertTrue("position " + position, position > 25000 && position < 35000);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same x with no move make a tap at that point, at half the view's
        // height.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void openDrawer(MainActivity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opening and closing at once, without animation, makes the menu rows show the latest
        // settings, as the assertions after each call expect.
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
    }

    private static List<View> rows(MainActivity activity) {
        RecyclerView menu = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // A manual measure and layout at 800 by 2000 px makes the RecyclerView bind and attach its
        // rows, so getChildAt sees every entry that fits.
        menu.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 800, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            rows.add(menu.getChildAt(i));
        }
        return rows;
    }

    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity)) {
            titles.add(((TextView) row.findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    private static View row(MainActivity activity, String title) {
        for (View row : rows(activity)) {
            if (title.equals(((TextView) row.findViewById(R.id.textTitle)).getText().toString())) {
                return row;
            }
        }
        // A missing title fails the run with that title in the message.
        throw new AssertionError("no entry " + title);
    }
}
