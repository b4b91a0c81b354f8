/*
 * Wraps one Android MediaPlayer with its track, an integer state, cached timing values and,
 * optionally, an AudioEffect and MyVisualizer bound to the player's audio session. The player's
 * prepared, completion, buffering, seek and error callbacks all go to the owning LocalMediaPlayer,
 * which drives the holder back through setState, setError and setBufferPercent. A normal cycle is
 * setDataSource or setDataSourcePath, then prepare, then an external setState(STATE_PREPARED),
 * then start, pause and seekTo. reset recycles the player on the same audio session for the next
 * track. release tears everything down and leaves the MediaPlayer null.
 */
package jp.co.melvovo.android.localplayer.mediaplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import java.io.IOException;

import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.LogUtil;

class MediaPlayerHolder {
    private static final String TAG = MediaPlayerHolder.class.getSimpleName();
    /**
     * The state codes are ordered so that isReady and isStarted can compare them: PREPARED and
     * STARTED are the two highest codes, and isReady also accepts PAUSED on its own.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_ERROR = 1;
    public static int STATE_STOPPED = 2;
    public static int STATE_PAUSED = 3;
    public static int STATE_DATA_SET = 4;
    public static int STATE_PREPARED = 5;
    public static int STATE_STARTED = 6;

    private int state = STATE_IDLE;
    private Track track = null;
    private int bufferPercent;
    /**
     * The last value computed by getPosition, in ms relative to startPosition; it is kept while
     * paused, so the paused point is still returned.
     */
    private int position = 0;
    private int duration = 0;
    private float volume = 1.0f;
    private LocalMediaPlayer localPlayer;
    /**
     * The player position captured at the first successful start; 0 means it has not been captured
     * yet, which is why reset and release clear it to 0.
     */
    private int startPosition = 0;
    private int errorCode;
    private MediaPlayer mediaPlayer;
    private AudioEffect audioEffect;
    private MyVisualizer visualizer;

    /**
     * Builds a player on a newly allocated audio session and binds an AudioEffect and a
     * MyVisualizer to that session.
     */
    public MediaPlayerHolder(LocalMediaPlayer player) {
        this.localPlayer = player;
        mediaPlayer = createPlayer(player, -1);
        LogUtil.debug(TAG, "create new:" + mediaPlayer + " id=" + mediaPlayer.getAudioSessionId());
        audioEffect = new AudioEffect(localPlayer.getAudioEffectSetting());
        audioEffect.attachAudioEffect(mediaPlayer.getAudioSessionId());
        // Creating the visualizer can throw; the failure is logged and visualizer stays null, and
        // start, pause, reset and release all check for that.
        try {
            visualizer = new MyVisualizer(mediaPlayer.getAudioSessionId());
        } catch(Exception e) {
            LogUtil.errorWithException(TAG, "Visualizerの初期化ができない。", e);
            visualizer = null;
        }
    }

    /**
     * Builds only the player, joined to an existing audio session; audioEffect and visualizer stay
     * null, so their null checks skip them for this holder.
     */
    public MediaPlayerHolder(LocalMediaPlayer player, int sessionId) {
        this.localPlayer = player;
        mediaPlayer = createPlayer(player, sessionId);
        LogUtil.debug(TAG, "create new:" + mediaPlayer + " id=" + mediaPlayer.getAudioSessionId());
    }

    /**
     * A sessionId of -1 leaves the player on the session MediaPlayer allocated itself, and any
     * other value joins that session. The partial wake lock keeps the CPU running during playback
     * when the screen is off.
     */
    private MediaPlayer createPlayer(LocalMediaPlayer player, int sessionId) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        if(sessionId != -1) {
            mediaPlayer.setAudioSessionId(sessionId);
        }
        mediaPlayer.setOnPreparedListener(player);
        mediaPlayer.setOnCompletionListener(player);
        mediaPlayer.setOnBufferingUpdateListener(player);
        mediaPlayer.setOnSeekCompleteListener(player);
        mediaPlayer.setOnErrorListener(player);
        mediaPlayer.setWakeMode(player.getController().getContext().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        return mediaPlayer;
    }

    public void setError(int what) {
        LogUtil.debug(TAG, "setError:" + mediaPlayer);
        this.state = STATE_ERROR;
        this.errorCode = what;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Compares by identity; every player created here reports to the same LocalMediaPlayer
     * listener, so a callback's MediaPlayer argument can be matched to the holder that owns it.
     */
    public boolean isCurrent(MediaPlayer player) {
        return (mediaPlayer == player);
    }

    public Track getTrack() {
        return track;
    }

    public void setTrack(Track track) {
        if(track == null) {
            LogUtil.debug(TAG, "************** TrackにNullガセットされたどーーー!");
        }
        this.track = track;
    }

    public int getAudioSessionId() {
        return mediaPlayer!=null ? mediaPlayer.getAudioSessionId() : -1;
    }

    public AudioEffect getAudioEffect() {
        return audioEffect;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public MyVisualizer getVisualizer() {
        return visualizer;
    }

    /**
     * Preparation is asynchronous and finishes through the onPrepared listener. Nothing in this
     * class sets STATE_PREPARED, so the state must be advanced through setState before start,
     * seekTo or getDuration will act.
     */
    public void prepare() {
        if(state == STATE_DATA_SET && track != null) {
            mediaPlayer.prepareAsync();
        }
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        LogUtil.debug(TAG, "setDataSource uri:" + uri.toString() + " hash=" + mediaPlayer);
        mediaPlayer.setDataSource(context, uri);
        state = STATE_DATA_SET;
        // startsWith matches both the http and https schemes; only network sources tell the
        // downloader that streaming has begun.
        if(uri.getScheme().startsWith("http")) {
            localPlayer.getDownloader().onStreamStart();
        }
    }

    public void setDataSourcePath(String path) throws IOException {
        LogUtil.debug(TAG, "setDataSource path:" + path + " hash=" + mediaPlayer);
        mediaPlayer.setDataSource(path);
        state = STATE_DATA_SET;
    }

    public boolean start() {
        boolean ret = false;

        LogUtil.debug(TAG, "MediaPlayer start:" + mediaPlayer.getAudioSessionId());
        // If start is called while already playing, mediaPlayer.start is skipped, but the state is
        // still marked started and the playing track is still reported to the controller.
        if(isReady()) {
            if(!isPlaying()) {
                mediaPlayer.start();
                if(audioEffect != null) {
                    audioEffect.attachAudioEffect(getAudioSessionId());
                }
                if(visualizer != null) {
                    localPlayer.startVisualizer(visualizer);
                }
            }
            // The first start records where playback began; getPosition treats that point as
            // zero.
            if(startPosition == 0) {
                startPosition = mediaPlayer.getCurrentPosition();
            }
            LogUtil.debug(TAG, "start : currentPosition=" + startPosition);
            state = STATE_STARTED;
            ret = true;
            localPlayer.getController().setPlayingState(getTrack());
        }
        return ret;
    }

    public void setVolume(float volume) {
        LogUtil.debug(TAG, String.format("setVolume: %f isPlaying=%b", volume, isPlaying()));
        this.volume = volume;
        // The volume is always stored, but it is pushed to the player only when the state is not
        // ERROR and the player still exists.
        if(state != STATE_ERROR && mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * True for PREPARED, STARTED and PAUSED; IDLE, ERROR, STOPPED and DATA_SET are not ready.
     */
    public boolean isReady() {
        return (state >= STATE_PREPARED || state == STATE_PAUSED);
    }

    public long getDuration() {
        // Caches the first positive duration read from the player. It returns 0 until the player
        // is ready, and reset and release clear the cache.
        if(duration > 0) {
            return duration;
        } else if(isReady()){
            LogUtil.debug(TAG, "getDuration:"+ mediaPlayer);
            duration = mediaPlayer.getDuration();
            return duration;
        }
        return 0;
    }

    public boolean seekTo(long time) {
        boolean ret = false;
        if(isReady()) {
            // MediaPlayer.seekTo takes milliseconds as an int, so the long value is narrowed.
            mediaPlayer.seekTo((int)time);
            ret = true;
        }
        return ret;
    }

    public long getPosition() {
        // Recomputed only while playing; for example, a current position of 5200 ms with
        // startPosition 1200 gives 4000. When paused or stopped, the last computed value is
        // returned.
        if(isReady() && isPlaying()) {
            position = mediaPlayer.getCurrentPosition() - startPosition;
        }
        return position;
    }

    public long getTotalDuration() {
        // When the track number is 0, this is the player's duration. Otherwise it is the
        // getTrackDuration value plus the getOffset value; for example, dateModified 180000 and
        // dateAdded 60000 give 240000.
        return (track != null ? (track.getTrackNumber()==0 ? getDuration() : track.getDateModified() + track.getDateAdded()) : 0);
    }

    public int getBufferPercent() {
        return bufferPercent;
    }

    public void setBufferPercent(int bufferPercent) {
        this.bufferPercent = bufferPercent;
    }

    /**
     * Only STATE_STARTED satisfies this, because it is the highest code.
     */
    public boolean isStarted() {
        return state >= STATE_STARTED;
    }

    public boolean isPlaying() {
        return (state != STATE_ERROR && mediaPlayer != null) ? mediaPlayer.isPlaying() : false;
    }

    public void pause() {
        LogUtil.debug(TAG, "pause:" + mediaPlayer.getAudioSessionId());
        // The state becomes PAUSED before the player is paused, and isReady still holds in that
        // state, so seekTo and getDuration keep working.
        if(isReady() && isPlaying()) {
            state = STATE_PAUSED;
            if(visualizer != null) {
                LogUtil.debug(TAG, "stopVisualizer:" + visualizer);
                visualizer.stopCapture();
            }
            mediaPlayer.pause();
        }
    }

    public void setNextPlayer(MediaPlayer nextPlayer) {
        boolean gapless = false;
        // Gapless chaining needs setNextMediaPlayer, which exists from Jelly Bean on, plus the
        // user setting. On older versions, with the setting off or when the holder is not ready,
        // the call does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            gapless = localPlayer.setting.isGaplessPlayback();
        }

        if(gapless && isReady()) {
            LogUtil.debug(TAG, "setNextPlayer:" + mediaPlayer.getAudioSessionId());
            LogUtil.debug(TAG, "setNextPlayer:" + nextPlayer.getAudioSessionId());
            mediaPlayer.setNextMediaPlayer(nextPlayer);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void resetNextPlayer() {
        boolean gapless = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            gapless = localPlayer.setting.isGaplessPlayback();
        }

        if(gapless && isReady()) {
            LogUtil.debug(TAG, "resetNextPlayer");
            mediaPlayer.setNextMediaPlayer(null);
        }
    }

    public void reset() {
        LogUtil.debug(TAG, "************** reset:" + mediaPlayer.getAudioSessionId());
        // An idle holder keeps its player. Otherwise the player is stopped, unchained, reset and
        // released, and then replaced by a fresh one on the same audio session id, which is the
        // session the effect and visualizer were bound to.
        if(state != STATE_IDLE) {
            LogUtil.debug(TAG, "reset:" + mediaPlayer);
            if(mediaPlayer != null) {
                if (visualizer != null) {
                    LogUtil.debug(TAG, "stopVisualizer:" + visualizer);
                    visualizer.stopCapture();
                }
                if (isPlaying()) {
                    mediaPlayer.stop();
                }
                // This must run before state becomes IDLE, because resetNextPlayer acts only while
                // isReady holds.
                resetNextPlayer();

                int sessionid = mediaPlayer.getAudioSessionId();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = createPlayer(localPlayer, sessionid);
            }
            state = STATE_IDLE;
        }

        // Per-track values are cleared even when the holder was already idle; bufferPercent
        // becomes -1, not 0.
        errorCode = 0;
        track = null;
        bufferPercent = -1;
        duration = 0;
        position = 0;
        volume = 1.0f;
        startPosition = 0;
    }

    /**
     * Unlike reset, this frees the effect and the visualizer and leaves mediaPlayer null; after
     * that, getAudioSessionId returns -1.
     */
    public void release() {
        LogUtil.debug(TAG, "************** release:" + mediaPlayer.getAudioSessionId());
        if (audioEffect != null) {
            audioEffect.release();
        }
        if(visualizer != null) {
            localPlayer.stopVisualizer(visualizer);
            visualizer.release();
            visualizer = null;
        }
        if(mediaPlayer != null) {
            if(isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }

        errorCode = 0;
        track = null;
        bufferPercent = -1;
        duration = 0;
        position = 0;
        volume = 1.0f;
        startPosition = 0;
        state = STATE_IDLE;

        if(mediaPlayer != null) {
            resetNextPlayer();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public int getTrackNumber() {
        return track!=null ? track.getTrackNumber() : 0;
    }

    public long getTrackDuration() {
        // Returns dateModified, which getTotalDuration adds to the getOffset value for numbered
        // tracks.
        return track!=null ? track.getDateModified() : 0;
    }

    public String getTrackPath() {
        return track!=null ? track.getPath() : "";
    }

    /**
     * Where the track starts in its file (ms).
     */
    public long getOffset() {
        return track!=null ? track.getDateAdded() : 0;
    }

    /**
     * 0 = the track is a whole file, 1 = it is a part of a file.
     */
    public int getType() {
        return (track!=null && (track.getDateAdded()!=0 || track.getYear()!=0)) ? 1 : 0;
    }

}
