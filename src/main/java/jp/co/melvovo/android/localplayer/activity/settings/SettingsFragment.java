/*
 * Builds the settings screen from R.xml.settings and wires it to Setting. Each option gated by a
 * purchase or by cloud access is enabled from its Setting flag, and the repeat list is kept in
 * step with the numeric repeat mode. Switching a cloud source on asks the hosting SettingsActivity
 * to sign in, and the rescan entry starts a MediaScanner.
 */
package jp.co.melvovo.android.localplayer.activity.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.fragment.BasePreferenceFragment;
import jp.co.melvovo.android.localplayer.core.setting.Setting;

/**
 * The preferences that Setting and the player read. The options behind a purchase stay disabled
 * while their flag is unset.
 */
public class SettingsFragment extends BasePreferenceFragment {
    /**
     * Every key in both arrays must exist in R.xml.settings: findPreference returns null for a
     * missing key, and the calls below would then throw.
     */
    static final String[] PREMIUM_KEYS = {
            "key.general.infiniteviewpager", "key.general.showindex", "key.general.autodownload",
            "key.general.expandfolder", "key.general.update.original"};
    static final String[] CLOUD_KEYS = {
            "key.general.enable.googledrive", "key.general.enable.dropbox", "key.general.enable.box",
            "key.general.enable.ampache", "key.general.enable.skydrive"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        final Setting setting = new Setting(getActivity());

        for (String key : PREMIUM_KEYS) {
            findPreference(key).setEnabled(setting.isPremium());
        }
        // Ampache has no access flag here, so its switch stays enabled.
        findPreference("key.general.enable.googledrive").setEnabled(setting.isGoogleDriveAccess());
        findPreference("key.general.enable.dropbox").setEnabled(setting.isDropboxAccess());
        findPreference("key.general.enable.box").setEnabled(setting.isBoxAccess());
        findPreference("key.general.enable.skydrive").setEnabled(setting.isOneDriveAccess());

        // The repeat mode is kept as a number, so this list is not stored by itself.
        ListPreference repeat = (ListPreference) findPreference("mediacontroller.repeatmode");
        // The list values must be integer strings, since the stored mode is shown as its string
        // and a change is parsed back with parseInt.
        repeat.setValue(String.valueOf(setting.getRepeatMode()));
        repeat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setting.setRepeatMode(Integer.parseInt((String) newValue));
                return true;
            }
        });

        for (String key : CLOUD_KEYS) {
            findPreference(key).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only switching on starts a sign-in; switching off does nothing here.
                    // Returning true lets the switch change even if the sign-in later fails, and
                    // the cast means this fragment must be hosted by SettingsActivity.
                    if (Boolean.TRUE.equals(newValue)) {
                        ((SettingsActivity) getActivity()).signIn(preference.getKey());
                    }
                    return true;
                }
            });
        }

        findPreference("rescan").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each click makes a fresh task, as an AsyncTask runs only once.
                new MediaScanner(getActivity()).execute();
                return true;
            }
        });
    }
}
