package jp.co.melvovo.android.localplayer.ui.pref;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.co.melvovo.android.localplayer.R;

public class BeamConfigPreference extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.beam_pref);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
