/*
 * Sends analytics events, labelled with the concrete class name, when the preference screen starts
 * and stops, using the application tracker from MyApplication.
 */
package jp.co.melvovo.android.localplayer.core.fragment;

import android.preference.PreferenceFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.co.melvovo.android.localplayer.core.MyApplication;

public class BasePreferenceFragment extends PreferenceFragment {
    @Override
    public void onStart() {
        super.onStart();
        sendTrackerEvent("preferencefragment", "start", this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        sendTrackerEvent("preferencefragment", "stop", this.getClass().getSimpleName());
        super.onStop();
    }

    private Tracker getTracker() {
        MyApplication application = (MyApplication) getActivity().getApplicationContext();
        Tracker mTracker = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
        return mTracker;
    }

    public void sendTrackerEvent(String category, String action, String label) {
        // Nothing is sent when MyApplication returns no tracker; getTracker is called once for the
        // check and again for the send.
        if (getTracker() != null) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            // Build and send an Event.
            getTracker().send(builder.setCategory(category).setAction(action).setLabel(label).build());
        }
    }
}
