package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.app.Activity;

/**
 * Placeholder for the tag editor, which comes with its own issue.
 */
public class EditTagActivity extends Activity {
}
