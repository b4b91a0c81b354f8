/*
 * Each title gets a 256-byte file whose tags and 60000 ms length are registered with
 * ShadowMediaMetadataRetriever and ShadowMediaPlayer, so the app reads them without real audio.
 * The constructor creates the service and maps its binder, so launch() must follow construction
 * and play() must follow launch(), since play uses the activity. deliver() passes started-service
 * Intents to startCommand and advances the looper; destroy() takes down the activity, then the
 * service.
 */
package jp.co.melvovo.android.localplayer.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;

/**
 * The main screen as the program starts it, with the player service created and bound the way the
 * system would, and 60-second songs in a folder ("title.mp3", artist "Artist", album "Album").
 */
public class PlayerScreen {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<File> songs = new ArrayList<>();
    public ServiceController<MediaPlayerService> service;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public PlayerScreen(File folder, String... titles) throws Exception {
        for (String title : titles) {
            File file = new File(folder, title + ".mp3");
            // The bytes are zeros; only the registered shadow data gives the file its tags and
            // duration.
            Files.write(file.toPath(), new byte[256]);
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            // MediaInfo(60000, 0) is a 60 s duration with no preparation delay, keyed by the file
            // uri, so it applies only when the player gets that same data source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
            songs.add(file);
        }
        service = Robolectric.buildService(MediaPlayerService.class).create();
        // Registered before launch() so the activity's bindService gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.get().onBind(null));
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        deliver();
        return activity;
    }

    /** Replaces the queue with the songs and starts the first one, as the list screens do. */
    public void play(int... which) throws Exception {
        RecyclerItem[] items = new RecyclerItem[which.length];
        for (int i = 0; i < which.length; i++) {
            items[i] = new RecyclerItem(new MediaMetaInfo(songs.get(which[i]).getAbsolutePath(), "audio/mpeg"));
        }
        // get() blocks until the task has finished, so the queue is replaced before deliver()
        // passes its Intents on.
        new RegisterPlayOrderTask(activity, null, null, RegisterType.Replace).execute(items).get();
        deliver();
    }

    /** Hands the Intents the program started to the service, as the system does. */
    public void deliver() {
        // Runs pending main-looper work first, so Intents it starts are queued before the loop
        // reads them.
        idle(0);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents without an action are dropped rather than sent to startCommand.
            if (intent.getAction() != null) {
                service.withIntent(intent).startCommand(0, 0);
            }
            idle(0);
        }
        idle(100);
    }

    public static void idle(long ms) {
        // idleFor advances the paused main looper's clock by ms and runs everything due by then; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public void destroy() {
        if (controller != null) {
            // The activity goes down before the service, so it unbinds while the service still
            // exists; controller is null when launch() never ran.
            controller.pause().stop().destroy();
        }
        service.destroy();
    }
}
