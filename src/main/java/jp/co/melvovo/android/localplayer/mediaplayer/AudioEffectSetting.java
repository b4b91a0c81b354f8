/*
 * Holds the saved state of the equalizer, virtualizer and bass boost and moves it between live
 * platform effects, in-memory fields, and JSON strings in the default SharedPreferences. applyTo
 * pushes the fields into a live effect and, for an equalizer, fills in any missing device data
 * (preset names, band list, level range) from it. Preset.toJson and Preset.load convert the fields
 * to and from JSON. savePreset and loadPreset store that JSON under "key.preset" plus a slot
 * index, so slot 2 is "key.preset2". A value of -1 marks an unset preset index or strength.
 */
package jp.co.melvovo.android.localplayer.mediaplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import org.json.JSONArray;

public class AudioEffectSetting {
    static final String TAG = AudioEffectSetting.class.getSimpleName();

    boolean equalizerEnabled;
    boolean virtualizerEnabled;
    boolean bassBoostEnabled;
    /**
     * Flag for type 4, kept in memory only: toJson does not write it.
     */
    boolean otherEnabled;
    int[] bandLevelRange;
    /**
     * -1 means no preset; applyTo then applies the per-band levels instead.
     */
    int presetIndex = -1;
    String[] presetNames;
    /**
     * Keyed by band index and filled by applyTo from the device or by Preset.load. setBandLevel
     * ignores bands that are not in this map.
     */
    Map<Integer, AudioEffectSetting.BandsSetting> bands = new HashMap<Integer, AudioEffectSetting.BandsSetting>();

    /**
     * -1 means unset, so applyTo leaves the effect's own strength in place.
     */
    int virtualizerStrength = -1;
    int bassBoostStrength = -1;
    int reserved = -1;

    private SharedPreferences preferences;
    /**
     * Assigned only in applyTo; getBandCount and getPresetCount read bands and presetNames
     * instead.
     */
    private int bandCount;
    private int presetCount;

    public AudioEffectSetting(Context ctx) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void loadPreset(AudioEffectSetting setting, int index) {
        // A missing or empty entry leaves the setting unchanged.
        String str = setting.preferences.getString("key.preset" + index, "");
        if (str.length() > 0) {
            try {
                JSONObject json = new JSONObject(str);
                // Preset.load assigns fields as it reads them, so a malformed entry can leave the
                // setting partly updated before the exception is caught and printed.
                AudioEffectSetting.Preset.load(setting, json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void savePreset(AudioEffectSetting setting, int index) {
        try {
            JSONObject json = AudioEffectSetting.Preset.toJson(setting);
            SharedPreferences.Editor editor = setting.preferences.edit();
            // commit writes synchronously and replaces any earlier entry in the same slot.
            editor.putString("key.preset" + index, json.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean applyTo(android.media.audiofx.AudioEffect effect) {
        // Returns true when any equalizer cache (preset names, bands or level range) was empty and
        // was read from the device, so the in-memory setting now holds new data. Virtualizer and
        // bass boost never set it.
        boolean result = false;
        if (effect != null) {
            if (effect instanceof Equalizer) {
                Equalizer equalizer = (Equalizer) effect;
                equalizer.setEnabled(equalizerEnabled);
                // A stored preset takes precedence, and band levels are applied only when
                // presetIndex is -1. With an empty bands map nothing is applied here, and the
                // device levels are read below.
                if (presetIndex != -1) {
                    equalizer.usePreset((short) presetIndex);
                } else {
                    for (AudioEffectSetting.BandsSetting band : bands.values()) {
                        equalizer.setBandLevel((short) band.band, (short) band.level);
                    }
                }
                // If the device reports zero presets, presetNames stays null, so every later call
                // also takes this branch and returns true.
                if (presetNames == null) {
                    result = true;
                    presetCount = equalizer.getNumberOfPresets();
                    if (presetCount > 0) {
                        presetNames = new String[presetCount];
                        for (int i = 0; i < presetCount; i++) {
                            presetNames[i] = equalizer.getPresetName((short) i);
                        }
                    }
                }
                // Captures the current level and center frequency of bands 0 to count-1; a
                // five-band equalizer yields keys 0 to 4.
                if (bands.size() == 0) {
                    result = true;
                    bandCount = equalizer.getNumberOfBands();
                    if (bandCount > 0) {
                        for (int i = 0; i < bandCount; i++) {
                            AudioEffectSetting.BandsSetting setting = new AudioEffectSetting.BandsSetting();
                            setting.band = i;
                            setting.level = equalizer.getBandLevel((short) i);
                            setting.centerFreq = equalizer.getCenterFreq((short) i);
                            bands.put(setting.band, setting);
                        }
                    }
                }
                if (bandLevelRange == null) {
                    result = true;
                    short[] range = equalizer.getBandLevelRange();
                    if (range != null) {
                        bandLevelRange = new int[]{range[0], range[1]};
                    }
                }
            }
            if (effect instanceof Virtualizer) {
                Virtualizer virt = (Virtualizer) effect;
                virt.setEnabled(virtualizerEnabled);
                if (virtualizerStrength != -1) {
                    virt.setStrength((short) virtualizerStrength);
                }
            }
            if (effect instanceof BassBoost) {
                BassBoost boost = (BassBoost) effect;
                boost.setEnabled(bassBoostEnabled);
                if (bassBoostStrength != -1) {
                    boost.setStrength((short) bassBoostStrength);
                }
            }
        }
        return result;
    }

    // Effect types: 1 = equalizer, 2 = bass boost, 3 = virtualizer, 4 = other.
    public void setEnabled(int type, boolean enabled) {
        if (type == 1) {
            equalizerEnabled = enabled;
        } else if (type == 3) {
            virtualizerEnabled = enabled;
        } else if (type == 2) {
            bassBoostEnabled = enabled;
        } else if (type == 4) {
            otherEnabled = enabled;
        }
    }

    /**
     * Any type other than 1 to 4 returns false.
     */
    public boolean isEnabled(int type) {
        boolean result = false;
        if (type == 1) {
            result = equalizerEnabled;
        } else if (type == 3) {
            result = virtualizerEnabled;
        } else if (type == 2) {
            result = bassBoostEnabled;
        } else if (type == 4) {
            result = otherEnabled;
        }
        return result;
    }

    public int getPresetIndex() {
        return presetIndex;
    }

    public void setPresetIndex(int presetIndex) {
        this.presetIndex = presetIndex;
    }

    public int getBandLevel(int band) {
        AudioEffectSetting.BandsSetting setting = bands.get(band);
        if (setting != null) {
            return setting.level;
        }
        // A band that is not in the map reads as 0.
        return 0;
    }

    public int[] getBandLevelRange() {
        return bandLevelRange;
    }

    public int getCenterFreq(int band) {
        AudioEffectSetting.BandsSetting setting = bands.get(band);
        if (setting != null) {
            return setting.centerFreq;
        }
        return 0;
    }

    public int getBandCount() {
        // Counts stored bands, so it is 0 until applyTo or Preset.load fills the map.
        return bands.size();
    }

    public int getPresetCount() {
        return presetNames != null ? presetNames.length : 0;
    }

    public String getPresetName(int index) {
        // With no names yet, or an index at or past the end, an empty string is returned.
        return presetNames != null && presetNames.length > index ? presetNames[index] : "";
    }

    public void setBandLevel(int band, int level) {
        AudioEffectSetting.BandsSetting setting = bands.get(band);
        // Only existing bands are updated; a level for a band not yet in the map is dropped.
        if (setting != null) {
            setting.level = level;
        }
    }

    public int getVirtualizerStrength() {
        return virtualizerStrength;
    }

    public void setVirtualizerStrength(int virtualizerStrength) {
        this.virtualizerStrength = virtualizerStrength;
    }

    public int getBassBoostStrength() {
        return bassBoostStrength;
    }

    public void setBassBoostStrength(int bassBoostStrength) {
        this.bassBoostStrength = bassBoostStrength;
    }

    /**
     * One equalizer band: its index, its level and its center frequency, in the units the platform
     * Equalizer uses.
     */
    public static class BandsSetting {
        public int band;
        public int level;
        public int centerFreq;
    }

    static class Preset {
        /**
         * Every key is optional and only the keys present overwrite fields, so loading onto an
         * existing setting merges with it.
         */
        public static void load(AudioEffectSetting setting, JSONObject root) throws JSONException {
            if (root.has("equalizer.enabled")) {
                setting.equalizerEnabled = root.getBoolean("equalizer.enabled");
            }
            if (root.has("virtualizer.enabled")) {
                setting.virtualizerEnabled = root.getBoolean("virtualizer.enabled");
            }
            if (root.has("bassboost.enabled")) {
                setting.bassBoostEnabled = root.getBoolean("bassboost.enabled");
            }
            if (root.has("equalizer.preset")) {
                setting.presetIndex = root.getInt("equalizer.preset");
            }
            if (root.has("equalizer.bands")) {
                JSONArray ary = root.getJSONArray("equalizer.bands");
                for (int i = 0; i < ary.length(); i++) {
                    JSONObject band = ary.getJSONObject(i);
                    AudioEffectSetting.BandsSetting setting2 = new AudioEffectSetting.BandsSetting();
                    setting2.band = band.getInt("band");
                    setting2.level = band.getInt("level");
                    setting2.centerFreq = band.has("centerFreq") ? band.getInt("centerFreq") : 0;

                    // Entries are put under their own "band" value, replacing same-index entries
                    // and keeping others, so array order does not matter.
                    setting.bands.put(setting2.band, setting2);

                    LogUtil.debug(AudioEffectSetting.TAG, "load band=" + setting2.band + " level=" + setting2.level + " centerFreq=" + setting2.centerFreq);
                }
            }
            if (root.has("equalizer.presetNames")) {
                JSONArray ary = root.getJSONArray("equalizer.presetNames");
                // The array is sized by entry count and filled by each entry's "index". An index
                // outside 0 to length-1 throws, and loadPreset catches that.
                setting.presetNames = new String[ary.length()];
                for (int i = 0; i < ary.length(); i++) {
                    JSONObject preset = ary.getJSONObject(i);
                    int index = preset.getInt("index");
                    String name = preset.getString("name");
                    setting.presetNames[index] = name;
                }
            }
            // The range is restored only when both bounds are present.
            if (root.has("equalizer.bandLevel.min") && root.has("equalizer.bandLevel.max")) {
                setting.bandLevelRange = new int[]{
                        root.getInt("equalizer.bandLevel.min"),
                        root.getInt("equalizer.bandLevel.max")};
            }
            if (root.has("virtualizer.strength")) {
                setting.virtualizerStrength = root.getInt("virtualizer.strength");
            }
            if (root.has("bassboost.strength")) {
                setting.bassBoostStrength = root.getInt("bassboost.strength");
            }
        }

        /**
         * Enabled flags, preset index and both strengths are always written, including -1 values,
         * so loading the result restores them exactly. Bands, preset names and the level range are
         * written only when present.
         */
        public static JSONObject toJson(AudioEffectSetting setting) throws JSONException {
            JSONObject root = new JSONObject();
            root.put("equalizer.enabled", setting.equalizerEnabled);
            root.put("virtualizer.enabled", setting.virtualizerEnabled);
            root.put("bassboost.enabled", setting.bassBoostEnabled);
            root.put("equalizer.preset", setting.presetIndex);
            if (setting.bands.size() > 0) {
                JSONArray ary = new JSONArray();
                // HashMap iteration order is unspecified, which is harmless because load places
                // each entry by its band field.
                for (AudioEffectSetting.BandsSetting levels : setting.bands.values()) {
                    int band = levels.band;
                    int level = levels.level;
                    int centerFreq = levels.centerFreq;
                    LogUtil.debug(AudioEffectSetting.TAG, "save band=" + band + " level=" + level);
                    JSONObject json = new JSONObject();
                    json.put("band", band);
                    json.put("level", level);
                    json.put("centerFreq", centerFreq);

                    ary.put(json);
                }
                root.put("equalizer.bands", ary);
            }
            if (setting.presetNames != null) {
                JSONArray ary = new JSONArray();
                for (int i = 0; i < setting.presetNames.length; i++) {
                    JSONObject preset = new JSONObject();
                    preset.put("name", setting.presetNames[i]);
                    // Each name carries its index so load can place it whatever the array order.
                    preset.put("index", i);
                    ary.put(preset);
                }
                root.put("equalizer.presetNames", ary);
            }
            if (setting.bandLevelRange != null) {
                root.put("equalizer.bandLevel.min", setting.bandLevelRange[0]);
                root.put("equalizer.bandLevel.max", setting.bandLevelRange[1]);
            }
            root.put("virtualizer.strength", setting.virtualizerStrength);
            root.put("bassboost.strength", setting.bassBoostStrength);
            return root;
        }
    }
}
