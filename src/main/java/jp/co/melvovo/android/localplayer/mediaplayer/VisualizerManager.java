/*
 * Drives a repeating tick on the given Handler: each tick sends an empty message with what 104 and
 * posts itself again after interval ms, until stopUpdater removes the pending runnable.
 */
package jp.co.melvovo.android.localplayer.mediaplayer;

import android.os.Handler;

import jp.co.melvovo.android.localplayer.util.LogUtil;

public class VisualizerManager {
    private static final String TAG = VisualizerManager.class.getSimpleName();
    private Handler handler;
    private int interval = 100;
    private Runnable updater = null;

    public VisualizerManager(Handler handler) {
        this.handler  = handler;
    }

    /**
     * Calling this again while running removes the pending post and restarts with the new
     * interval, so ticks do not double up. For example, 100 ms gives about ten messages a second.
     */
    public void startUpdater(int iterval) {
        LogUtil.debug(TAG, "startUpdater:" + updater);
        if(updater == null) {
            updater = new Runnable() {
                @Override
                public void run() {
                    postUpdate();
                }
            };
        } else {
            handler.removeCallbacks(updater);
        }
        this.interval = iterval;
        handler.postDelayed(updater, interval);
    }

    public void stopUpdater() {
        LogUtil.debug(TAG, "stopUpdater:" + updater);
        if(updater != null) {
            handler.removeCallbacks(updater);
            // Nulling the runnable is what makes isUpdating report false, and it lets the next
            // startUpdater create a new one.
            updater = null;
        }
    }

    public boolean isUpdating() {
        return (updater != null);
    }

    final void postUpdate() {
        handler.sendEmptyMessage(104);
        handler.postDelayed(updater, interval);
    }

}
