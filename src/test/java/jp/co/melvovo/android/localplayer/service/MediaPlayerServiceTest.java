/*
 * Drives MediaPlayerService the way the app does. Three short local tracks are queued through
 * RegisterPlayOrderTask, Intent actions are delivered by hand, and seek, shuffle, repeat and
 * effects go through a bound ServiceHolder. What plays is read from the play order content
 * provider rather than from the service. Robolectric's main looper is paused, so time passes only
 * when idle advances it. Every started Intent must be handed over through deliver before its
 * effect can be seen.
 */
package jp.co.melvovo.android.localplayer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;

/**
 * The playback service driven the way the program drives it: tracks queued by RegisterPlayOrderTask,
 * the Intent actions it and the screens send, and the bound ServiceHolder.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file: URIs of the tracks one, two and three, at indices 0 to 2, which queue refers to.
     */
    private final List<String> uris = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Rebuilt inside theThreeEffectsSwitchOnAndOffAndAreKept, so tearDown destroys whichever
     * service is current.
     */
    private ServiceController<MediaPlayerService> service;

    @Before
    public void setUp() throws Exception {
        // Creates three 256-byte files whose only tag is their title, so the titles in the play
        // order name the tracks. Each file is registered as 10000 long with no preparation delay,
        // so unless sought a track ends 10000 after it starts.
        for (String title : new String[] { "one", "two", "three" }) {
            File file = tmp.newFile(title + ".mp3");
            Files.write(file.toPath(), new byte[256]);
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            String uri = Uri.fromFile(file).toString();
            // Keyed by the file: URI even though queue passes a plain path, so the service must
            // open the track by this same URI; playingSource checks that.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
            uris.add(uri);
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        service = Robolectric.buildService(MediaPlayerService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void queuedTracksPlayAndTheActionsMoveThroughThem() throws Exception {
        // with nothing playing, queued tracks start (automatic start is on unless turned off)
        queue(RegisterType.Add, 0, 1);
        assertEquals("one", playing());
        send("playpause");
        // The first playpause pauses and the second resumes, read back from the media controller.
        assertFalse(service.get().getMediaController().isPlaying());
        send("playpause");
        assertTrue(service.get().getMediaController().isPlaying());

        send("next");
        assertEquals("two", playing());
        send("back");
        assertEquals("one", playing());

        // inserted after the current track
        queue(RegisterType.Insert, 2);
        // f_index order shows two pushed after three, since three went in right after the current
        // track, one.
        assertEquals("[one, three, two]", order());
        assertEquals("one", playing());

        // index 3 picks the third track in f_index order, which is two in [one, three, two].
        service.withIntent(action("reorder").putExtra("index", 3)).startCommand(0, 0);
        idle(100);
        assertEquals("two", playing());
        assertEquals(DataSource.toDataSource(app, Uri.parse(uris.get(1))), playingSource());

        send("stop");
        assertNull(playing());
        // Stop must leave no shadow player running, not just clear the playing mark.
        assertEquals(0, reallyPlaying());

        // Replace drops the old queue entirely, and the new track starts.
        queue(RegisterType.Replace, 2);
        assertEquals("[three]", order());
        assertEquals("three", playing());
        send("reset");
        assertNull(playing());
        assertFalse(service.get().getMediaController().isPlaying());
    }

    @Test
    public void seekShuffleAndRepeatThroughTheBoundHolder() throws Exception {
        ServiceHolder holder = bind();
        queue(RegisterType.Replace, 0, 1, 2);
        assertEquals("one", playing());

        // a pause and a resume do not move later seeks
        idle(2000);
        send("playpause");
        send("playpause");
        holder.seek(6000);
        idle(300);
        long pos = holder.getPosition();
        // After the 6000 seek and 300 of idling, the position must be between 6000 and 6999.
        assertTrue("position " + pos, pos >= 6000 && pos < 7000);

        holder.setShuffle(true);
        assertTrue(new Setting(app).isShuffle());
        // Turning shuffle on keeps the current track at play index 0.
        assertEquals("one", titleAtPlayIndex(0));
        // The track stood near 6300 after the seek, so 4000 more passes its 10000 end. Play moves
        // to the track at play index 1, not the next in f_index order.
        idle(4000);
        assertEquals(titleAtPlayIndex(1), playing());
        holder.setShuffle(false);
        // Turning shuffle off resets f_play_index to the plain order.
        assertEquals("[one, two, three]", column("f_title", "f_play_index"));

        // repeat one keeps the track, repeat all goes from the last back to the first, and with
        // no repeat the last track ends the playback
        service.withIntent(action("reorder").putExtra("index", 3)).startCommand(0, 0);
        idle(100);
        holder.setRepeatMode(1);
        // 10500 is longer than one 10000 track, so with repeat one, three is still playing
        // afterwards.
        idle(10500);
        assertEquals("three", playing());
        holder.setRepeatMode(2);
        assertEquals(2, new Setting(app).getRepeatMode());
        // With repeat all, the end of three, the last track, wraps around to one.
        idle(10500);
        assertEquals("one", playing());
        holder.setRepeatMode(0);
        service.withIntent(action("reorder").putExtra("index", 3)).startCommand(0, 0);
        idle(100);
        assertEquals("three", playing());
        idle(10500);
        // With no repeat, three, the last track, ends the playback.
        assertNull(playing());
        assertFalse(holder.isPlaying());
    }

    @Test
    public void crossfadeAndGaplessFollowTheSettings() throws Exception {
        // Gapless play is switched on before the tracks are queued, so the service picks it up
        // when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("key.general.use.gaplessplayback", true).commit();
        queue(RegisterType.Replace, 0, 1);
        idle(5000);
        assertEquals("one", playing());
        idle(5200);
        assertEquals("two", playing());
        // 5000 plus 5200 is past one's 10000 end. With gapless play, two has taken over and only
        // one player is left running.
        assertEquals(1, reallyPlaying());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("key.general.crossfade", true).commit();
        // Makes the service reread the crossfade preference that was just changed.
        send("reload.configuration");
        // Index 1 restarts one from its beginning.
        service.withIntent(action("reorder").putExtra("index", 1)).startCommand(0, 0);
        idle(5000);
        // six seconds before its end the next track fades in over the current one
        assertEquals("two", playing());
        // At 5000, one is inside its last 6000, so two fades in and both players run.
        assertEquals(2, reallyPlaying());
        idle(5500);
        // By 10500, one has finished and only two still runs.
        assertEquals(1, reallyPlaying());
    }

    @Test
    public void repeatOneWithCrossfadeAppliesWithNothingQueued() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key.general.crossfade", true)
                .putInt("mediacontroller.repeatmode", 1).commit();
        send("reload.configuration");
        // The repeat mode from the preference must reach the media controller even though no track
        // is queued.
        assertEquals(1, service.get().getMediaController().getPlayMode());
    }

    @Test
    public void theThreeEffectsSwitchOnAndOffAndAreKept() throws Exception {
        ServiceHolder holder = bind();
        queue(RegisterType.Replace, 0);
        for (int type = 1; type <= 3; type++) {
            assertFalse(holder.isEffectEnabled(type));
            // setEffectEnabled returns the resulting state, true after switching on here and false
            // after switching off below.
            assertTrue(holder.setEffectEnabled(type, true));
            assertTrue(holder.isEffectEnabled(type));
        }
        assertFalse(holder.setEffectEnabled(2, false));
        // Called before the service goes, so the states it leaves, 1 and 3 on and 2 off, are the
        // ones the new service must load.
        holder.applyEffect(0);

        // a new service loads the kept preset
        service.destroy();
        service = Robolectric.buildService(MediaPlayerService.class).create();
        holder = bind();
        assertTrue(holder.isEffectEnabled(1));
        assertFalse(holder.isEffectEnabled(2));
        assertTrue(holder.isEffectEnabled(3));
    }

    /**
     * Makes bindService in the shadow hand back the service's real binder. The idle then delivers
     * the connection callback that was posted on the main looper, before the holder is used.
     */
    private ServiceHolder bind() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.get().onBind(null));
        ServiceHolder holder = new ServiceHolder(app);
        holder.bind();
        idle(0);
        return holder;
    }

    private void queue(RegisterType type, int... which) throws Exception {
        RecyclerItem[] items = new RecyclerItem[which.length];
        for (int i = 0; i < which.length; i++) {
            // MediaMetaInfo takes the file path, not the URI, along with its mime type.
            items[i] = new RecyclerItem(new MediaMetaInfo(Uri.parse(uris.get(which[i])).getPath(), "audio/mpeg"));
        }
        new RegisterPlayOrderTask(app, null, null, type).execute(items).get();
        idle(0);
        deliver();
    }

    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), MediaPlayerService.class).setAction(action);
    }

    private void send(String action) {
        app.startService(action(action));
        deliver();
    }

    /** Hands the Intents the program started to the service, as the system does. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Commands may start further services, so the loop runs until none are left. The 100
            // of main looper time after it then runs what they posted.
            service.withIntent(intent).startCommand(0, 0);
        }
        idle(100);
    }

    /**
     * Advances the paused main looper clock and runs every message that falls due. Track positions
     * and track ends in the shadow players move only when this is called.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private DataSource playingSource() {
        for (ShadowMediaPlayer p : players) {
            if (p.isReallyPlaying()) {
                return p.getDataSource();
            }
        }
        return null;
    }

    private int reallyPlaying() {
        int n = 0;
        for (ShadowMediaPlayer p : players) {
            if (p.isReallyPlaying()) {
                n++;
            }
        }
        return n;
    }

    /** The title of the row the service marks as playing, or null. */
    private String playing() {
        try (Cursor c = app.getContentResolver().query(PlayOrderContentProvider.playOrderUri,
                new String[] { "f_title" }, "f_state = 2", null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String titleAtPlayIndex(int index) {
        // f_play_index is the order playback follows, which differs from f_index while shuffle is
        // on.
        try (Cursor c = app.getContentResolver().query(PlayOrderContentProvider.playOrderUri,
                new String[] { "f_title" }, "f_play_index = ?", new String[] { String.valueOf(index) }, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String order() {
        return column("f_title", "f_index");
    }

    /**
     * Gives the values in orderBy order as "[a, b, c]" through List.toString, so they can be
     * compared with string literals.
     */
    private String column(String column, String orderBy) {
        List<String> values = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(PlayOrderContentProvider.playOrderUri,
                new String[] { column }, null, null, orderBy)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values.toString();
    }
}
