package jp.co.melvovo.android.localplayer.core;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import jp.co.melvovo.android.localplayer.consts.AnalyticsConsts;

public class MyApplication extends Application {
    public enum TrackerName {
        APP_TRACKER
    }

    private static MyApplication instance;
    /**
     * The application's own bus, apart from EventBus.getDefault(): player, progress and download
     * events travel here.
     */
    private static final EventBus eventBus = new EventBus();

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
    private ClientConnectionManager connectionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new ReportUncaughtExceptionHandler(this));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        connectionManager = new PoolingClientConnectionManager();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static EventBus getEventBus() {
        return eventBus;
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(AnalyticsConsts.TRACKING_ID));
        }
        return trackers.get(trackerId);
    }

    public ClientConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * Closes the pooled connections that no stream is using any more.
     */
    public void closeConnections() {
        connectionManager.closeExpiredConnections();
        connectionManager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
    }

    public void release() {
        connectionManager.shutdown();
    }
}
