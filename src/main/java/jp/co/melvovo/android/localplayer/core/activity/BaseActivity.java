/*
 * Gives every screen a shared lifecycle. onCreate builds a Setting, inflates the subclass's layout
 * unless getLayoutResId returns -1, looks up the header container, toolbar and footer, and then
 * calls initView. The start and stop callbacks report to Google Analytics, and the start, pause,
 * resume and destroy callbacks are forwarded to the ads field. sendEvent posts a category, action
 * and label event through the application's tracker, and does nothing when that tracker is null.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.ViewMediaController;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;

public abstract class BaseActivity extends ActionBarActivity {
    protected Ads ads = new Ads();

    public Toolbar toolbar;
    public Setting setting;

    public abstract int getLayoutResId();
    public abstract void initView();

    protected View headerContainer;
    protected View footerView;

    /**
     * Not assigned in this class, so getViewMediaController returns null until something sets this
     * field.
     */
    public ViewMediaController mediaController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before the layout and initView, so subclasses can already read settings inside
        // initView.
        setting = new Setting(this);
        super.onCreate(savedInstanceState);
        // A result of -1 skips inflation, which leaves headerContainer, toolbar and footerView
        // null, but initView is still called.
        if (getLayoutResId() != -1) {
            setContentView(getLayoutResId());
            // findViewById returns null when the subclass layout lacks one of these ids.
            headerContainer = findViewById(R.id.headerContainer);
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            footerView = findViewById(R.id.footer);
        }
        initView();
    }
    /**
     * Activityアクティブ化時
     */
    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        ads.onStart(this);
    }

    @Override
    protected void onStop() {
        // Reported before super.onStop, which mirrors onStart reporting after super.onStart.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
    @Override
    public void onPause() {
        ads.onPause();
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        ads.onResume();
    }
    /**
     * Activity破棄時
     */
    @Override
    public void onDestroy() {
        ads.onDestroy();
        super.onDestroy();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ViewMediaController getViewMediaController() {
        return mediaController;
    }

    public ServiceHolder getServiceHolder() {
        // Returns null in this class, so callers must handle a missing holder.
        return null;
    }

    private Tracker getTracker() {
        // The cast throws ClassCastException unless the application object is a MyApplication.
        return ((MyApplication)getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
    }

    public void sendEvent(String category, String action, String label) {
        if (getTracker() != null) {
            getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }
}
