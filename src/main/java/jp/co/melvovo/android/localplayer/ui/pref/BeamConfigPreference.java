/*
 * Settings screen that shows the preferences inflated from beam_pref and holds a binding to
 * MediaPlayerService while it is in the foreground. The binding is made in onResume and released
 * in onPause, and the ServiceConnection stores or clears the service interface in mBinder.
 */
package jp.co.melvovo.android.localplayer.ui.pref;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerService;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.ThemeHelper;

public class BeamConfigPreference extends PreferenceActivity {
    /**
     * Set only by onServiceConnected, so a non-null value means a live binding exists; onResume
     * and onPause check it before binding or unbinding.
     */
    private IMediaPlayerService mBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so it runs ahead of the activity's own setup and the
        // preference inflation.
        new ThemeHelper().selectTheme(BeamConfigPreference.this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.beam_pref);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(mBinder == null){
            Intent service = new Intent(BeamConfigPreference.this, MediaPlayerService.class);
            bindService(service, mConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mBinder != null){
            mBinder = null;
            unbindService(mConnection);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = IMediaPlayerService.Stub.asInterface(service);
        }
    };
}
