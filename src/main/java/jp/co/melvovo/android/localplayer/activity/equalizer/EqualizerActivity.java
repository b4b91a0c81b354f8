package jp.co.melvovo.android.localplayer.activity.equalizer;

import android.app.Activity;

/**
 * Placeholder for the equalizer screen, which comes with its own issue.
 */
public class EqualizerActivity extends Activity {
}
