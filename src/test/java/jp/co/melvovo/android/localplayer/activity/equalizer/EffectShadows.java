/*
 * Supplies the audio effects layer for Robolectric tests. install() registers descriptors for the
 * equalizer, bass boost and virtualizer. Effect answers every native setup with a descriptor and
 * reads unset parameters as zero, and Eq keeps five band levels in memory for each instance. Tests
 * list both shadow classes in @Config, so every AudioEffect and Equalizer the player builds goes
 * through them.
 */
package jp.co.melvovo.android.localplayer.activity.equalizer;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * The audio effects engine for the tests. Robolectric's ShadowAudioEffect misses the SDK 35 form
 * of native_setup, so an effect gets no descriptor and the player releases it, an unset parameter
 * cannot be read, and ShadowEqualizer has no presets. Here every effect is described, install() makes them known to queryEffects, and the equalizer has
 * five bands of -15..15 dB and three presets that set them.
 */
public class EffectShadows {
    /** The effects the device offers, to call before the player starts. */
    public static void install() {
        for (java.util.UUID type : new java.util.UUID[] { AudioEffect.EFFECT_TYPE_EQUALIZER,
                AudioEffect.EFFECT_TYPE_BASS_BOOST, AudioEffect.EFFECT_TYPE_VIRTUALIZER }) {
            // The type, uuid and name all carry the type's UUID string, and the connect mode and
            // implementor are empty.
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), type.toString(), "", type.toString(), ""));
        }
    }

    @Implements(AudioEffect.class)
    public static class Effect extends ShadowAudioEffect {
        @Implementation
        protected int native_setup(Object self, String type, String uuid, int priority, int session, int deviceType,
                                   String deviceAddress, int[] id, Object[] desc, Parcel attribution, boolean probe) {
            // Filling desc[0] gives the new effect its descriptor, and returning SUCCESS makes the
            // setup count as done.
            desc[0] = new AudioEffect.Descriptor(type, uuid, "", type, "");
            return AudioEffect.SUCCESS;
        }

        /** Of bass boost and virtualizer: "strength supported" (param 0, an int) and the strength (a short) read 0. */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // Any parameter id other than 0 gets a 2-byte buffer, so it also reads as zero.
            return Optional.of(ByteBuffer.wrap(new byte[parameter.getInt(0) == 0 ? 4 : 2]));
        }
    }

    @Implements(Equalizer.class)
    public static class Eq extends Effect {
        /**
         * NAMES[i] names the levels in PRESETS[i]. Each row holds one millibel value per band.
         */
        static final String[] NAMES = { "Normal", "Rock", "Jazz" };
        static final short[][] PRESETS = { { 0, 0, 0, 0, 0 }, { 500, 300, -100, 300, 500 }, { 400, 200, -200, 200, 500 } };
        /**
         * Belongs to one equalizer instance and stays flat (all 0) until a preset or setBandLevel
         * changes it.
         */
        private final short[] levels = new short[5];

        /**
         * Left empty, so the real constructor does no native work.
         */
        @Implementation
        protected void __constructor__(int priority, int audioSession) {
        }

        @Implementation
        protected short getNumberOfBands() {
            return 5;
        }

        @Implementation
        protected short[] getBandLevelRange() {
            // Given in millibels, so -1500..1500 is the -15..15 dB range.
            return new short[] { -1500, 1500 };
        }

        @Implementation
        protected int getCenterFreq(short band) {
            // Centre frequencies in milliHertz, one per band. A band outside 0..4 throws
            // ArrayIndexOutOfBoundsException.
            return new int[] { 60000, 230000, 910000, 3600000, 14000000 }[band];
        }

        @Implementation
        protected short getBandLevel(short band) {
            return levels[band];
        }

        @Implementation
        protected void setBandLevel(short band, short level) {
            levels[band] = level;
        }

        @Implementation
        protected short getNumberOfPresets() {
            return (short) NAMES.length;
        }

        @Implementation
        protected String getPresetName(short index) {
            return NAMES[index];
        }

        @Implementation
        protected void usePreset(short index) {
            // Copies the row, so later setBandLevel calls change only this equalizer and never
            // PRESETS.
            System.arraycopy(PRESETS[index], 0, levels, 0, levels.length);
        }
    }
}
