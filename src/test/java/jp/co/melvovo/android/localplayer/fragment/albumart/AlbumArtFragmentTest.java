/*
 * Drives the controls of the now-playing page through real clicks and checks both ServiceHolder
 * state and what the views show. setUp queues two songs, plays the first, switches the pager to
 * page 1 and idles so the page is built. It also reads the two colours every toggle uses for on
 * and off. The helpers click and hold always end with screen.deliver(), and the assertions on
 * holder and views come after it.
 */
package jp.co.melvovo.android.localplayer.fragment.albumart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * The now-playing page of the main screen, with two songs queued and the first one playing.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumArtFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlayerScreen screen;
    private MainActivity activity;
    private ServiceHolder holder;
    /**
     * This colour marks a toggle that is on, and off marks one that is off; both come from
     * resources, so the checks follow the app's palette.
     */
    private int on;
    private int off;

    @Before
    public void setUp() throws Exception {
        screen = new PlayerScreen(tmp.getRoot(), "one", "two");
        activity = screen.launch();
        screen.play(0, 1);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        PlayerScreen.idle(500);
        holder = activity.getServiceHolder();
        on = activity.getResources().getColor(R.color.ex_white_7);
        off = activity.getResources().getColor(R.color.ex_gray_6);
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    @Test
    public void playPausesAndResumesAndTheTimeRuns() throws Exception {
        TextView time = (TextView) view(R.id.textTime);
        String before = time.getText().toString();
        // After 2 s of playing, the time label must have changed and must equal the formatted
        // holder position.
        PlayerScreen.idle(2000);
        assertNotEquals(before, time.getText().toString());
        assertEquals(MiscUtils.formatPosition(holder.getPosition()), time.getText().toString());
        // The total shows as 1:00, which is 60 seconds in minutes:seconds.
        assertEquals("1:00", ((TextView) view(R.id.textTotalTime)).getText().toString());
        ImageButton play = (ImageButton) view(R.id.btn_play);
        // The drawable resource shows state: pause while playing, play while paused.
        assertEquals(R.drawable.button_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        click(R.id.btn_play);
        assertFalse(holder.isPlaying());
        assertEquals(R.drawable.button_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        click(R.id.btn_play);
        assertTrue(holder.isPlaying());
        assertEquals(R.drawable.button_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fastForwardAndRewindSkipOnATapAndSeekWhileHeld() throws Exception {
        // A plain tap skips to the next song, and a plain tap on rewind goes back to the previous
        // one.
        click(R.id.btn_fastforward);
        assertEquals("two", playingTitle());
        click(R.id.btn_rewind);
        assertEquals("one", playingTitle());

        // Held forward for 1.2 s, the position must land at 15–17 s. A 100 ms hold back must then
        // bring it to 10–12 s while the title stays "one", so a held button seeks instead of
        // skipping.
        hold(R.id.btn_fastforward, 1200);
        long position = holder.getPosition();
        assertTrue("position " + position, position >= 15000 && position < 17000);
        hold(R.id.btn_rewind, 100);
        position = holder.getPosition();
        assertTrue("position " + position, position >= 10000 && position < 12000);
        assertEquals("one", playingTitle());
    }

    @Test
    public void repeatGoesThroughItsThreeStates() throws Exception {
        TextView repeat = (TextView) view(R.id.text_state_repeat);
        // Repeat cycles 0 → 1 → 2 → 0. Mode 0 shows "REP" in the off colour, 1 shows "REP1" in the
        // on colour, and 2 shows "REP" again but in the on colour, so only the colour tells 0 from
        // 2.
        assertEquals("REP", repeat.getText().toString());
        assertEquals(off, repeat.getCurrentTextColor());
        click(R.id.text_state_repeat);
        assertEquals(1, holder.getRepeatMode());
        assertEquals("REP1", repeat.getText().toString());
        assertEquals(on, repeat.getCurrentTextColor());
        click(R.id.text_state_repeat);
        assertEquals(2, holder.getRepeatMode());
        assertEquals("REP", repeat.getText().toString());
        assertEquals(on, repeat.getCurrentTextColor());
        click(R.id.text_state_repeat);
        assertEquals(0, holder.getRepeatMode());
        assertEquals(off, repeat.getCurrentTextColor());
    }

    @Test
    public void shuffleTogglesAndShowsIt() throws Exception {
        click(R.id.text_state_shuffle);
        assertTrue(holder.isShuffle());
        assertEquals(on, ((TextView) view(R.id.text_state_shuffle)).getCurrentTextColor());
        click(R.id.text_state_shuffle);
        assertFalse(holder.isShuffle());
        assertEquals(off, ((TextView) view(R.id.text_state_shuffle)).getCurrentTextColor());
    }

    @Test
    public void crossfadeIsStoredAndShown() {
        click(R.id.text_state_crossfade);
        // Crossfade is checked through a new Setting, so the click has to persist it, not just
        // flip a view.
        assertTrue(new Setting(activity).isCrossfade());
        assertEquals(on, ((TextView) view(R.id.text_state_crossfade)).getCurrentTextColor());
        click(R.id.text_state_crossfade);
        assertFalse(new Setting(activity).isCrossfade());
        assertEquals(off, ((TextView) view(R.id.text_state_crossfade)).getCurrentTextColor());
    }

    @Test
    public void theThreeEffectsSwitchAndShowTheirState() throws Exception {
        // Each pair is a view id and the effect number that isEffectEnabled takes for it.
        int[][] effects = { { R.id.text_state_eq, 1 }, { R.id.text_state_bass, 2 }, { R.id.text_state_3d, 3 } };
        for (int[] effect : effects) {
            click(effect[0]);
            assertTrue(holder.isEffectEnabled(effect[1]));
            assertEquals(on, ((TextView) view(effect[0])).getCurrentTextColor());
        }
        // Turning bass off must leave the equalizer on, so each effect switches on its own.
        click(R.id.text_state_bass);
        assertFalse(holder.isEffectEnabled(2));
        assertTrue(holder.isEffectEnabled(1));
        assertEquals(off, ((TextView) view(R.id.text_state_bass)).getCurrentTextColor());
    }

    @Test
    public void lyricsShowTheTextFileBesideTheTrack() throws Exception {
        // The lyrics file has the track's name with .txt, sits beside it, and exists before "two"
        // starts playing.
        Files.write(new File(tmp.getRoot(), "two.txt").toPath(), "la la la".getBytes("UTF-8"));
        click(R.id.text_state_lyric);
        assertTrue(new Setting(activity).isLyrics());
        assertTrue(view(R.id.scroll_lyrics).isShown());
        // the first song has no lyrics
        assertEquals("", ((TextView) view(R.id.text_lyrics)).getText().toString());

        click(R.id.btn_fastforward);
        // Skipping to "two" reloads the panel from two.txt.
        assertEquals("la la la", ((TextView) view(R.id.text_lyrics)).getText().toString());
        click(R.id.text_state_lyric);
        assertFalse(view(R.id.scroll_lyrics).isShown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theVisualizerDrawsThePlayersWaveform() {
        View renderer = view(R.id.main_surface);
        // Before any waveform arrives, the view must draw nothing at all.
        assertEquals(0, drawnPixels(renderer));
        byte[] waveform = new byte[256];
        for (int i = 0; i < waveform.length; i++) {
            // This is a sine around 128 with amplitude 100, so values run from 28 to 228 before
            // the byte cast; for example i = 0 gives 128.
            waveform[i] = (byte) (128 + 100 * Math.sin(i / 8.0));
        }
        // The callback is called straight on the media controller with no Visualizer object, the
        // way a capture would hand data to the page.
        screen.service.get().getMediaController().onWaveFormDataCapture(null, waveform, 44100000);
        assertTrue(drawnPixels(renderer) > 100);
    }

    /**
     * It counts pixels whose ARGB value is not 0. A new ARGB_8888 bitmap starts all zeros, so only
     * painted pixels count, and the view must already have a non-zero size.
     */
    private static int drawnPixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        screen.deliver();
    }

    /** Presses and holds the button for ms milliseconds. */
    private void hold(int id, long ms) {
        View button = view(id);
        button.setPressed(true);
        button.performLongClick();
        PlayerScreen.idle(ms);
        button.setPressed(false);
        screen.deliver();
    }

    private String playingTitle() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }
}
