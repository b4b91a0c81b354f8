/*
 * Plays one song, opens the equalizer from the drawer's Equalizer row, and checks that a preset, a
 * moved band and the bass boost and virtualizer strengths reach the playing song's audio effect.
 * It then checks that pausing the screen keeps all of them in the stored preset slot 0. The effect
 * shadows supply five bands and three named presets. The fixed w400dp-h1000dp screen gives the
 * drawer room to lay out its rows.
 */
package jp.co.melvovo.android.localplayer.activity.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.mediaplayer.AudioEffect;
import jp.co.melvovo.android.localplayer.mediaplayer.AudioEffectSetting;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp", shadows = { EffectShadows.Effect.class, EffectShadows.Eq.class })
public class EqualizerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlayerScreen screen;

    @After
    public void tearDown() {
        screen.destroy();
    }

    @Test
    public void presetBandBassAndVirtualizerApplyToThePlayingSessionAndAreKept() throws Exception {
        // Registers the effect descriptors before the screen and its player exist.
        EffectShadows.install();
        screen = new PlayerScreen(tmp.getRoot(), "one");
        MainActivity main = screen.launch();
        screen.play(0);
        View entry = null;
        // If several rows are titled Equalizer, the last one wins. If none is, entry stays null
        // and the click below throws.
        for (View row : rows(main)) {
            if ("Equalizer".equals(((TextView) row.findViewById(R.id.textTitle)).getText().toString())) {
                entry = row;
            }
        }
        entry.performClick();
        // The row click only starts an activity from the main screen, so the equalizer is built
        // here from that started intent.
        ActivityController<EqualizerActivity> controller =
                Robolectric.buildActivity(EqualizerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        EqualizerActivity activity = controller.get();
        PlayerScreen.idle(0);
        AudioEffect session = main.getServiceHolder().getAudioEffect();
        assertTrue(session.hasEffect(1) && session.hasEffect(2) && session.hasEffect(3));

        Spinner presets = (Spinner) activity.findViewById(R.id.eq_preset);
        // Holds the three presets plus one more entry. Rock, preset 1, sits at position 2, so the
        // extra entry comes first.
        assertEquals(4, presets.getCount());
        assertEquals("Rock", presets.getItemAtPosition(2));
        presets.setSelection(2);
        PlayerScreen.idle(0);
        assertEquals("[500, 300, -100, 300, 500]", levels(session.getNumberOfBands(), session::getBandLevel));
        LinearLayout bands = (LinearLayout) activity.findViewById(R.id.eq_bands);
        // The band container alternates label and slider. Child 2 is band 1's label (230000 mHz
        // shown as 230 Hz), and child 3 is its slider.
        assertEquals("230 Hz", ((TextView) bands.getChildAt(2)).getText().toString());
        SeekBar second = (SeekBar) bands.getChildAt(3);
        // Progress counts up from the bottom of the range: 300 + 1500 = 1800.
        assertEquals(1800, second.getProgress());

        // one step of the second band's slider: 1/20 of the 30 dB range
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        PlayerScreen.idle(0);
        // 300 + 150 = 450 millibels for band 1, and no preset matches the bands any more.
        assertEquals("[500, 450, -100, 300, 500]", levels(session.getNumberOfBands(), session::getBandLevel));
        assertEquals("Custom", presets.getSelectedItem());

        // the strength sliders move by one per key press
        activity.findViewById(R.id.eq_bass_enabled).performClick();
        step((SeekBar) activity.findViewById(R.id.eq_bass), 3);
        step((SeekBar) activity.findViewById(R.id.eq_virtualizer), 2);
        assertTrue(session.isEnabled(2));
        assertEquals(3, session.getBassBoostStrength());
        assertEquals(2, session.getVirtualizerStrength());

        // kept as the preset the player loads at start
        controller.pause();
        AudioEffectSetting kept = new AudioEffectSetting(activity);
        AudioEffectSetting.loadPreset(kept, 0);
        // Reads -1 rather than Rock's index, because a band was moved after the preset was picked.
        assertEquals(-1, kept.getPresetIndex());
        assertEquals("[500, 450, -100, 300, 500]", levels(5, kept::getBandLevel));
        assertEquals(3, kept.getBassBoostStrength());
        assertEquals(2, kept.getVirtualizerStrength());
        controller.stop().destroy();
    }

    // Presses DPAD_RIGHT the given number of times, one step each, with no idling between presses.
    private static void step(SeekBar bar, int times) {
        for (int i = 0; i < times; i++) {
            bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    // Reads bands 0..bands-1 through the given getter and formats them as a list, e.g. [500, 300,
    // -100, 300, 500].
    private static String levels(int bands, IntUnaryOperator level) {
        List<Integer> levels = new ArrayList<>();
        for (int band = 0; band < bands; band++) {
            levels.add(level.applyAsInt(band));
        }
        return levels.toString();
    }

    // Opens the drawer without animation, then measures and lays out its menu at an exact 800×2000
    // px so the RecyclerView binds its rows as children. Rows that do not fit in that height are
    // not returned.
    private static List<View> rows(MainActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.recycler_view);
        menu.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 800, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            rows.add(menu.getChildAt(i));
        }
        return rows;
    }
}
