/*
 * Hosts SettingsFragment and runs the cloud sign-ins it asks for: the fragment calls signIn with
 * the key of a source just switched on, and each source is started through its service held by
 * MyApplication. Results come back by different paths: OneDrive through the LiveAuthListener
 * methods here, Google Drive through onActivityResult, Dropbox when onResume runs again, and Box
 * and Ampache in their own activities. When the screen finishes for good, the player service is
 * sent a reload request so it picks up the changed settings.
 */
package jp.co.melvovo.android.localplayer.activity.settings;

import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.Toast;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.clouds.ampache.AmpacheAuthActivity;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.OAuthActivity;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * The settings screen (SettingsFragment). It runs the sign-in of a cloud source when the source is
 * switched on, and tells the player to read its configuration again when it is left.
 */
public class SettingsActivity extends BaseActivity implements LiveAuthListener {
    static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    public int getLayoutResId() {
        return R.layout.activity_settings;
    }

    @Override
    public void initView() {
        setSupportActionBar(toolbar);
        setTitle(R.string.sidemenu_menu_config);
        // After a rotation the restored fragment is still in the container, so a new one is added
        // only on first creation.
        if (getFragmentManager().findFragmentById(R.id.container) == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A Dropbox sign-in ends in the Dropbox app or browser; it is finished when this screen
        // comes back.
        if (setting.isDropboxEnabled()) {
            MyApplication.getInstance().getDropboxService().isLinked(this);
        }
    }

    @Override
    public void onPause() {
        // isFinishing is false on rotation or when another screen covers this one, so the reload
        // is sent only when the settings screen is left.
        if (isFinishing()) {
            startService(new Intent(this, MediaPlayerService.class).setAction("reload.configuration"));
        }
        super.onPause();
    }

    /**
     * Starts the sign-in of the cloud source whose enable key was switched on.
     */
    void signIn(String key) {
        MyApplication app = MyApplication.getInstance();
        if ("key.general.enable.googledrive".equals(key)) {
            // Without an account the chooser answers in onActivityResult (request 1).
            app.getGoogleDriveService().setupDriveService(this);
        } else if ("key.general.enable.dropbox".equals(key)) {
            app.getDropboxService().authenticate(this);
        } else if ("key.general.enable.box".equals(key)) {
            // Box and Ampache open their login screens only when nothing is stored yet; with a
            // stored token or credentials, switching the source on opens nothing.
            if (!app.getBoxnetService().hasAccessToken(this)) {
                startActivity(new Intent(this, OAuthActivity.class));
            }
        } else if ("key.general.enable.ampache".equals(key)) {
            if (!app.getAmpacheService().hasCredentials(this)) {
                startActivity(new Intent(this, AmpacheAuthActivity.class));
            }
        } else if ("key.general.enable.skydrive".equals(key)) {
            app.getSkyDriveService().initialize(this, new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    // A stored session is reused. Otherwise the SDK login runs with this activity
                    // as listener, so its result arrives in onAuthComplete and onAuthError below.
                    if (status == LiveStatus.CONNECTED) {
                        MyApplication.getInstance().getSkyDriveService().setSession(SettingsActivity.this, session);
                    } else {
                        // no stored sign-in: the login of the SDK
                        MyApplication.getInstance().getSkyDriveService().signIn(SettingsActivity.this, SettingsActivity.this);
                    }
                }

                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    // Errors from the start-up take the same log-and-toast path as errors from the
                    // login.
                    SettingsActivity.this.onAuthError(exception, userState);
                }
            }, true);
        }
    }

    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
        // Reached after the SDK login started in signIn. Anything but CONNECTED leaves no session
        // and shows the failure toast.
        if (status == LiveStatus.CONNECTED) {
            MyApplication.getInstance().getSkyDriveService().setSession(this, session);
        } else {
            Toast.makeText(this, R.string.error_authfailed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAuthError(LiveAuthException exception, Object userState) {
        LogUtil.errorWithException(TAG, "One Drive auth error ", exception);
        Toast.makeText(this, R.string.error_authfailed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Google account chooser started by GoogleDriveService.setupDriveService.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            MyApplication.getInstance().getGoogleDriveService().setAccountName(this,
                    data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }
    }
}
