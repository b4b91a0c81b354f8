/*
 * Android service that creates and initializes one MediaController in onCreate and releases it in
 * onDestroy, so the controller exists for every call in between. Started intents whose action is a
 * command string are turned into player commands. Bound clients get a LocalBinder that returns
 * this service object, so they call the controller directly within the same process. Binding
 * switches the playback flags on, and the last unbind resets the player.
 */
package jp.co.melvovo.android.localplayer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.mediaplayer.MediaController;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * The playback service. It owns the MediaController, takes the player commands as Intent actions
 * and lets activities bind to it through ServiceHolder.
 */
public class MediaPlayerService extends Service {
    private static final String TAG = MediaPlayerService.class.getSimpleName();

    /**
     * Receives the visualizer data of the playing track; peak and rms are in mB, 0 when not
     * measured.
     */
    public interface VisualizerCallback {
        void onWaveFormData(byte[] data, int peak, int rms, int samplingRate);

        void onFftData(byte[] fft, int peak, int rms, int samplingRate);
    }

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private MediaController controller;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.debug(TAG, "onCreate");
        // Handler() attaches to the main thread's looper, where onCreate runs, so work posted to
        // it runs on that thread.
        controller = new MediaController(this, new Handler());
        controller.initialize();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When a sticky service is restarted, the intent can be null; it is then treated as having
        // no action.
        String action = intent != null ? intent.getAction() : null;
        LogUtil.debug(TAG, "onStartCommand:" + action);
        // playpause toggles according to the current state; an unknown action does nothing but
        // still returns START_STICKY.
        if ("playpause".equals(action)) {
            if (controller.isPlaying()) {
                controller.pause();
            } else {
                controller.play();
            }
        } else if ("next".equals(action)) {
            controller.next();
        } else if ("back".equals(action)) {
            controller.back();
        } else if ("stop".equals(action) || "reset".equals(action)) {
            controller.stop();
        } else if ("reorder".equals(action)) {
            // The index extra defaults to -1 when absent, and the stored auto-playback-start
            // setting is passed along with it.
            controller.updatePlayOrder(intent.getIntExtra("index", -1), new Setting(this).isAutoPlaybackStart());
        } else if ("reload.configuration".equals(action)) {
            controller.reloadSettings();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the intent above may be null.
        return START_STICKY;
    }

    /**
     * While a screen is bound, the player captures the visualizer data for it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        controller.setPlaybackFlags(true, true, true);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        controller.setPlaybackFlags(true, true, true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        controller.resetPlayer();
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again, so both set the same flags.
        return true;
    }

    @Override
    public void onDestroy() {
        LogUtil.debug(TAG, "onDestroy");
        controller.release();
        super.onDestroy();
    }

    public MediaController getMediaController() {
        return controller;
    }

    /**
     * The application hands the data on to the visualizer views registered with it.
     */
    public VisualizerCallback getVisualizerCallback() {
        // The cast holds only because the application class is MyApplication, which serves as the
        // VisualizerCallback.
        return (MyApplication) getApplicationContext();
    }
}
