/*
 * Drives playback for the media service and keeps the play-order table in step with it. The
 * constructor picks a crossfade or a gapless player from the saved setting, and later calls hand
 * work to that player. Changes in playback state are written to the f_state column through the
 * content provider and announced on event buses. The play-order list is rebuilt in one batch of
 * updates when shuffle changes, and a handler re-posts a progress event every 250 ms while the
 * player is started. Call initialize after construction and before any method that touches the
 * Wi-Fi lock or stream server, and call release at the end.
 */
package jp.co.melvovo.android.localplayer.mediaplayer;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.audiofx.Visualizer;
import android.net.wifi.WifiManager;
import android.os.Handler;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.playorder.UpdatePlayOrderEvent;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.net.MediaDownloader.DownloadEvent;
import jp.co.melvovo.android.localplayer.net.MediaDownloader.DownloadState;
import jp.co.melvovo.android.localplayer.net.StreamMediaServer;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent.EventType;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent.MediaProgressEvent;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.AndroidLowLevelAPI;
import jp.co.melvovo.android.localplayer.util.FFTUtils;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * メディアプレーヤーを制御するコントローラです。
 * 
 */
public class MediaController implements Visualizer.OnDataCaptureListener {

    private static final String logTag = MediaController.class.getSimpleName();

    /**
     * Created lazily in initialize, so updateWifiLock and releaseWifiLock need initialize to have
     * run first.
     */
    private WifiManager.WifiLock wifiLock;
    private StreamMediaServer streamServer;

    /**
     * Set only by pause(); while true, play() resumes with player.start() instead of reloading the
     * current track through startMusic.
     */
    boolean paused = false;
    int playMode = 0;
    /**
     * Replaced by reloadSettings when the crossfade setting flips, so callers should not keep a
     * reference to it.
     */
    LocalMediaPlayer player;
    boolean crossFade = false;
    private Setting settings;

    private MediaPlayerService service;

    /**
     * 進捗状態の更新用ハンドラ
     */
    Handler handler;

    /**
     * Registers on the application event bus so onEvent(DownloadEvent) receives downloads; release
     * unregisters it.
     */
    public MediaController(MediaPlayerService service, Handler handler) {
        LogUtil.debug(logTag, "create MediaController");
        this.service = service;
        this.handler = handler;

        settings = new Setting(this.service.getApplicationContext());
        crossFade = settings.isCrossfade();
        if (crossFade) {
            player = new CrossFadeMediaPlayer(this);
        } else {
            player = new GaplessMediaPlayer(this);
        }
       
        MyApplication.getEventBus().register(this);
    }

    public void initialize() {
        LogUtil.debug(logTag, "init");
        // The null check keeps a second initialize call from creating another lock.
        if (this.wifiLock == null) {
            // Create the Wifi lock (this does not acquire the lock, this just
            // creates it)
            this.wifiLock = ((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "mylock");
        }

        streamServer = ((MyApplication) (service.getApplicationContext())).getStreamMediaServer();
        loadSettings();

        // 現在のトラックをprepareだけしておく
        Track track = PlayOrderHelper.getCurrentTrack(service);
        if (track != null) {
            try {
                // Passes false here, while startMusic passes true; the track is then marked with
                // setPlayState without playback being started.
                player.prepareTrack(track, false);
                setPlayState(track, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Starts the shared stream server only if it is not already running, so calling this twice
        // does not start it twice.
        if (!streamServer.isRunning()) {
            streamServer.start();
        }
    }

    public StreamMediaServer getStreamServer() {
        return streamServer;
    }

    public Context getContext() {
        return this.service;
    }

    public void release() {
        LogUtil.debug(logTag, "release");
        // Undoes initialize and the constructor: the stream server is stopped, the player
        // released, and the bus registration removed.
        streamServer.stop();
        player.release();
        MyApplication.getEventBus().unregister(this);
    }

    public void pausePlayer() {
        // Despite its name this resets the player rather than pausing it, and it leaves the paused
        // flag unchanged.
        player.reset();
    }

    public void loadSettings() {
        playMode = settings.getRepeatMode();
        shuffle = settings.isShuffle();
    }

    public void saveSettings() {
        settings.setShuffle(shuffle);
        settings.setRepeatMode(playMode);
    }

    public void reloadSettings() {
        // The old crossfade value is kept so the player is rebuilt only when the setting actually
        // changed.
        final boolean b = this.crossFade;
        settings = new Setting(this.service.getApplicationContext());
        crossFade = settings.isCrossfade();
        
        if (b != crossFade) {
            stop();
            // The old player's visualizer flags are read before it is released so they can be
            // restored on the new player.
            int f = player.getFlags();
            player.release();
            if (crossFade) {
                player = new CrossFadeMediaPlayer(this);
            } else {
                player = new GaplessMediaPlayer(this);
            }
            if(f>0) {
                // Bits map to the three arguments in order: 0x01 waveform, 0x02 fft, 0x04 peak.
                // For example, f = 5 gives waveform true, fft false, peak true.
                player.setVisualizerOptions((f&0x01)>0, (f&0x02)>0, (f&0x04)>0);
            }
            // The new player starts empty, so the current track is prepared again and marked, as
            // in initialize.
            Track track = PlayOrderHelper.getCurrentTrack(service);
            if (track != null) {
                try {
                    player.prepareTrack(track, false);
                    setPlayState(track, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // the settings screen may have changed the repeat mode and shuffle too; both are read
        // before either setter saves the two
        boolean shuffleSetting = settings.isShuffle();
        setPlayMode(settings.getRepeatMode());
        // setShuffle is skipped when shuffle is unchanged, because it rebuilds the whole play
        // order and reloads or replays the track.
        if (shuffle != shuffleSetting) {
            setShuffle(shuffleSetting);
        }
    }

    /**
     * ダウンロードの完了を通知します。
     * 
     * @param event
     */
    public void onEvent(DownloadEvent event) {
        // Only completed downloads with a URL are passed on; other states and a null player are
        // ignored.
        if (player != null && event.getState() == DownloadState.COMPLETE) {
            if (event.getUrl() != null) {

                player.onDownloaded(event.getUrl());
            }
        }
    }

    public AudioEffect getAudioEffect() {
        return player.getAudioEffect();
    }

    public AudioEffectSetting getAudioEffectSetting() {
        return player.getAudioEffectSetting();
    }

    public int getPlayMode() {
        return this.playMode;
    }

    public void setPlayMode(int playMode) {
        // Does nothing when the mode is unchanged. Otherwise it saves both settings and passes the
        // current track back to player.playTrack.
        if (playMode != this.playMode) {
            this.playMode = playMode;
            saveSettings();
            player.playTrack(player.getCurrentTrack());
        }
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getBufferPercent() {
        return player.getBufferPercent();
    }

    // To be called for operations that require the WiFi lock. Acquires the lock
    // if held is true,
    // otherwise releases it.
    void updateWifiLock(boolean held) {
        // Android Wi-Fi locks are reference-counted by default, so checking isHeld keeps repeated
        // calls from stacking acquires that one release would not undo.
        if (held) {
            if (!this.wifiLock.isHeld()) {
                this.wifiLock.acquire();
            }
        } else {
            if (this.wifiLock.isHeld()) {
                this.wifiLock.release();
            }
        }
    }

    void releaseWifiLock() {
        if (this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
    }

    /*
     * 再生中にする。
     */
    void setPlayingState(final Track track) {
        // 再生状態更新
        LogUtil.debug(logTag, "setPlaying");
        // Every row that has a non-zero state is reset to 0 first, so only the row marked next
        // keeps a state.
        final ContentValues clearVal = new ContentValues();
        clearVal.put("f_state", 0);
        service.getContentResolver().update(PlayOrderContentProvider.playOrderUri, clearVal,
                "f_state != 0", null);

        if (track != null) {
            final ContentValues stateVal = new ContentValues();
            // The current track's row gets the value 2, unlike setBufferingState (3) and
            // setPlayState (1).
            stateVal.put("f_state", 2);
            service.getContentResolver().update(
                    ContentUris.withAppendedId(PlayOrderContentProvider.playOrderUri, track.getId()), stateVal, null,
                    null);

        }
        LogUtil.debug(logTag, "notifyChange playorder index");
        // This update is posted to EventBus.getDefault(), not to the application bus that carries
        // MediaControlEvents.
        EventBus.getDefault().post(new UpdatePlayOrderEvent(new long[] { track.getId() }));
    }

    /*
     * バッファリング状態にする。
     */
    void setBufferingState(final Track track) {
        // 再生状態更新
        LogUtil.debug(logTag, "setStateBuffering");
        final ContentValues clearVal = new ContentValues();
        clearVal.put("f_state", 0);
        service.getContentResolver().update(PlayOrderContentProvider.playOrderUri, clearVal,
                "f_state != 0", null);

        if (track != null) {
            final ContentValues stateVal = new ContentValues();
            stateVal.put("f_state", 3);
            service.getContentResolver().update(
                    ContentUris.withAppendedId(PlayOrderContentProvider.playOrderUri, track.getId()), stateVal, null,
                    null);

        }
        LogUtil.debug(logTag, "notifyChange playorder index");
        // Unlike the other state setters, this one posts a BUFFRING MediaControlEvent on the
        // application bus instead of an UpdatePlayOrderEvent.
        MyApplication.getEventBus().post(new MediaControlEvent(EventType.BUFFRING, track));
    }

    /*
     * 停止状態にする。
     */
    void setPausedState() {
        // 再生状態更新
        LogUtil.debug(logTag, "setPause");
        final ContentValues clearVal = new ContentValues();
        // Rows that held any non-zero state (2, 3 or 1) are all set to 1. Rows at 0 stay at 0.
        clearVal.put("f_state", 1);
        service.getContentResolver().update(PlayOrderContentProvider.playOrderUri, clearVal,
                "f_state != 0", null);
        LogUtil.debug(logTag, "notifyChange playorder index");
        // An id of -1 is posted because no single track is named here.
        EventBus.getDefault().post(new UpdatePlayOrderEvent(new long[] { -1 }));
    }

    /*
     * 再生状態をクリアする。
     */
    void clearState() {
        // 再生状態更新
        LogUtil.debug(logTag, "setStateClear");
        final ContentValues clearVal = new ContentValues();
        clearVal.put("f_state", 0);
        service.getContentResolver().update(PlayOrderContentProvider.playOrderUri, clearVal,
                "f_state != 0", null);
        LogUtil.debug(logTag, "notifyChange playorder index");
        EventBus.getDefault().post(new UpdatePlayOrderEvent(new long[] { -1 }));
    }

    /*
     * 再生状態にする。
     */
    void setPlayState(final Track track, final int moveIndex) {

        // 再生状態更新
        LogUtil.debug(logTag, "setStatePlay");
        final ContentValues clearVal = new ContentValues();
        clearVal.put("f_state", 0);
        service.getContentResolver().update(PlayOrderContentProvider.playOrderUri, clearVal,
                "f_state != 0", null);

        if (track != null) {
            Track t = null;
            // moveIndex 0 marks the track itself. next() passes 1 and back() passes -1, which mark
            // its neighbour in the play order instead.
            if (moveIndex == 0) {
                t = track;
            } else {
                t = PlayOrderHelper.getNeighborTrack(service, track, moveIndex);
            }
            // When there is no neighbour, for example past the end of the list, no row is marked
            // and every state stays cleared.
            if (t != null) {
                final ContentValues stateVal = new ContentValues();
                stateVal.put("f_state", 1);
                service.getContentResolver().update(ContentUris.withAppendedId(PlayOrderContentProvider.playOrderUri, t.getId()),
                        stateVal, null, null);
            }

        }
        LogUtil.debug(logTag, "notifyChange playorder index");
        EventBus.getDefault().post(new UpdatePlayOrderEvent(new long[] { track.getId() }));
    }

    public long getCurrentTrackId() {
        return player.getCurrentTrack() != null ? (int) player.getCurrentTrack().getId() : -1;
    }

    public int getCurrentTrackIndex() {
        return player.getNextTrack() != null ? (int) player.getNextTrack().getId() : -1;
    }

    public long getCurrentPosition() {
        // Both position and duration come from the player's stored values, not from a fresh query
        // of the underlying player.
        return player.getStoredPosition();
    }

    public long getDuration() {
        return player.getStoredDuration();
    }

    public void seek(final long position) {
        if (player.getCurrentTrack() != null) {
            // A negative position is treated as a back() request.
            if (position < 0) {
                back();
            } else if (player.getCurrentTrack().getDateModified() <= 0 || position < player.getCurrentTrack().getDateModified()) {
                paused = false;
                long p = position + player.getCurrentTrack().getDateAdded();
                LogUtil.debug(logTag, "seek to:" + MiscUtils.formatTime(p));
                player.seekTo((int) p);
                MyApplication.getEventBus().post(new MediaProgressEvent(p));
            } else {
                next();
            }
        }
    }

    public int getSessionId() {
        return player.getAudioSessionId();
    }

    private boolean shuffle = false;

    public boolean isShuffle() {
        return shuffle;
    }

    /**
     * シャッフルモードを変更し、インデックスを再構築する。
     * 
     * @param shuffle
     */
    public void setShuffle(boolean shuffle) {
        // The flag is set before the rebuild because updatePlayOrder reads it. saveSettings runs
        // even when there is no current track and nothing is rebuilt.
        this.shuffle = shuffle;
        updatePlayOrder(-1, false);
        saveSettings();
    }

    /**
     * 再生順序を更新します。
     * 
     * @param movePos
     * @param startNew
     */
    public void updatePlayOrder(final int movePos, final boolean startNew) {
        // Without a current track the method does nothing at all.
        Track track = PlayOrderHelper.getCurrentTrack(service);
        if (track != null) {
            ArrayList<ContentProviderOperation> data = new ArrayList<ContentProviderOperation>();
            Cursor cursor = null;
            try {
                if (shuffle) {
                    // シャッフルモード変更
                    boolean shuffleAll = false;
                    // When the current track's getBitrate() is 0, every row is shuffled. Otherwise
                    // the current track is kept out and put back at the front.
                    if (track.getBitrate() == 0) {
                        shuffleAll = true;
                    }
                    LogUtil.debug(logTag, "shuffle all:" + shuffleAll + " start Index" + track.getPlayIndex());
                    cursor = service.getContentResolver().query(
                            PlayOrderContentProvider.playOrderUri, new String[] {
                                    "_id",
                                    "f_index" }, null, null,
                                    "_id");
                    List<Long> list = new ArrayList<Long>();
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        if (shuffleAll || id != track.getId()) {
                            list.add(id);
                        }
                    }
                    // The cursor is closed and set to null here, so the finally block does not
                    // close it a second time.
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    Collections.shuffle(list);
                    if (!shuffleAll) {
                        // For example, with ids 1 to 4 and current id 3, the list [1,2,4] might
                        // shuffle to [4,1,2] and become [3,4,1,2]. That gives f_play_index 0 to id
                        // 3, 1 to id 4, 2 to id 1 and 3 to id 2.
                        list.add(0, track.getId());
                    }

                    for (int i = 0; i < list.size(); i++) {
                        long id = list.get(i);
                        LogUtil.debug(logTag, "shuffle index=" + id + "/" + i);
                        data.add(ContentProviderOperation
                                .newUpdate(ContentUris.withAppendedId(PlayOrderContentProvider.playOrderUri, id))
                                .withValue("f_play_index", i).build());
                    }
                } else {
                    // オーダーモード変更
                    cursor = service.getContentResolver().query(
                            PlayOrderContentProvider.playOrderUri,
                            new String[] { "_id",
                                    "f_index" }, null, null,
                                    "f_index");
                    // In order mode each row's f_play_index is set back to its f_index.
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        data.add(ContentProviderOperation
                                .newUpdate(ContentUris.withAppendedId(PlayOrderContentProvider.playOrderUri, id))
                                .withValue("f_play_index", cursor.getInt(1)).build());
                    }
                }
                // All updates go in one batch to the provider authority, followed by one change
                // notification.
                service.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.playorder", data);

                LogUtil.debug(logTag, "notifyChange playorder index");
                service.getContentResolver().notifyChange(PlayOrderContentProvider.playOrderUri, null);
                
                // A movePos of -1 means "stay on the current track". Any other value is handed to
                // moveTo as a play index.
                if (movePos != -1) {
                    moveTo(movePos);
                } else {
                    if (isPlaying()) {
                        // The player's track still holds the play index from before the reorder.
                        Track current = PlayOrderHelper.findTrackById(service, player.getCurrentTrack().getId());
                        if (current != null) {
                            player.getCurrentTrack().setPlayIndex(current.getPlayIndex());
                        }
                        player.playTrack(player.getCurrentTrack());
                    } else {
                        // When not playing, the current track is only prepared, and started only
                        // if startNew is true.
                        Track t = PlayOrderHelper.getCurrentTrack(service);
                        if (t != null) {
                            try {
                                player.prepareTrack(t, false);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (startNew) {
                            startMusic();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private boolean stopRequested = false;

    public void play() {
        LogUtil.debug(logTag, "play");
        // Any pending stop request is cleared on every play.
        stopRequested = false;
        if (paused) {
            paused = false;
            player.start();
        } else {
            // With a loaded track, the row is marked before startMusic reads the current track.
            // Without one, startMusic runs first and the track it loaded is marked afterward.
            if (player.getCurrentTrack() != null) {
                setPlayState(player.getCurrentTrack(), 0);
                player.pause();
                startMusic();
            } else {
                startMusic();
                if (player.getCurrentTrack() != null) {
                    setPlayState(player.getCurrentTrack(), 0);
                }
            }
        }
    }

    public void stop() {
        LogUtil.debug(logTag, "stop");

        // Clears paused so the next play() goes through startMusic instead of start().
        player.reset();
        paused = false;
        MyApplication.getEventBus().post(new MediaControlEvent(EventType.STOP));
        setPausedState();
    }

    public void pause() {
        LogUtil.debug(logTag, "pauseAnimation");
        // Ignored unless a track is loaded and playing, so paused is only set when there was
        // something to resume.
        if (player.getCurrentTrack() != null && player.isPlaying()) {

            player.pause();
            paused = true;
            MyApplication.getEventBus().post(
                    new MediaControlEvent(EventType.PAUSE, PlayOrderHelper.getCurrentTrack(service)));
        }
    }

    public void next() {
        LogUtil.debug(logTag, "next");
        final Track track = PlayOrderHelper.getCurrentTrack(service);

        if (track != null) {
            if (player.isPlaying()) {
                // A skip is recorded with the stored position only while playing, so a skip from a
                // paused or stopped state is not logged.
                long pos = player.getStoredPosition();
                CacheIndexHelper.recordSkip(service, track, pos);
            }

            // The next neighbour is marked before startMusic looks up the current track. The event
            // afterwards reads the current track again, after that change.
            setPlayState(track, 1);
            player.pause();
            startMusic();

            MyApplication.getEventBus().post(
                    new MediaControlEvent(EventType.CURRENT_TRACK_CHANGE, PlayOrderHelper.getCurrentTrack(service)));
        }
    }

    public void back() {
        LogUtil.debug(logTag, "back");
        long p = player.getStoredPosition();
        final Track track = player.getCurrentTrack();
        // After more than 60000 of stored position, back() restarts the same track at its
        // getDateAdded() offset. Otherwise it moves to the previous neighbour.
        if (track != null && (p > 60000)) {
            paused = false;
            player.seekTo(track.getDateAdded()); // 先頭へ戻る
        } else {
            final Track newTrack = PlayOrderHelper.getCurrentTrack(service);

            if (newTrack != null) {
                setPlayState(newTrack, -1);
                player.pause();
                startMusic();

                MyApplication.getEventBus().post(
                        new MediaControlEvent(EventType.CURRENT_TRACK_CHANGE, PlayOrderHelper.getCurrentTrack(service)));
            }
        }
    }

    public void moveTo(int pos) {
        LogUtil.debug(logTag, "move");
        paused = false;
        final Track cur = player.getCurrentTrack();

        final Track target = PlayOrderHelper.getTrackByIndex(service, pos);

        // If the target is already the loaded, ready track, it is only started when stopped,
        // without reloading.
        if ((cur != null && target != null && cur.getId() == target.getId()) && player.isReady()) {
            if (!player.isPlaying()) {
                player.start();
            }
        } else {
            // An index with no track does nothing. The paused flag has already been cleared above.
            if (target != null) {
                setPlayState(target, 0);
                player.pause();
                startMusic();

                MyApplication.getEventBus().post(new MediaControlEvent(EventType.CURRENT_TRACK_CHANGE, target));
            }
        }
    }

    public void setVolume(float vol) {
        LogUtil.debug(logTag, "setVolume:" + vol);
        player.setVolume(vol);
    }

    /*
     * 曲を開始します。
     */
    void startMusic() {

        // Reads the current track from PlayOrderHelper each time, so callers update the marked row
        // before calling this.
        LogUtil.debug(logTag, "start music");
        final Track track = PlayOrderHelper.getCurrentTrack(service);

        if (track != null) {
            LogUtil.debug(logTag, "track id:" + track.getId() + " index:" + track.getPlayIndex());

            try {
                player.prepareTrack(track,true);
                MyApplication.getEventBus().post(new MediaControlEvent(EventType.START, track));
                
                // Plays whatever the player reports as current after prepareTrack, not the local
                // track variable.
                player.playTrack(player.getCurrentTrack());
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // With no current track, a PAUSE event is posted with a null track.
            MyApplication.getEventBus().post(new MediaControlEvent(EventType.PAUSE, track));
            LogUtil.debug(logTag, "track is null ");
        }
    }

     /**
      * Re-posts itself through updateProgress, which forms a 250 ms loop on the handler.
      */
     Runnable progressRunnable = new Runnable() {
     @Override
     public void run() {
         updateProgress();
     }
     };
    
     public void updateProgress() {
         // The loop stops on its own once the player is gone or not started, because no further
         // post is made.
         if (player.hasPlayer() && player.isStarted()) {
             // Removing pending callbacks first keeps calls from notifyStart and from the runnable
             // from starting two loops at once.
             handler.removeCallbacks(progressRunnable);
             handler.postDelayed(progressRunnable, 250);
             MyApplication.getEventBus().post(new MediaProgressEvent(getCurrentPosition()));
         }
     }

    /*
     * 開始を通知し、進捗の更新を始めます。
     */
    void notifyStart(Track track) {
        // Posts START and kicks off the progress loop.
        MyApplication.getEventBus().post(new MediaControlEvent(EventType.START, track));
        updateProgress();
    }

    public void notifyNextTrackChange(ITrack track) {
        MyApplication.getEventBus().post(new MediaControlEvent(EventType.NEXT_TRACK_CHANGE, track));
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        // Waveform data is forwarded with peak and rms set to 0.
        service.getVisualizerCallback().onWaveFormData(waveform, 0, 0, samplingRate);
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        FFTUtils.MeasurementPeakRms measurement = null;
        // Peak and rms are measured only when the visualizer setting asks for FFT capture. If that
        // is off, or the measurement returns null, zeros are sent with the FFT data.
        if (player.getVisualizerSetting().getCaptureFft()) {
            measurement = AndroidLowLevelAPI.getPeakRms(visualizer, samplingRate);
        }
        if (measurement != null) {
            service.getVisualizerCallback().onFftData(fft, measurement.peak, measurement.rms, samplingRate);
        } else {
            service.getVisualizerCallback().onFftData(fft, 0, 0, samplingRate);
        }
    }
    
    public void setPlaybackFlags(boolean waveForm, boolean fft, boolean peak) {
        // Only forwards the three flags; reloadSettings reads them back through getFlags when it
        // swaps players.
        player.setVisualizerOptions(waveForm, fft, peak);
        
    }
    
    public void resetPlayer() {
        // Forwards to resetVisualizerOptions only.
        player.resetVisualizerOptions();
    }

}
