/*
 * Abstract base for a playback engine that keeps two MediaPlayerHolder slots: the current track
 * and a next track loaded ahead of time. Each slot is read and written under its own lock.
 * Subclasses supply queueing, playback and progress reporting, while this class handles pause,
 * seek and reset, a repeating progress task on the controller's handler, visualizer capture and
 * the player callbacks. When the current player reports full buffering, a missing file for the
 * next track is queued for download. onDownloaded then points the next holder at the cached file
 * and prepares it.
 */
package jp.co.melvovo.android.localplayer.mediaplayer;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.fragment.playorder.UpdatePlayOrderEvent;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;
import jp.co.melvovo.android.localplayer.net.MediaDownloader.DownloadTask;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * The listener methods route each callback to a holder by matching the reporting MediaPlayer
 * through findHolder, so callbacks from a released or unknown player are ignored.
 */
public abstract class LocalMediaPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    private final static String logTag = LocalMediaPlayer.class.getSimpleName();

    /**
     * 次の曲をキューイング
     */
    public abstract void prepareTrack(Track track, boolean newHolder)
            throws IOException;

    /**
     * 再生
     */
    public abstract void playTrack(Track track);

    /**
     * 再生位置の定期通知
     */
    public abstract void notifyProgress();

    /**
     * May stay null. The start and stop helpers check for null before touching it.
     */
    MyVisualizer visualizer;
    AudioEffect audioEffect;
    AudioEffectSetting audioEffectSetting;
    VisualizerSetting visualizerSetting;

    private MediaController controller;
    /**
     * Bit set built by setVisualizerOptions: 0x01 waveform, 0x02 FFT, 0x04 low-level API.
     */
    private int flags = 0;
    /**
     * True while the progress task should keep rescheduling itself. runSchedule reads it and
     * stopSchedule clears it under scheduleLock.
     */
    private boolean scheduled;
    /**
     * The controller's handler, so the progress task runs on whatever thread that handler is bound
     * to.
     */
    Handler handler;

    Setting setting;

    /**
     * Replaced only through the setters below, which hold their own lock. Callers that read a
     * holder twice may see different objects in between.
     */
    private MediaPlayerHolder currentHolder = null;
    private MediaPlayerHolder nextHolder = null;
    private Object currentHolderLock = new Object();
    private Object nextHolderLock = new Object();

    private MediaDownloader downloader;

    long storedPosition;
    long storedDuration;

    private Object scheduleLock = new Object();
    /**
     * One shared Runnable instance, so removeCallbacks can cancel any pending post of it.
     */
    private Runnable scheduleTask = new Runnable() {
        @Override
        public void run() {
            runSchedule();
        }
    };

    public LocalMediaPlayer(MediaController controller) {
        this.controller = controller;
        this.handler = controller.handler;

        // Built from the application context, so these settings do not keep the caller's context
        // alive.
        this.setting = new Setting(controller.getContext().getApplicationContext());
        this.audioEffectSetting = new AudioEffectSetting(controller.getContext());
        // Starts with preset index 0 loaded into the effect settings.
        AudioEffectSetting.loadPreset(audioEffectSetting, 0);
        this.visualizerSetting = new VisualizerSetting();
    }

    /**
     * Needs a current holder to exist.
     */
    public void setVolume(float volume) {
        getCurrentHolder().setVolume(volume);
    }

    public MediaDownloader getDownloader() {
        // Fetched lazily from the stream server on first use and cached afterwards.
        if (downloader == null) {
            downloader = controller.getStreamServer().getMediaDownloader();
        }
        return downloader;
    }

    /**
     * 一時停止
     */
    public void pause() {
        LogUtil.debug(logTag, "pause");
        // Progress updates and visualizer capture stop before the player pauses, so no tick
        // reports a stale position after pausing.
        stopSchedule();
        stopVisualizer(visualizer);
        if (getCurrentHolder() != null) {
            getCurrentHolder().pause();
        }
        controller.setPausedState();
    }

    public boolean hasPlayer() {
        return getCurrentHolder() != null;
    }

    public int getAudioSessionId() {
        return getCurrentHolder().getAudioSessionId();
    }

    public void start() {
        LogUtil.debug(logTag, "start");
        // Starts only when the current holder is prepared and not already playing, so a repeated
        // call does nothing.
        if (getCurrentHolder().isReady() && !getCurrentHolder().isPlaying()) {
            startPlayback(getCurrentHolder());
        }
    }

    public void startPlayback(MediaPlayerHolder holder) {
        LogUtil.debug(logTag, "start+" + holder.getTrack());
        // When the controller is flagged as paused, the holder is left unstarted and no effects,
        // visualizer or schedule are set up.
        if (!controller.paused) {
            holder.setVolume(1.0f);
            // The audio effect, visualizer, start notice and progress task are set up only if the
            // holder actually started, because the effect binds to that holder's audio session id.
            if (holder.start()) {
                if (audioEffect != null) {
                    audioEffect.restore(holder.getAudioSessionId());
                }
                startVisualizer(visualizer);
                controller.notifyStart(holder.getTrack());
                startSchedule();
            }
        }
    }

    /**
     * シーク
     */
    public boolean seekTo(long loc) {
        LogUtil.debug(logTag, "seekTo");
        // The long position is cast to int milliseconds for the holder.
        boolean ret = getCurrentHolder().seekTo((int) loc);
        return ret;
    }

    public boolean isReady() {
        return getCurrentHolder().isReady();
    }

    public boolean isPlaying() {
        return getCurrentHolder().isPlaying();
    }

    public boolean isStarted() {
        return getCurrentHolder().isStarted();
    }

    public int getBufferPercent() {
        return getCurrentHolder().getBufferPercent();
    }

    public Track getNextTrack() {
        return getNextHolder() != null ? getNextHolder().getTrack() : null;
    }

    public MediaPlayerHolder findHolder(MediaPlayer mp) {
        // Checks the current slot first, then the next slot. Returns null when the player belongs
        // to neither.
        if (getCurrentHolder().isCurrent(mp)) {
            return getCurrentHolder();
        }
        if (getNextHolder() != null && getNextHolder().isCurrent(mp)) {
            return getNextHolder();
        }
        return null;
    }

    /**
     * ダウンロードされたものを利用できるようにダウンロードが正常に完了した場合は次のTrackをプリロードする。
     */
    public void onDownloaded(String cacheFile) {
        LogUtil.debug(logTag, "download onDownloaded:" + cacheFile);
        // Acts only when the finished file matches the next holder's track path. A download for
        // any other track is only logged.
        if (getNextHolder() != null
                && getNextHolder().getTrack() != null
                && getNextHolder().getTrackPath().equals(cacheFile)) {
            try {
                File file = Environments.getFileForSource(controller.getContext(),
                        cacheFile);
                if (file != null && file.exists()) {
                    // The data source is the absolute local file path, and the holder is prepared
                    // right away so it is ready before the current track ends.
                    getNextHolder().setDataSourcePath(file.getAbsolutePath());
                    getNextHolder().prepare();
                    LogUtil.debug(logTag, "download is finished, start the Prepare\u3000setNextTrack play " + cacheFile);
                } else {
                    LogUtil.debug(logTag, "Why there is no cacheFile download to complete?");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String msg = String.format("onError %d %d", what, extra);
        LogUtil.error(logTag, msg);
        // A failure on the current player also pauses the controller and stops capture. A failure
        // on the next player only resets and marks that holder. An unmatched player is just
        // logged.
        MediaPlayerHolder holder = findHolder(mp);
        if (getCurrentHolder() == holder) {
            controller.setPausedState();
            stopVisualizer(visualizer);
            holder.reset();
            holder.setError(what);
        } else if (holder != null) {
            holder.reset();
            holder.setError(what);
        }
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion for this failure.
        return true;
    }

    public Track getCurrentTrack() {
        return getCurrentHolder().getTrack();
    }

    public AudioEffect getAudioEffect() {
        return this.audioEffect;
    }

    public AudioEffectSetting getAudioEffectSetting() {
        return this.audioEffectSetting;
    }

    public VisualizerSetting getVisualizerSetting() {
        return this.visualizerSetting;
    }

    public long getStoredDuration() {
        return this.storedDuration;
    }

    public long getStoredPosition() {
        return this.storedPosition;
    }

    /**
     * The lock keeps reads and writes of the reference atomic. It does not guard the holder's own
     * state.
     */
    public MediaPlayerHolder getCurrentHolder() {
        synchronized (currentHolderLock) {
            return currentHolder;
        }
    }

    public void setCurrentHolder(MediaPlayerHolder currentHolder) {
        synchronized (currentHolderLock) {
            this.currentHolder = currentHolder;
        }
    }

    public MediaPlayerHolder getNextHolder() {
        synchronized (nextHolderLock) {
            return nextHolder;
        }
    }

    public void setNextHolder(MediaPlayerHolder nextHolder) {
        synchronized (nextHolderLock) {
            this.nextHolder = nextHolder;
        }
    }

    public MediaController getController() {
        return controller;
    }

    public Context getContext() {
        return controller.getContext();
    }

    public void stopSchedule() {
        LogUtil.debug(logTag, "stopSchedule");
        // Clearing the flag and removing callbacks under the lock means a runSchedule already
        // waiting on the lock sees false and does not post again.
        synchronized (scheduleLock) {
            scheduled = false;
            handler.removeCallbacks(scheduleTask);
        }
    }

    public void startSchedule() {
        // Posts immediately, and each run then re-posts itself. Calling this twice can leave two
        // posts pending until the first run removes the duplicates.
        scheduled = true;
        handler.post(scheduleTask);
    }

    public void runSchedule() {
        synchronized (scheduleLock) {
            if (scheduled) {
                notifyProgress();
                // Pending copies are removed before posting again, so only one tick stays queued,
                // firing every 100 ms while scheduled.
                handler.removeCallbacks(scheduleTask);
                handler.postDelayed(scheduleTask, 100);
            }
        }
    }

    /**
     * Holders are reset but kept, so they can be reused without new players. Compare release,
     * which drops them.
     */
    public void reset() {
        LogUtil.debug(logTag, "reset");
        stopSchedule();
        stopVisualizer(visualizer);
        if (getCurrentHolder() != null) {
            getCurrentHolder().reset();
        }
        if (getNextHolder() != null) {
            getNextHolder().reset();
        }
        controller.releaseWifiLock();
    }

    /**
     * Tears everything down: the progress task, pending downloads, the audio effect, the
     * visualizer, both holders and the Wi-Fi lock. After this, the holder getters return null
     * until new holders are set.
     */
    public void release() {
        LogUtil.debug(logTag, "release");
        stopSchedule();

        if (controller.getStreamServer() != null
                && controller.getStreamServer().getMediaDownloader() != null) {
            // The cast picks which cancel overload is called with the null argument.
            controller.getStreamServer().getMediaDownloader()
                    .cancel((DownloadTask) null);
        }

        if (audioEffect != null) {
            audioEffect.release();
        }

        stopVisualizer(visualizer);
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }

        // Each holder is released before its slot is set to null, so no reference to a released
        // player stays reachable.
        if (getCurrentHolder() != null) {
            getCurrentHolder().release();
            setCurrentHolder((MediaPlayerHolder) null);
        }
        if (getNextHolder() != null) {
            getNextHolder().release();
            setNextHolder((MediaPlayerHolder) null);
        }
        controller.releaseWifiLock();
    }

    /**
     * Capture starts only when the visualizer is enabled in settings and not already listening, so
     * repeated calls do not start it twice.
     */
    void startVisualizer(MyVisualizer visualizerHolder) {
        if (visualizerHolder != null) {
            boolean enable = setting.isEnableVisualizer();
            LogUtil.debug(logTag, "startVisualizer:" + enable
                    + "  isListening=" + visualizerHolder.isListening());
            if (enable && !visualizerHolder.isListening() && controller != null) {
                visualizerHolder.startCapture(controller, getVisualizerSetting());
            }
        }
    }

    /**
     * Stops capture whatever the setting is. A null visualizer is ignored.
     */
    void stopVisualizer(MyVisualizer visualizerHolder) {
        if (visualizerHolder != null) {
            LogUtil.debug(logTag, "stopVisualizer:" + visualizerHolder + "  isListening=" + visualizerHolder.isListening());
            visualizerHolder.stopCapture();
        }
    }

    public int getFlags() {
        return flags;
    }

    public void setVisualizerOptions(boolean captureWave, boolean captureFft, boolean lowlevel) {
        // Flags are rebuilt from zero each call. For example, wave=true, fft=false, lowlevel=true
        // gives 0x01|0x04 = 0x05.
        flags = 0;
        if (captureWave) {
            flags |= 0x01;
        }
        if (captureFft) {
            flags |= 0x02;
        }
        if (lowlevel) {
            flags |= 0x04;
        }
        visualizerSetting.setCaptureWaveform(captureWave);
        visualizerSetting.setCaptureFft(captureFft);
        visualizerSetting.setUseLowLevelApi(lowlevel);
        // Both the shared visualizer and the current holder's own visualizer are started or
        // stopped together. They start only while playing and stop whenever capture is off.
        if (visualizerSetting.isCapturing()) {
            if (isPlaying()) {
                startVisualizer(visualizer);
                startVisualizer(getCurrentHolder().getVisualizer());
            }
        } else {
            stopVisualizer(visualizer);
            stopVisualizer(getCurrentHolder().getVisualizer());
        }
    }

    /**
     * Clears every capture option and stops both visualizers.
     */
    public void resetVisualizerOptions() {
        flags = 0;
        visualizerSetting.setCaptureWaveform(false);
        visualizerSetting.setCaptureFft(false);
        visualizerSetting.setUseLowLevelApi(false);
        stopVisualizer(visualizer);
        stopVisualizer(getCurrentHolder().getVisualizer());
    }

    /**
     * 登録されている曲時間とMediaPlayerのDuration時間が異なる場合はDurationを更新する。
     */
    public void updateDuration(long duration, Track currentTrack) {
        // Runs only when the track's year field is zero and its source file exists locally.
        if (currentTrack != null && currentTrack.getYear() == 0) {
            File file = Environments.getFileForSource(controller.getContext(), currentTrack.getPath());
            if (file != null && file.exists()) {
                LogUtil.debug(logTag, "updateDuration");
                // A non-positive duration or one equal to the stored value writes nothing.
                if (duration > 0 && duration != currentTrack.getDateModified()) {
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    currentTrack.setId((int) duration);
                    PlayOrderHelper.addDurationUpdates(currentTrack, ops);
                    try {
                        // The batch goes to the play order provider. A failed batch is printed,
                        // and the update event is still posted afterwards.
                        controller.getContext().getContentResolver()
                                .applyBatch("jp.co.melvovo.android.localplayer.playorder", ops);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogUtil.debug(logTag, "notifyChange playorder index");
                    // Listeners receive the track id in a one-element array so the play order view
                    // can refresh.
                    EventBus.getDefault().post(
                            new UpdatePlayOrderEvent(new long[]{currentTrack.getId()}));
                }
            }
        }
    }


    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // Every holder records its own percentage. Only the current holder reaching 100 starts
        // work for the next track.
        MediaPlayerHolder holder = findHolder(player);
        if (holder != null) {
            holder.setBufferPercent(percent);
            if (getCurrentHolder() == holder) {
                if (percent == 100) {
                    MediaDownloader downloader = controller.getStreamServer()
                            .getMediaDownloader();
                    if (getNextHolder() != null
                            && getNextHolder().getTrack() != null
                            && getNextHolder().getTrack().getQueueIndex() == 0) {
                        Track track = getNextHolder().getTrack();
                        track.setQueueIndex(1);
                        File file = Environments.getFileForSource(controller.getContext(), track.getPath());
                        if (file != null && !file.exists()) {
                            // Error 0 marks the next holder as not loadable yet while its file is
                            // missing.
                            getNextHolder().setError(0);
                            // A download is requested only when both the added-date and year
                            // fields are zero. Otherwise the track is treated as part files and
                            // only logged.
                            if (track.getDateAdded() == 0 && track.getYear() == 0) {
                                downloader.preDownload(controller.getContext(), track);
                                LogUtil.debug(logTag, "request download " + track.getPath());
                            } else {
                                LogUtil.debug(logTag, "cant start download because this is part files");
                            }
                        }
                    }
                    // Runs on every 100% update of the current holder, even when no new download
                    // was queued.
                    getDownloader().start();
                }
            }
        }
    }

}
