package jp.co.melvovo.android.localplayer.activity.settings;

import android.app.Activity;

/**
 * Placeholder for the settings screen, which comes with its own issue.
 */
public class SettingsActivity extends Activity {
}
