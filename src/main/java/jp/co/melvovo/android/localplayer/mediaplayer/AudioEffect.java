/*
 * Manages the platform Equalizer, Virtualizer and BassBoost for one audio session, with an
 * AudioEffectSetting as the lasting record of their state. Getters read the live effect when it
 * exists and otherwise fall back to the setting. Setters push to the live effect when present and
 * always record the value in the setting, so changes made before attachment are kept.
 * attachAudioEffect creates the effects and applies the setting to them, restore either attaches
 * or re-enables them, and release frees them and returns the object to the unattached state.
 */
package jp.co.melvovo.android.localplayer.mediaplayer;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.util.Log;

import jp.co.melvovo.android.localplayer.util.LogUtil;

public class AudioEffect {
    private static final String TAG = AudioEffect.class.getSimpleName();

    private Equalizer equalizer;
    private Virtualizer virtualizer;
    private BassBoost bassBoost;

    /**
     * Priority passed to each effect constructor in attachAudioEffect.
     */
    private int priority = 1;
    /**
     * -1 means no session is attached. attachAudioEffect sets it, release clears it, and restore
     * checks it to decide whether to attach.
     */
    private int audioSession = -1;
    private AudioEffectSetting setting;

    public AudioEffect(AudioEffectSetting setting) {
        LogUtil.debug(TAG, "create AudioEffect:" + 1);
        this.priority = 1;
        this.setting = setting;
    }

    // Effect types: 1 = equalizer, 2 = bass boost, 3 = virtualizer.
    public void setEnabled(int type, boolean enabled) {
        if (type == 1) {
            if (equalizer != null) {
                equalizer.setEnabled(enabled);
            }
        } else if (type == 3) {
            if (virtualizer != null) {
                virtualizer.setEnabled(enabled);
            }
        } else if (type == 2) {
            if (bassBoost != null) {
                bassBoost.setEnabled(enabled);
            }
        }
        // The setting is updated even when the effect object does not exist, so the choice
        // survives until the next attach.
        setting.setEnabled(type, enabled);
    }

    public boolean isEnabled(int type) {
        return setting.isEnabled(type);
    }

    /**
     * True only when the effect was created and accepted in attachAudioEffect; any other type
     * number gives false.
     */
    public boolean hasEffect(int type) {
        if (type == 1) {
            return equalizer != null;
        } else if (type == 3) {
            return virtualizer != null;
        } else if (type == 2) {
            return bassBoost != null;
        }
        return false;
    }

    public int getBandLevel(int band) {
        if (equalizer != null) {
            return equalizer.getBandLevel((short) band);
        }
        return setting.getBandLevel(band);
    }

    public int[] getBandLevelRange() {
        if (equalizer != null) {
            short[] range = equalizer.getBandLevelRange();
            // Converts the effect's short pair into an int array of [min, max]. The fallback from
            // the setting can be null if it was never filled.
            return new int[]{range[0], range[1]};
        }
        return setting.getBandLevelRange();
    }

    public int getCenterFreq(int band) {
        if (equalizer != null) {
            return equalizer.getCenterFreq((short) band);
        }
        return setting.getCenterFreq(band);
    }

    public int getCurrentPreset() {
        return setting.getPresetIndex();
    }

    public int getNumberOfBands() {
        if (equalizer != null) {
            return equalizer.getNumberOfBands();
        }
        return setting.getBandCount();
    }

    public int getNumberOfPresets() {
        if (equalizer != null) {
            return equalizer.getNumberOfPresets();
        }
        return setting.getPresetCount();
    }

    public String getPresetName(int preset) {
        if (equalizer != null) {
            return equalizer.getPresetName((short) preset);
        }
        return setting.getPresetName(preset);
    }

    public void setBandLevel(int band, int level) {
        if (equalizer != null) {
            equalizer.setBandLevel((short) band, (short) level);
        }
        setting.setBandLevel(band, level);
    }

    public boolean usePreset(int preset) {
        boolean result = false;
        // Returns true only when the stored index changes. A negative index is stored but not sent
        // to the equalizer; when applying, the setting treats -1 as "use per-band levels".
        if (setting.getPresetIndex() != preset) {
            if (equalizer != null && preset >= 0) {
                equalizer.usePreset((short) preset);
            }
            setting.setPresetIndex(preset);
            result = true;
        }
        return result;
    }

    public int getVirtualizerStrength() {
        if (virtualizer != null) {
            return virtualizer.getRoundedStrength();
        }
        return setting.getVirtualizerStrength();
    }

    public void setVirtualizerStrength(int value) {
        // A negative value is recorded but never sent to the effect; the setting treats -1 as
        // unset.
        if (virtualizer != null && value >= 0) {
            virtualizer.setStrength((short) value);
        }
        setting.setVirtualizerStrength(value);
    }

    public int getBassBoostStrength() {
        if (bassBoost != null) {
            return bassBoost.getRoundedStrength();
        }
        return setting.getBassBoostStrength();
    }

    public void setBassBoostStrength(int value) {
        // As with the virtualizer, a negative value is stored only in the setting.
        if (bassBoost != null && value >= 0) {
            bassBoost.setStrength((short) value);
        }
        setting.setBassBoostStrength(value);
    }

    public boolean hasDescriptor(android.media.audiofx.AudioEffect.Descriptor[] descs,
            android.media.audiofx.AudioEffect.Descriptor desc) {
        boolean result = false;
        // Matches by name only, scanning the descriptors of the effects the platform reports.
        for (int index = 0; index < descs.length; index++) {
            if (descs[index].name.equals(desc.name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void attachAudioEffect(int audioSession) {
        LogUtil.debug(TAG, "attachAudioEffect");
        // A session of -1 is ignored and leaves the object unattached.
        if (audioSession != -1) {
            android.media.audiofx.AudioEffect.Descriptor[] descs = android.media.audiofx.AudioEffect.queryEffects();
            LogUtil.debug(TAG, "create Equalizer:" + priority);
            // Each effect is created in its own try block, so a failure with one still lets the
            // others be created.
            try {
                Equalizer eq = new Equalizer(priority, audioSession);
                // An effect whose descriptor is not among those queried is released at once, and
                // its field keeps its previous value.
                if (hasDescriptor(descs, eq.getDescriptor())) {
                    equalizer = eq;
                    // applyTo pushes the saved state and also captures the device's preset names,
                    // bands and level range if the setting lacks them.
                    setting.applyTo(equalizer);
                } else {
                    eq.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "EqualizerのReleaseがうまくいってなくてこれ以上生成できないって言われてる。", e);
            }

            LogUtil.debug(TAG, "create Virtualizer:" + priority);
            try {
                Virtualizer vt = new Virtualizer(priority, audioSession);
                if (hasDescriptor(descs, vt.getDescriptor())) {
                    virtualizer = vt;
                    setting.applyTo(virtualizer);
                } else {
                    vt.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "VirtualizerのReleaseがうまくいってなくてこれ以上生成できないって言われてる。", e);
            }

            LogUtil.debug(TAG, "create BassBoost:" + priority);
            try {
                BassBoost bb = new BassBoost(priority, audioSession);
                if (hasDescriptor(descs, bb.getDescriptor())) {
                    bassBoost = bb;
                    setting.applyTo(bassBoost);
                } else {
                    bb.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "BassBoostのReleaseがうまくいってなくてこれ以上生成できないって言われてる。", e);
            }
            // Recorded even when none of the three effects could be created.
            this.audioSession = audioSession;
        }
    }

    public void restore(int audioSession) {
        // Never attached, or released since, so this path attaches from scratch.
        if (this.audioSession == -1) {
            attachAudioEffect(audioSession);
        } else {
            // Only effects whose setting is on are enabled; an effect whose setting is off keeps
            // its current state. The audioSession argument is not used on this path.
            if (equalizer != null && setting.isEnabled(1)) {
                equalizer.setEnabled(setting.isEnabled(1));
            }
            if (virtualizer != null && setting.isEnabled(3)) {
                virtualizer.setEnabled(setting.isEnabled(3));
            }
            if (bassBoost != null && setting.isEnabled(2)) {
                bassBoost.setEnabled(setting.isEnabled(2));
            }
        }
    }

    public void release() {
        LogUtil.debug(TAG, "release");
        // Fields are nulled after release so getters fall back to the setting and hasEffect
        // reports false.
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        // Resetting the session makes the next restore call attach again.
        audioSession = -1;
    }
}
