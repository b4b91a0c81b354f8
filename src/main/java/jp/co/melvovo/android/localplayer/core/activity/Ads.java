/*
 * Gives activities ad lifecycle hooks whose bodies are all empty, so calling them has no effect.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.app.Activity;

/**
 * Stands in for the ad service: the app shows no ad banner, so each lifecycle step does nothing.
 */
public class Ads {
    public void onStart(Activity activity) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
