package jp.co.melvovo.android.localplayer.mediaplayer;

import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON form of AudioEffectSetting; toJson and load use the same keys.
 */
class AudioEffectSetting$Preset {
    /**
     * Only keys that are present overwrite fields. Loaded bands are merged over the existing ones
     * by band number.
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
                AudioEffectSetting$BandsSetting setting2 = new AudioEffectSetting$BandsSetting();
                setting2.band = band.getInt("band");
                setting2.level = band.getInt("level");
                // centerFreq defaults to 0 when absent.
                setting2.centerFreq = band.has("centerFreq") ? band.getInt("centerFreq") : 0;

                setting.bands.put(setting2.band, setting2);

                LogUtil.debug(AudioEffectSetting.TAG, "load band=" + setting2.band + " level=" + setting2.level + " centerFreq=" + setting2.centerFreq);
            }
        }
        if (root.has("equalizer.presetNames")) {
            JSONArray ary = root.getJSONArray("equalizer.presetNames");
            // The array is sized by the entry count and filled by each entry's "index". An index
            // at or beyond the count throws, and any slot no entry names stays null.
            setting.presetNames = new String[ary.length()];
            for (int i = 0; i < ary.length(); i++) {
                JSONObject preset = ary.getJSONObject(i);
                int index = preset.getInt("index");
                String name = preset.getString("name");
                setting.presetNames[index] = name;
            }
        }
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

    public static JSONObject toJson(AudioEffectSetting setting) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("equalizer.enabled", setting.equalizerEnabled);
        root.put("virtualizer.enabled", setting.virtualizerEnabled);
        root.put("bassboost.enabled", setting.bassBoostEnabled);
        // Always written, including -1, so loading restores the "no preset" state.
        root.put("equalizer.preset", setting.presetIndex);
        if (setting.bands.size() > 0) {
            JSONArray ary = new JSONArray();
            for (AudioEffectSetting$BandsSetting levels : setting.bands.values()) {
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
                preset.put("index", i);
                ary.put(preset);
            }
            root.put("equalizer.presetNames", ary);
        }
        if (setting.bandLevelRange != null) {
            root.put("equalizer.bandLevel.min", setting.bandLevelRange[0]);
            root.put("equalizer.bandLevel.max", setting.bandLevelRange[1]);
        }
        // The strengths are always saved, -1 included.
        root.put("virtualizer.strength", setting.virtualizerStrength);
        root.put("bassboost.strength", setting.bassBoostStrength);
        return root;
    }
}
