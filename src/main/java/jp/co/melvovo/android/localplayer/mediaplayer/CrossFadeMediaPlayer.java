/*
 * Plays a track list through two MediaPlayerHolder instances, a current one and a next one, and
 * blends the end of one track into the start of the following one. prepareTrack loads the current
 * holder, playTrack picks the following track and preloads it into the next holder through
 * prepareNext, and the player callbacks start playback once preparation or seeking finishes. On
 * each call, notifyProgress starts a fade when at most 6000 ms of the current track remain, swaps
 * the two holders, and then ramps their volumes against each other. The fading flag and fadeLock
 * are shared by notifyProgress and onCompletion, so a holder swap in one does not interleave with
 * the other.
 */
package jp.co.melvovo.android.localplayer.mediaplayer;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent.EventType;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * クロスフェードプレイヤー
 * 曲のつなぎ目でフェードを行う
 */

class CrossFadeMediaPlayer extends LocalMediaPlayer {
    private static final String logTag = CrossFadeMediaPlayer.class
            .getSimpleName();

    public CrossFadeMediaPlayer(MediaController mediaController) {
        super(mediaController);
        initHolders();
    }

    /**
     * Creates the two holders once. Their roles as current and next are later exchanged through
     * setCurrentHolder and setNextHolder rather than by creating new holders.
     */
    void initHolders() {
        setCurrentHolder(new MediaPlayerHolder(this));
        setNextHolder(new MediaPlayerHolder(this));
    }

    /**
     * Loads a track into the current holder and discards whatever either holder held. A null track
     * returns before anything is reset. With doplay false only the track is recorded on the holder
     * and no data source is set, so nothing is prepared or started.
     */
    @Override
    public void prepareTrack(Track track, boolean doplay) throws IOException {
        LogUtil.debug(logTag, "setTrack:" + track);

        if (null == track) {
        	return;
        }
        
        if (getCurrentHolder() != null) {
            getCurrentHolder().reset();
        }
        if (getNextHolder() != null) {
            getNextHolder().reset();
        }

        // The stored position and duration are seeded from the track's getDateAdded and
        // getDateModified values until notifyProgress overwrites them from the live player.
        this.storedPosition = track.getDateAdded();
        this.storedDuration = track.getDateModified();

        Uri uri = Uri.parse(track.getPath());
        // A path whose scheme StreamCacheClient supports is replaced by the URI the stream server
        // returns for the track, so the player reads through that server instead of the raw path.
        if (StreamCacheClient.isSupportedScheme(uri.getScheme())) {
            uri = getController().getStreamServer().getTrackUri(getContext(), track);
        }

        LogUtil.debug(logTag, "setTrack play url=" + uri.toString());
        getCurrentHolder().setTrack(track);

        if (doplay) {
            try {
                // If setting the source fails, the cache file for the track's path is deleted
                // before the exception is rethrown, so a later attempt does not read the same file
                // again; prepare and the buffering state are skipped.
                getCurrentHolder().setDataSource(getContext(), uri);
            } catch (IOException e) {
                // キャッシュファイルが壊れている場合がある。。。
                File cache = Environments.getCacheFile(getContext(), track.getPath());
                if (null != cache && cache.exists()) {
                    LogUtil.debug(logTag,
                            "Cache deleted:" + cache.getAbsolutePath());
                    cache.delete();
                }
                throw e;
            }
            // Playback is not started here. It is started by onPrepared, or by onSeekComplete when
            // the holder has an offset.
            getCurrentHolder().prepare();

            getController().setBufferingState(track);
        }

        // A path with no scheme is treated as local and does not hold the wifi lock.
        getController().updateWifiLock(
                StreamCacheClient.isSupportedScheme(uri.toString())
                        || (uri.getScheme() != null && uri.getScheme().startsWith("http")));
    }

    /**
     * Chooses the track that follows the given one and preloads it into the next holder; the
     * current holder is left alone. In repeat-one mode (playMode 1) the next holder gets the same
     * track again, so the fade runs into the start of the same song. Otherwise PlayOrderHelper
     * supplies the neighbour at offset 1, and a null result leaves the next holder empty.
     */
    @Override
    public void playTrack(Track track) {
        LogUtil.debug(logTag, "setNextTrack:" + track);

        // The next holder is reset first, so an earlier preloaded track does not remain when the
        // new choice is null.
        if (getNextHolder() != null) {
            getNextHolder().reset();
        }

        if (getController().playMode == 1) {
            LogUtil.debug(logTag, "repeat one");
            // A new Track built from the given one is used, so the next holder does not hold the
            // very same object as the current holder.
            Track current = track == null ? null : new Track(track);
            prepareNext(current);
        } else {
            Track next = PlayOrderHelper.getNeighborTrack(getContext(), track, 1);
            prepareNext(next);
        }

    }

    /**
     * Handles the end of either holder under fadeLock. When the current holder finishes, the next
     * holder is promoted, and the finished holder becomes the new next holder to be refilled. When
     * the other holder finishes, it is the outgoing track of a fade.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.debug(logTag, "onCompletion");
        // Callbacks from a MediaPlayer that belongs to neither holder are ignored.
        MediaPlayerHolder h = findHolder(mp);
        if (h == null) {
            return;
        }
        synchronized (fadeLock) {
            MediaPlayerHolder sholder = getCurrentHolder();
            MediaPlayerHolder tholder = getNextHolder();

            if (h == sholder) {
                LogUtil.debug(logTag, "current player complete " + h.isPlaying());
                // The finished track is recorded before its holder is reset.
                CacheIndexHelper.recordPlay(getContext(), sholder.getTrack());
                h.reset();
                Track next = tholder == null ? null : tholder
                        .getTrack();
                if (next != null) {
                    LogUtil.debug(logTag, "auto playing start");
                    // 自動的に再生を開始する
                    setCurrentHolder(tholder);
                    setNextHolder(h);

                    // A ready holder is started only if it is not already playing; it may already
                    // be playing because notifyProgress started it when the fade began.
                    if (tholder.isReady()) {
                        // 初期化済み
                        LogUtil.debug(logTag, "next player: pause="
                                + getController().paused + ", playing=" + tholder.isPlaying());
                        if (!tholder.isPlaying()) {
                            // 再生中で無ければ自動再生開始
                            startPlayback(tholder);
                        }
                    } else {
                        // 未初期化
                        LogUtil.debug(logTag, "set next player :"
                                + next.getPath());
                        // 自動的に次の音楽をスタンバイする
                        Uri nextUri = Uri.parse(next.getPath());
                        // An unprepared next holder is loaded here. Because it is already current,
                        // onPrepared starts it once preparation completes. A load failure stops
                        // playback through a STOP event instead of propagating.
                        try {
                            if (StreamCacheClient.isSupportedScheme(nextUri.getScheme())) {
                                // ストリーミングのデータはcacheから再生する
                                nextUri = getController().getStreamServer().getTrackUri(
                                        getContext(), next);
                            }

                            tholder.setDataSource(getContext(), nextUri);
                            tholder.prepare();

                            getController().setBufferingState(next);
                            getController()
                                    .updateWifiLock(StreamCacheClient
                                            .isSupportedScheme(nextUri.toString())
                                            || (nextUri.getScheme() != null
                                                    && nextUri.getScheme().startsWith(
                                                    "http")));
                        } catch (IOException e) {
                            e.printStackTrace();
                            LogUtil.errorWithException(logTag,
                                    "onComplete streaming start error", e);
                            MyApplication.getEventBus().post(
                                    new MediaControlEvent(EventType.STOP));
                        }
                    }

                    // 自動的に次の音楽をスタンバイする
                    playTrack(next);

                    // By this point playTrack(next) has refilled the freed holder with the track
                    // after next.
                    getController().notifyNextTrackChange((ITrack) next);
                } else {
                    // With nothing queued, the controller state is cleared. Repeat-all (playMode
                    // 2) calls updatePlayOrder(-1, true) and notifies with the finished track. Any
                    // other mode calls updatePlayOrder(-1, false), posts STOP and stops the
                    // schedule.
                    getController().clearState();
                    if (getController().playMode == 2) {
                        // repeat all
                        LogUtil.debug(logTag, "repeat all");
                        getController().updatePlayOrder(-1, true);
                        getController().notifyNextTrackChange((ITrack) h.getTrack());
                    } else {
                        LogUtil.debug(logTag, "onComplete finish");
                        getController().updatePlayOrder(-1, false);
                        getController().notifyNextTrackChange((ITrack) getCurrentHolder().getTrack());
                        MyApplication.getEventBus().post(new MediaControlEvent(EventType.STOP));
                        stopSchedule();
                    }
                }
            } else {
                // The non-current holder finishing means the fading-out track has ended, so the
                // fade is closed. The incoming track goes to full volume, and playTrack reloads
                // the freed holder with the track after it.
                LogUtil.debug(logTag, "seconds player complete " + h.isPlaying());
                if (fading) {
                    fading = false;
                    sholder.setVolume(1.0f);
                }
                playTrack(sholder.getTrack());
            }
        }
    }

    /**
     * A completed seek also marks the holder prepared if it was not yet marked. For the current
     * holder, playback starts if it is stopped; if it is already playing, only a
     * CURRENT_TRACK_CHANGE event is posted.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        LogUtil.debug(logTag, "onSeekComplete:"
                + mp);
        MediaPlayerHolder h = findHolder(mp);
        if (h == null) {
            return;
        }

        if (!h.isReady()) {
            h.setState(MediaPlayerHolder.STATE_PREPARED);
        }

        if (getCurrentHolder() == h) {
            if (!mp.isPlaying()) {
                startPlayback(getCurrentHolder());
            } else {
                // 再生中であれば情報だけ
                MyApplication.getEventBus().post(
                        new MediaControlEvent(
                                EventType.CURRENT_TRACK_CHANGE, h
                                        .getTrack()));
            }
        }
    }

    /**
     * Marks the holder prepared and reports its duration. With a positive offset, the holder seeks
     * first and playback is left to onSeekComplete. Otherwise only the current holder is started,
     * so a preloaded next holder stays prepared and silent until a fade or a completion promotes
     * it.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        LogUtil.debug(logTag, "onPrepared:" + mp);
        MediaPlayerHolder h = findHolder(mp);
        if (h == null) {
            return;
        }

        if (!h.isReady()) {
            h.setState(MediaPlayerHolder.STATE_PREPARED);
        }

        // 初期化完了後にdurationを取得後通知する
        updateDuration(mp.getDuration(), h.getTrack());

        if (h.getOffset() > 0) {
            LogUtil.debug(logTag, "seek to:" + h.getOffset());
            h.seekTo((int) h.getOffset());
        } else if (getCurrentHolder() == h) {
            // 要求済みのデータはすぐ再生開始する
            if (!mp.isPlaying()) {
                startPlayback(getCurrentHolder());
            } else {
                // 再生中であれば情報だけ
                MyApplication.getEventBus().post(
                        new MediaControlEvent(
                                EventType.CURRENT_TRACK_CHANGE, h
                                        .getTrack()));
            }
        }
    }

    /**
     * True from the moment notifyProgress swaps the holders to begin a fade until the fade ends,
     * either in notifyProgress or in onCompletion. It is written only under fadeLock, but
     * notifyProgress also reads it once before taking the lock.
     */
    private boolean fading = false;
    /**
     * Monitor that serializes the fade logic of notifyProgress with onCompletion, since both swap
     * holders and change volumes.
     */
    private Object fadeLock = new Object();

    /**
     * Updates storedPosition and storedDuration from the current holder, both measured from the
     * holder's offset. For example, an offset of 30000, a player position of 45000 and a total
     * duration of 200000 store 15000 and 170000.
     */
    @Override
    public void notifyProgress() {
        MediaPlayerHolder sholder = getCurrentHolder();
        MediaPlayerHolder tholder = getNextHolder();

        if (sholder.isReady() && sholder.getTrack() != null
                && getController() != null) {
            long curposition = sholder.getMediaPlayer().getCurrentPosition();
            long duration = sholder.getTotalDuration();
            storedPosition = curposition - sholder.getOffset();
            storedDuration = duration - sholder.getOffset();

            if (sholder.isPlaying()) {
                // For holders of type 1, the end is detected here by position: onCompletion is
                // called directly once the position reaches the total duration.
                if (sholder.getType() == 1 && curposition >= duration) {
                    onCompletion(sholder.getMediaPlayer());
                } else if (fading
                        || (tholder != null && tholder.getTrack() != null)) {

                    // The fade work runs only while a fade is in progress or a following track is
                    // loaded. The current holder is read again inside the lock because
                    // onCompletion may have swapped the holders in the meantime.
                    synchronized (fadeLock) {
                        // クロスフェード処理を行う
                        sholder = getCurrentHolder();
                        curposition = sholder.getMediaPlayer().getCurrentPosition();
                        duration = sholder.getTotalDuration();
                        storedPosition = curposition - sholder.getOffset();
                        storedDuration = duration - sholder.getOffset();

                        if (!fading) {
                            // フェード開始のトリガを判定
                            long position = (storedDuration - storedPosition);
                            // The fade starts when between 0 and 6000 ms remain and the next
                            // holder is ready. With 4500 ms left, the outgoing volume becomes 4500
                            // / 6000 = 0.75. If the next holder is not ready, the check repeats on
                            // the next call.
                            if (position >= 0 && position <= 6000) {
                                LogUtil.debug(logTag,
                                        "******************************* fading proc 1 "
                                                + position);
                                // フェード開始
                                if (tholder.isReady()) {
                                    // フェード時間6000ms
                                    float value = position / 6000f;
                                    LogUtil.debug(logTag, "init fading:" + value);

                                    // The holders are swapped at the start of the fade. From here
                                    // on the incoming track is current and the outgoing one sits
                                    // in the next holder.
                                    setCurrentHolder(tholder);
                                    setNextHolder(sholder);

                                    fading = true;
                                    sholder.setVolume(value);
                                    LogUtil.debug(logTag,
                                            "fade next player: pause="
                                                    + getController().paused
                                                    + ", playing="
                                                    + tholder.isPlaying());
                                    // The incoming player is not started while the controller is
                                    // paused.
                                    if (!getController().paused) {
                                        tholder.start();
                                    }
                                    getController().notifyNextTrackChange(
                                            (ITrack) tholder.getTrack());
                                }
                            }
                        } else if (fading) {
                            // During the fade, sholder is the incoming track and tholder the
                            // outgoing one, and the ramp follows the incoming track's position. At
                            // 1500 ms the incoming volume is 0.25 and the outgoing volume is 0.75.
                            long position = storedPosition;
                            LogUtil.debug(logTag,
                                    "******************************** fading proc 2 "
                                            + position);
                            if (position > 0 && position <= 6000) {
                                // フェード中
                                float value = position / 6000f;
                                LogUtil.debug(logTag, "fading:" + value);
                                sholder.setVolume(value);
                                tholder.setVolume(1.0f - value);
                            } else {
                                // フェード終了
                                LogUtil.debug(logTag, "fading end:" + position);
                                // Past 6000 ms, or at a position of zero or less, the fade ends.
                                // The incoming track goes to full volume, and playTrack reuses the
                                // outgoing holder for the track after it.
                                fading = false;
                                sholder.setVolume(1.0f);
                                playTrack(sholder.getTrack());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Effects come from the current holder, so they follow each holder swap. The result is null
     * when there is no current holder.
     */
    @Override
    public AudioEffect getAudioEffect() {
        return (getCurrentHolder() != null) ? getCurrentHolder().getAudioEffect() : null;
    }

    /**
     * Loads the given track into the next holder; null does nothing. Local URIs are set and
     * prepared directly. A streaming URI is loaded only from an existing cache file. Without one,
     * a download is requested only if the current track's cache file exists and the next track's
     * getDateAdded and getYear are both zero. Errors are logged, not thrown.
     */
    private void prepareNext(Track next) {
        if (next != null) {
            getNextHolder().setTrack(next);

            // 自動的に次の音楽をスタンバイする
            Uri nextUri = Uri.parse(next.getPath());
            LogUtil.debug(logTag, "next play:" + nextUri.toString());
            if (StreamCacheClient.isSupportedScheme(nextUri.getScheme())) {
                LogUtil.debug(logTag, "cloud data url=" + nextUri.toString());

                // クラウドデータは再生リストに入っている情報から
                // ダウンロード済みかチェック
                File cache = Environments
                        .getCacheFile(getContext(), next.getPath());
                if (cache != null && cache.exists()) {
                    // すでにキャッシュがある場合
                    try {
                        // The cached copy is read by file path instead of through the stream
                        // server.
                        getNextHolder().setDataSourcePath(cache.getAbsolutePath());
                        getNextHolder().prepare();
                        LogUtil.debug(logTag, "setNextTrack cache play url="
                                + nextUri.toString());
                    } catch (IOException e) {
                        LogUtil.errorWithException(logTag,
                                "setNextTrack cache play url="
                                        + nextUri.toString(), e);
                        e.printStackTrace();
                    }
                } else {
                    File curcache = Environments
                            .getCacheFile(getContext(), getCurrentHolder()
                                    .getTrackPath());
                    if (curcache != null && curcache.exists()) {
                        // ダウンロード中ならキャッシュを開始する
                        if (next.getDateAdded() == 0 && next.getYear() == 0) {
                            getController()
                                    .updateWifiLock(StreamCacheClient
                                            .isSupportedScheme(nextUri.toString())
                                            || nextUri.getScheme().startsWith(
                                                    "http"));
                            // Only a download is requested; no source is set on the holder, so
                            // onCompletion has to load the track when the current one ends.
                            getDownloader().preDownload(getContext(),
                                    next);
                            LogUtil.debug(logTag, "request download "
                                    + nextUri.toString());
                        } else {
                            // 部分的なダウンロードなので保留
                            LogUtil.debug(logTag,
                                    "cant start download because this is part files");
                        }
                    }
                }
            } else {
                // ローカルデータはそのまま入れる
                LogUtil.debug(logTag, "storage data url=" + nextUri.toString());
                try {
                    // Errors are caught and logged here, so the exception does not reach playTrack
                    // or onCompletion.
                    getNextHolder().setDataSource(getContext(), nextUri);
                    getNextHolder().prepare();
                    LogUtil.debug(logTag, "setNextTrack sd play url="
                            + nextUri.toString());
                } catch (IOException e) {
                    LogUtil.errorWithException(logTag,
                            "setNextTrack sd play url=" + nextUri.toString(), e);
                    e.printStackTrace();
                }
            }
        }
    }

}
