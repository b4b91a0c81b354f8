/*
 * Plays a track list without gaps using two MediaPlayerHolder instances, a current one and a next
 * one; the second is built with the first one's audio session id. prepareTrack loads the current
 * holder, and playTrack preloads the following track into the next holder through prepareNext.
 * When the next player is prepared, onPrepared hands it to the current holder's setNextPlayer.
 * When the current track completes, onCompletion promotes the next holder, moves effects and the
 * visualizer to it, and recycles the finished holder for the track after. notifyProgress adds
 * position-based end handling for type 1 holders whose track has getYear 1.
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

public class GaplessMediaPlayer extends LocalMediaPlayer {
    private static final String logTag = GaplessMediaPlayer.class.getSimpleName();

    public GaplessMediaPlayer(MediaController controller) {
        super(controller);
        initPlayers();
    }

    /**
     * The first holder is built with -1 and the second with the first's audio session id. The
     * audio effect and the visualizer are attached to that id once, and later switches call
     * audioEffect.restore with the new holder's id. A visualizer that cannot be created is left
     * null.
     */
    private void initPlayers() {
        setCurrentHolder(new MediaPlayerHolder(this,
                -1));
        setNextHolder(new MediaPlayerHolder(this,
                getCurrentHolder().getAudioSessionId()));

        audioEffect = new AudioEffect(audioEffectSetting);
        audioEffect.attachAudioEffect(getCurrentHolder().getMediaPlayer().getAudioSessionId());

        try {
            visualizer = new MyVisualizer(getCurrentHolder().getAudioSessionId());
        } catch (Exception e) {
            LogUtil.errorWithException(logTag,
                    "Visualizerの初期化ができない。", e);
            visualizer = null;
        }
    }

    /**
     * Loads the track the same way as the cross-fade player. It also ignores a track without a
     * path, and it updates the wifi lock only when the URI has a scheme.
     */
    @Override
    public void prepareTrack(Track track, boolean doplay) throws IOException {
        LogUtil.debug(logTag, "setTrack:" + track);

        if (null == track || track.getPath() == null) {
            return;
        }

        if (getCurrentHolder() != null) {
            getCurrentHolder().reset();
        }
        if (getNextHolder() != null) {
            getNextHolder().reset();
        }

        this.storedPosition = track.getDateAdded();
        this.storedDuration = track.getDateModified();

        Uri uri = Uri.parse(track.getPath());
        if (StreamCacheClient.isSupportedScheme(uri.getScheme())) {
            uri = getController().getStreamServer().getTrackUri(getContext(), track);
        }

        LogUtil.debug(logTag, "setTrack play url=" + uri.toString());
        getCurrentHolder().setTrack(track);

        if (doplay) {
            try {
                // A failed source deletes the cache file for the track's path and then rethrows,
                // so prepare and the buffering state are skipped.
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
            // Starting is left to onPrepared, or to onSeekComplete when the holder has an offset.
            getCurrentHolder().prepare();

            getController().setBufferingState(track);
        }

        if (uri != null && uri.getScheme() != null) {
            getController().updateWifiLock(
                    StreamCacheClient
                            .isSupportedScheme(uri
                                    .toString())
                            || uri.getScheme()
                            .startsWith("http"));
        }
    }

    /**
     * Does nothing while the controller is paused. Otherwise the volume is set to full. Effects,
     * the visualizer, the start notification and the schedule follow only if the holder reports
     * that start succeeded.
     */
    @Override
    public void startPlayback(MediaPlayerHolder h) {
        LogUtil.debug(logTag, "start+" + h.getTrack());
        if (!getController().paused) {
            h.setVolume(1.0f);

            if (h.start()) {
                if (audioEffect != null) {
                    audioEffect.restore(h.getAudioSessionId());
                }
                startVisualizer(visualizer);
                getController().notifyStart(h.getTrack());

                startSchedule();
            }
        }
    }

    /**
     * Preloads the track after the given one into the next holder. The current holder's
     * next-player link is dropped first, because onPrepared sets it again once the new next holder
     * is prepared.
     */
    @Override
    public void playTrack(Track track) {
        LogUtil.debug(logTag, "setNextTrack:" + track);
        if (getCurrentHolder() != null) {
            getCurrentHolder().resetNextPlayer();
        }
        // Type 0 holders get repeat-one by looping the player. Type 1 holders never loop; their
        // repeat is done by seeking in notifyProgress.
        if (getCurrentHolder().getType() == 0) {
            getCurrentHolder().getMediaPlayer().setLooping(
                    getController().playMode == 1);
        } else {
            getCurrentHolder().getMediaPlayer().setLooping(false);
        }

        if (getNextHolder() != null) {
            getNextHolder().reset();
        }

        // There is no repeat-one branch here: the neighbour at offset 1 is always preloaded.
        prepareNext(PlayOrderHelper.getNeighborTrack(getContext(), track, 1));
    }

    /**
     * Refreshes storedPosition and storedDuration relative to the holder offset. It then handles
     * the end of a playing type 1 holder by position, and only for tracks whose getYear is 1.
     */
    @Override
    public void notifyProgress() {
        MediaPlayerHolder sholder = getCurrentHolder();
        if (sholder.isReady()
                && sholder.getTrack() != null && getController() != null) {
            long curposition = sholder.getMediaPlayer().getCurrentPosition();
            long duration = sholder.getTotalDuration();
            storedPosition = curposition - sholder.getOffset();
            storedDuration = duration - sholder.getOffset();

            if (sholder.getTrack().getYear() == 1) {
                if (sholder.isPlaying()
                        && sholder.getType() == 1
                        && curposition >= duration) {
                    if (getController().playMode == 1) {
                        // Repeat-one seeks back to the track's getDateAdded position instead of
                        // reloading.
                        sholder.seekTo(sholder.getTrack().getDateAdded());
                    } else {
                        MediaPlayerHolder tholder = getNextHolder();
                        Track current = sholder.getTrack();
                        Track next = tholder.getTrack();
                        // If the next entry has the same path and its getDateAdded equals this
                        // entry's total duration, the playing player continues into it. For a
                        // duration of 180000 and a next getDateAdded of 180000, the holder takes
                        // the next track and the entry after is preloaded into the reset next
                        // holder. Otherwise the player is paused and completion runs as usual.
                        if (current != null
                                && next != null
                                && current.getPath().equals(
                                        next.getPath())
                                && duration == next.getDateAdded()) {
                            sholder.setTrack(next);
                            sholder.start();

                            getController().notifyStart(next);
                            getController().notifyNextTrackChange((ITrack) next);

                            Track nnext = PlayOrderHelper.getNeighborTrack(getContext(), next, 1);
                            tholder.reset();
                            prepareNext(nnext);
                        } else {
                            sholder.pause();
                            onCompletion(sholder.getMediaPlayer());
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the current holder's completion advances playback. A completion from the next holder
     * just resets it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.debug(logTag, "onCompletion");
        MediaPlayerHolder h = findHolder(mp);
        if (h == null) {
            return;
        }

        if (h == getCurrentHolder()) {
            CacheIndexHelper.recordPlay(getContext(), h.getTrack());
            MediaPlayerHolder tholder = getNextHolder();
            final Track next = tholder == null ? null : tholder
                    .getTrack();
            if (next != null) {
                // A ready next holder becomes current and is started directly. Effects are
                // restored on its session id, and the visualizer and schedule are restarted.
                if (tholder.isReady()) {
                    LogUtil.debug(logTag,
                            h.getMediaPlayer().getCurrentPosition() + " "
                                    + h.getPosition());
                    setCurrentHolder(tholder);
                    tholder.start();
                    if (audioEffect != null) {
                        audioEffect
                                .restore(tholder.getAudioSessionId());
                    }

                    startVisualizer(visualizer);
                    getController().notifyStart(next);

                    startSchedule();

                    getController().notifyNextTrackChange((ITrack) next);
                } else {
                    // The unready holder is made current before it is loaded, so onPrepared sees
                    // it as current and starts it. A load failure posts STOP instead of throwing.
                    setCurrentHolder(tholder);
                    // 再生していない場合は入れ替え
                    LogUtil.debug(logTag, "set next player :"
                            + next.getPath());
                    Uri nextUri = Uri.parse(next.getPath());
                    try {
                        if (StreamCacheClient.isSupportedScheme(nextUri.getScheme())) {
                            // ストリーミングのデータはcacheから再生する
                            nextUri = getController().getStreamServer().getTrackUri(
                                    getContext(), next);
                        }

                        getCurrentHolder().setDataSource(
                                getContext(), nextUri);
                        getCurrentHolder().prepare();

                        getController().setBufferingState(next);
                        getController().updateWifiLock(
                                StreamCacheClient
                                        .isSupportedScheme(nextUri
                                                .toString())
                                        || (nextUri.getScheme() != null && nextUri.getScheme()
                                        .startsWith("http")));
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtil.errorWithException(logTag,
                                "onComplete streaming start error", e);
                        MyApplication.getEventBus().post(
                                new MediaControlEvent(EventType.STOP));
                    }

                    getController().notifyNextTrackChange((ITrack) next);
                }

                // The finished holder is reset and becomes the next holder before prepareNext
                // runs, because prepareNext always loads into getNextHolder. A null neighbour
                // leaves that holder empty.
                h.reset();
                setNextHolder(h);
                // 自動的に次の音楽をスタンバイする
                Track nnext = PlayOrderHelper.getNeighborTrack(getContext(), next, 1);
                prepareNext(nnext);
            } else {
                // With nothing queued, the controller state is cleared. Repeat-all (playMode 2)
                // calls updatePlayOrder(-1, true) and notifies. Any other mode calls
                // updatePlayOrder(-1, false), posts STOP and stops the schedule.
                getController().clearState();
                if (getController().playMode == 2) {
                    // repeat all
                    LogUtil.debug(logTag, "repeat all");
                    getController().updatePlayOrder(-1, true);
                    getController().notifyNextTrackChange((ITrack) getCurrentHolder().getTrack());
                } else {
                    LogUtil.debug(logTag, "onComplete finish");
                    getController().updatePlayOrder(-1, false);
                    getController().notifyNextTrackChange((ITrack) getCurrentHolder().getTrack());
                    MyApplication.getEventBus().post(new MediaControlEvent(EventType.STOP));
                    stopSchedule();
                }
            }
        } else if (h == getNextHolder()) {
            LogUtil.debug(logTag, "OnCompletionになぜか2ndがきている");
            h.reset();
        }
    }

    /**
     * A completed seek marks the holder prepared and starts the current holder if it is not
     * playing. Unlike onPrepared, it does nothing for the next holder.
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
            }
        }
    }

    /**
     * For the current holder, a positive offset is sought first and playback is left to
     * onSeekComplete; otherwise playback starts here. The duration is reported before either path.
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
        if (getCurrentHolder() == h) {
            if (h.getOffset() > 0) {
                LogUtil.debug(logTag, "seekTo:" + h.getOffset());
                h.seekTo((int) h.getOffset());
            } else {
                // 要求済みのデータはすぐ再生開始する
                if (!mp.isPlaying()) {
                    startPlayback(getCurrentHolder());
                }
            }
        } else {
            // A prepared next holder is handed to the current holder's setNextPlayer, which
            // playTrack undoes through resetNextPlayer. It is moved to its offset if it has one
            // but is not started here.
            getCurrentHolder().setNextPlayer(mp);
            if (h.getOffset() > 0) {
                LogUtil.debug(logTag, "seekTo:" + h.getOffset());
                h.seekTo((int) h.getOffset());
            }
        }
    }

    /**
     * Loads the given track into the next holder; null does nothing. Local URIs are set and
     * prepared directly, and streaming URIs only from an existing cache file. Otherwise a download
     * is requested when the current track's cache file exists and the next track's getDateAdded
     * and getYear are both zero. Errors are logged, not thrown.
     */
    private void prepareNext(Track next) {
        if (next != null) {
            getNextHolder().setTrack(next);

            // 自動的に次の音楽をスタンバイする
            Uri nextUri = Uri.parse(next.getPath());
            LogUtil.debug(logTag, "next play:" + nextUri.toString());
            if (StreamCacheClient
                    .isSupportedScheme(nextUri.getScheme())) {
                // クラウドデータは再生リストに入っている情報から
                // ダウンロード済みかチェック
                File cache = Environments
                        .getCacheFile(getContext(),
                                next.getPath());
                if (cache != null && cache.exists()) {
                    // すでにキャッシュがある場合
                    try {
                        // The cached copy is read by file path instead of through the stream
                        // server.
                        getNextHolder().setDataSourcePath(
                                cache.getAbsolutePath());
                        getNextHolder().prepare();
                        LogUtil.debug(logTag,
                                "setNextTrack cache play url="
                                        + nextUri.toString());
                    } catch (IOException e) {
                        LogUtil.errorWithException(logTag,
                                "setNextTrack cache play url="
                                        + nextUri.toString(), e);
                        e.printStackTrace();
                    }
                } else {
                    File curcache = Environments
                            .getCacheFile(getContext(),
                                    getCurrentHolder()
                                            .getTrackPath());
                    if (curcache != null && curcache.exists()) {
                        // ダウンロード中ならキャッシュを開始する
                        if (next.getDateAdded() == 0
                                && next.getYear() == 0) {
                            getController()
                                    .updateWifiLock(StreamCacheClient
                                            .isSupportedScheme(nextUri
                                                    .toString())
                                            || nextUri
                                                    .getScheme()
                                                    .startsWith(
                                                            "http"));
                            // Only a download is requested, and no source is set. onCompletion
                            // loads the holder when the current track ends without it being ready.
                            getDownloader()
                                    .preDownload(getContext(), next);
                            LogUtil.debug(logTag,
                                    "request download "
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
                try {
                    // Errors are caught and logged here, so the exception does not reach
                    // playTrack, notifyProgress or onCompletion.
                    getNextHolder().setDataSource(
                            getContext(), nextUri);
                    getNextHolder().prepare();
                    LogUtil.debug(logTag,
                            "setNextTrack sd play url="
                                    + nextUri.toString());
                } catch (IOException e) {
                    LogUtil.errorWithException(logTag,
                            "setNextTrack sd play url="
                                    + nextUri.toString(), e);
                    e.printStackTrace();
                }
            }
        }
    }

}
