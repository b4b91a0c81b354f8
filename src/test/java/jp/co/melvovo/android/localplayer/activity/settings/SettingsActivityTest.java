/*
 * Runs the settings screen from the intent the main screen started and hands its result back by
 * hand. One test changes crossfade, gapless playback and repeat mode, then checks that the rebuilt
 * player honours them. The other checks that the cloud switches stay locked until the purchase
 * flags are set, walks through each cloud's sign-in, and reads the drawer. Every ShadowMediaPlayer
 * created is collected so the first test can count how many really play at once.
 */
package jp.co.melvovo.android.localplayer.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.OAuthActivity;
import standin.google.AccountPickerActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class SettingsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlayerScreen screen;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Set before the screen exists, so every player it creates lands in players, including
        // those rebuilt after the settings return.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        screen = new PlayerScreen(tmp.getRoot(), "one", "two");
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    @Test
    public void crossfadeGaplessAndRepeatChangedThereApplyAfterReturn() throws Exception {
        MainActivity main = screen.launch();
        screen.play(0, 1);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ActivityController<SettingsActivity> settings = open(main);
        // Crossfade and gapless toggle on a tap, while the repeat row opens a choice dialog.
        tap(settings.get(), "key.general.crossfade");
        tap(settings.get(), "key.general.use.gaplessplayback");
        tap(settings.get(), "mediacontroller.repeatmode");
        // Item 1 is Repeat one, as the summary and getRepeatMode checks below confirm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        PlayerScreen.idle(0);
        assertEquals("Repeat one", pref(settings.get(), "mediacontroller.repeatmode").getSummary().toString());
        back(main, settings);

        assertTrue(new Setting(main).isGaplessPlayback());
        assertEquals(1, main.getServiceHolder().getRepeatMode());
        // the rebuilt player fades the repeated track in over itself before its end
        main.findViewById(R.id.playpause).performClick();
        screen.deliver();
        // Two players sound together during the fade and one after it. The title stays one
        // throughout because the same track repeats.
        PlayerScreen.idle(56000);
        assertEquals(2, reallyPlaying());
        assertEquals("one", ((TextView) main.findViewById(R.id.title)).getText().toString());
        PlayerScreen.idle(8000);
        assertEquals(1, reallyPlaying());
        assertEquals("one", ((TextView) main.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aCloudSwitchedOnAndSignedInShowsInTheDrawerOnceUnlocked() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen.app);
        MainActivity main = screen.launch();
        row(main, "Add a cloud").performClick();
        ActivityController<SettingsActivity> settings = open(main);
        // locked while the purchase flags are unset
        assertFalse(pref(settings.get(), "key.general.infiniteviewpager").isEnabled());
        tap(settings.get(), "key.general.enable.skydrive");
        // With the flags unset, the tap leaves the preference off.
        assertFalse(prefs.getBoolean("key.general.enable.skydrive", false));
        back(main, settings);

        // commit writes at once, so the settings screen opened next reads the flags.
        prefs.edit().putBoolean("onedrive_access", true).putBoolean("googledrive_access", true)
                .putBoolean("dropbox_access", true).putBoolean("box_access", true).commit();
        row(main, "Add a cloud").performClick();
        settings = open(main);
        assertTrue(pref(settings.get(), "key.general.enable.skydrive").isEnabled());
        // Unlike the cloud switches, this preference stays off even with all four flags set.
        assertFalse(pref(settings.get(), "key.general.infiniteviewpager").isEnabled());
        ShadowActivity shadow = shadowOf(settings.get());
        tap(settings.get(), "key.general.enable.skydrive");
        tap(settings.get(), "key.general.enable.googledrive");
        // Google Drive asks for an account through an activity started for a result. The picker
        // runs on a copy of that intent, and its result code and intent are handed back.
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(AccountPickerActivity.class, new Intent(chooser.intent)).setup().get();
        shadow.receiveResult(chooser.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Drops whatever is still queued, so the next getNextStartedActivity returns the Box
        // sign-in.
        shadow.clearNextStartedActivities();
        tap(settings.get(), "key.general.enable.box");
        // Box signs in through OAuthActivity, which is set up from the intent the tap started.
        Robolectric.buildActivity(OAuthActivity.class, shadow.getNextStartedActivity()).setup();
        PlayerScreen.idle(0);
        tap(settings.get(), "key.general.enable.dropbox");
        // back from the Dropbox app
        settings.pause().resume();
        // Ampache only starts its sign-in form here, and the form is never completed.
        tap(settings.get(), "key.general.enable.ampache");
        assertEquals("jp.co.melvovo.android.localplayer.activity.clouds.ampache.AmpacheAuthActivity",
                shadow.getNextStartedActivity().getComponent().getClassName());
        back(main, settings);

        List<String> titles = titles(main);
        // The slice runs from Cloud up to, but not including, Equalizer. Ampache is not in it, and
        // the order is the drawer's, not the tap order.
        assertEquals("[Cloud, Google Drive, Dropbox, Box, OneDrive, Settings]",
                titles.subList(titles.indexOf("Cloud"), titles.indexOf("Equalizer")).toString());
    }

    /** The settings screen the main screen started, with request 101. */
    private static ActivityController<SettingsActivity> open(MainActivity main) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
        PlayerScreen.idle(0);
        return settings;
    }

    /** Leaves the settings with the back key and hands the result to the main screen. */
    private void back(MainActivity main, ActivityController<SettingsActivity> settings) {
        settings.get().onBackPressed();
        // Taken through pause, stop and destroy, so the settings screen's lifecycle ends before
        // the main screen gets the result.
        settings.pause().stop().destroy();
        // Back yields RESULT_CANCELED with no data, delivered for the same intent that started the
        // settings.
        shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
        screen.deliver();
    }

    private static Preference pref(SettingsActivity settings, String key) {
        // The preferences live in the PreferenceFragment held in R.id.container. findPreference
        // gives null for a key it does not hold.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container)).findPreference(key);
    }

    /** A tap on the row of the preference. */
    private static void tap(SettingsActivity settings, String key) {
        Preference preference = pref(settings, key);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity: the row whose adapter item is the very Preference object found
            // by key.
            if (adapter.getItem(i) == preference) {
                // A fresh row view is built for the click, so the row does not have to be laid
                // out.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                PlayerScreen.idle(0);
                return;
            }
        }
        // Reached when the preference is not among the list's rows.
        throw new AssertionError("no row " + key);
    }

    /**
     * Counts the collected players that are in the playing state right now.
     */
    private int reallyPlaying() {
        int n = 0;
        for (ShadowMediaPlayer p : players) {
            if (p.isReallyPlaying()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Opens and closes the drawer without animation, then measures and lays out the menu at an
     * exact 800×2000 px so its rows are bound. Only rows that fit in that height are returned.
     */
    private static List<String> titles(MainActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.recycler_view);
        menu.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 800, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    private static View row(MainActivity main, String title) {
        // Called only for its layout side effect, and the titles it returns are not used.
        titles(main);
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.recycler_view);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.textTitle)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no entry " + title);
    }
}
