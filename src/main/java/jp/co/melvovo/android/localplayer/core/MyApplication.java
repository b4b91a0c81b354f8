/*
 * Holds the process-wide objects that other classes reach through getInstance: the pooled HTTP
 * connection manager, the analytics trackers, one lazily made instance of each cloud service and
 * of the streaming server, and a separate EventBus. It also relays visualizer frames from the
 * player to every registered listener. onCreate sets the instance and the connection manager, so
 * before it runs getInstance returns null and the connection methods fail. release shuts the
 * manager down, and nothing here makes a new one.
 */
package jp.co.melvovo.android.localplayer.core;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.consts.AnalyticsConsts;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheService;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxnetService;
import jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxService;
import jp.co.melvovo.android.localplayer.fragment.clouds.googledrive.GoogleDriveService;
import jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveService;
import jp.co.melvovo.android.localplayer.net.StreamMediaServer;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;

public class MyApplication extends Application implements MediaPlayerService.VisualizerCallback {
    public enum TrackerName {
        APP_TRACKER
    }

    private static MyApplication instance;
    /**
     * The application's own bus, apart from EventBus.getDefault(): player, progress and download
     * events travel here.
     */
    private static final EventBus eventBus = new EventBus();

    /**
     * One tracker per name, made on first request; the lock of getTracker guards it.
     */
    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
    private ClientConnectionManager connectionManager;
    private StreamMediaServer streamMediaServer;
    private AmpacheService ampacheService;
    private BoxnetService boxnetService;
    private DropboxService dropboxService;
    private GoogleDriveService googleDriveService;
    private SkyDriveService skyDriveService;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Installed first, so uncaught exceptions on any thread from here on go to
        // ReportUncaughtExceptionHandler.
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

    /**
     * The pages that draw the player's visualizer data.
     */
    private final List<MainActivity.VisualizerViewListener> visualizerListeners = new CopyOnWriteArrayList<MainActivity.VisualizerViewListener>();

    /**
     * The list is copy-on-write, so the player can deliver frames while pages register or leave.
     * The contains check keeps a listener from being added twice, and so from getting each frame
     * twice.
     */
    public void registerListener(MainActivity.VisualizerViewListener listener) {
        if (!visualizerListeners.contains(listener)) {
            visualizerListeners.add(listener);
        }
    }

    public void unregisterListener(MainActivity.VisualizerViewListener listener) {
        visualizerListeners.remove(listener);
    }

    @Override
    public void onWaveFormData(byte[] data, int peak, int rms, int samplingRate) {
        for (MainActivity.VisualizerViewListener listener : visualizerListeners) {
            // Only the bytes and the rate are passed on. Peak and rms are dropped, and the
            // visualizer argument is always null.
            listener.onWaveformCapture(null, data, samplingRate);
        }
    }

    /**
     * Each FFT frame is handed on, then the listeners redraw what it changed.
     */
    @Override
    public void onFftData(byte[] fft, int peak, int rms, int samplingRate) {
        for (MainActivity.VisualizerViewListener listener : visualizerListeners) {
            listener.onFftCapture(null, fft, samplingRate);
            listener.onVisualizerReset();
        }
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            // Every name gets a tracker for the same TRACKING_ID.
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(AnalyticsConsts.TRACKING_ID));
        }
        return trackers.get(trackerId);
    }

    public ClientConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * The loopback proxy the player streams through; made on first use, started by the player.
     */
    public synchronized StreamMediaServer getStreamMediaServer() {
        if (streamMediaServer == null) {
            try {
                streamMediaServer = new StreamMediaServer(this);
            } catch (IOException e) {
                // A failure to create the server becomes unchecked. The caller gets an
                // IllegalStateException and the field stays null, so a later call tries again.
                throw new IllegalStateException(e);
            }
        }
        return streamMediaServer;
    }

    /**
     * Each service getter makes its service on the first call and returns that same instance
     * afterwards; synchronized stops two threads from each making one.
     */
    public synchronized AmpacheService getAmpacheService() {
        if (ampacheService == null) {
            ampacheService = new AmpacheService(this);
        }
        return ampacheService;
    }

    public synchronized BoxnetService getBoxnetService() {
        if (boxnetService == null) {
            boxnetService = new BoxnetService();
        }
        return boxnetService;
    }

    public synchronized DropboxService getDropboxService() {
        if (dropboxService == null) {
            dropboxService = new DropboxService();
        }
        return dropboxService;
    }

    public synchronized GoogleDriveService getGoogleDriveService() {
        if (googleDriveService == null) {
            googleDriveService = new GoogleDriveService();
        }
        return googleDriveService;
    }

    public synchronized SkyDriveService getSkyDriveService() {
        if (skyDriveService == null) {
            skyDriveService = new SkyDriveService();
        }
        return skyDriveService;
    }

    /**
     * Closes the pooled connections that no stream is using any more.
     */
    public void closeConnections() {
        connectionManager.closeExpiredConnections();
        // An idle time of 0 ms closes every idle pooled connection, not only the old ones;
        // connections in use are kept.
        connectionManager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
    }

    public void release() {
        // After shutdown, getConnectionManager still returns the closed manager.
        connectionManager.shutdown();
    }
}
