/*
 * Drives the playback controls of a BaseActivity screen. bindActivity looks up the title, info,
 * time, seek bar, cover and play/pause views and wires their listeners, and only then can
 * updateMediaInfo and refreshProgress fill them. Track text and cover come from the current
 * play-order track and its cache entry. Position, duration, buffer and playing state come from the
 * activity's ServiceHolder. User seeks go back through ServiceHolder.seek, and the play/pause
 * button sends a "playpause" intent to MediaPlayerService. A seeking flag, shared by the seek bar
 * listener, a delayed reset task and refreshProgress, keeps polling from moving the thumb during a
 * drag.
 */
package jp.co.melvovo.android.localplayer.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.fragment.view.GestureDetectRelativeLayout;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class ViewMediaController {
  /**
   * Fired when the gesture layout reports a tap; bindActivity fans each tap out to every
   * registered listener.
   */
  public interface TapListener {
    void onTap();
  }

  private static final String TAG = ViewMediaController.class.getSimpleName();

  Activity activity;

  private GestureDetectRelativeLayout gestureLayout;
  private TextView titleView;
  private TextView subtitleView;
  private TextView timeView;

  private DiscreteSeekBar seekBar;
  private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

  /**
   * タップリスナーの一覧
   */
  final List<TapListener> tapListeners = new ArrayList<TapListener>();
  private Object lock = new Object();

  private float lastRatio = -1f;
  /**
   * True while the user drags the seek bar and for 100 ms after release; meanwhile refreshProgress
   * does not move the thumb.
   */
  boolean seeking;
  /**
   * Last known playing state; the play/pause click flips it locally, and refreshProgress
   * overwrites it from the service.
   */
  boolean playing = false;
  ImageView coverView;
  FloatingActionButton playPauseButton;

  /**
   * Clears seeking; posted 100 ms after a seek request so the thumb stays where the user left it
   * until then.
   */
  Runnable seekResetTask = new Runnable() {

    @Override
    public void run() {
      seeking = false;
    }
  };

  /**
   * Bound to the looper of the thread that constructs this controller; used only to schedule
   * seekResetTask.
   */
  Handler handler = new Handler();

  /**
   * Must run before updateMediaInfo or refreshProgress, which use the views looked up here; the
   * activity must be a BaseActivity because the seek and refresh code cast it.
   */
  public void bindActivity(final Activity activity) {
    this.activity = activity;
    gestureLayout = (GestureDetectRelativeLayout) this.activity
        .findViewById(R.id.gesture_layout);
    gestureLayout.setOnTapListener(new TapListener() {

      @Override
      public void onTap() {
        for (TapListener listener : tapListeners) {
          listener.onTap();
        }
      }
    });

    titleView = (TextView) this.activity
        .findViewById(R.id.title);
    subtitleView = (TextView) this.activity.findViewById(R.id.info);
    timeView = (TextView) this.activity
        .findViewById(R.id.time);

    seekBar = (DiscreteSeekBar) activity
        .findViewById(R.id.draggable_bar);
    seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

      @Override
      public void onProgressChanged(DiscreteSeekBar seekBar, int value,
          boolean fromUser) {
      }

      @Override
      public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        // Cancelling a pending reset keeps seeking true when a new drag starts within 100 ms of
        // the last one.
        handler.removeCallbacks(seekResetTask);
        seeking = true;
      }

      @Override
      public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        BaseActivity baseActivity = (BaseActivity) ViewMediaController.this.activity;
        ServiceHolder serviceHolder = baseActivity.getServiceHolder();
        if (serviceHolder != null) {
          // The bar's max is set to the duration, so progress is the target position in the same
          // unit as getPosition.
          long pos = seekBar.getProgress();
          try {
            serviceHolder.seek(pos);
          } catch (Exception e) {
            e.printStackTrace();
          }
          handler.postDelayed(seekResetTask, 100);
        }
      }
    });
    seekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {

      // transform leaves the value unchanged; transformToString turns it into time text, which the
      // bar shows because useStringTransform returns true.
      @Override
      public int transform(int value) {
        return value;
      }

      @Override
      public String transformToString(int value) {
        return MiscUtils.formatTime(value);
      }

      @Override
      public boolean useStringTransform() {
        return true;
      }
    });

    coverView = (ImageView) this.activity
        .findViewById(R.id.coverView);
    // A semi-transparent black DARKEN filter dims the cover art.
    coverView.setColorFilter(0x77000000, PorterDuff.Mode.DARKEN);

    playPauseButton = (FloatingActionButton) this.activity
        .findViewById(R.id.playpause);
    playPauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(ViewMediaController.this.activity, MediaPlayerService.class);
        i.setAction("playpause");
        ViewMediaController.this.activity.startService(i);

        // 表示を変更する
        playing = !playing;
        if (playing) {
          int imgres = R.drawable.av_pause;
          playPauseButton.setImageResource(imgres);
        } else {
          int imgres = R.drawable.av_play;
          playPauseButton.setImageResource(imgres);
        }
      }
    });

    // Screen height in pixels, taken from the default display.
    WindowManager w = (WindowManager) activity
        .getSystemService(Context.WINDOW_SERVICE);
    Display d = w.getDefaultDisplay();
    Point screen = new Point();
    d.getSize(screen);
    screenHeight = screen.y;

  }

  private int screenHeight;

  /**
   * コントローラの値を更新
   */
  public void refreshProgress() {

    BaseActivity baseActivity;
    baseActivity = (BaseActivity) activity;
    // Without a service holder the controls reset to an empty time, zero progress and the play
    // icon.
    ServiceHolder serviceHolder = baseActivity.getServiceHolder();
    if (serviceHolder != null) {
      long pos = 0;
      int percent = 0;
      int duration = 0;
      // If a getter throws, values read before it are kept and the rest stay at their defaults; a
      // failing getPosition, for example, leaves duration 0, which the check below turns into an
      // empty bar.
      try {
        playing = serviceHolder.isPlaying();
        percent = serviceHolder.getBufferPosition();
        pos = serviceHolder.getPosition();
        duration = (int) serviceHolder.getDuration();
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (playing) {
        int imgres = R.drawable.av_pause;
        playPauseButton.setImageResource(imgres);
      } else {
        int imgres = R.drawable.av_play;
        playPauseButton.setImageResource(imgres);
      }

      timeView.setText(MiscUtils.formatTime(pos));

      // A zero duration would give a max of 0, so the bar gets max 100 with the thumb at 0
      // instead.
      if (duration == 0) {
        duration = 100;
        pos = 0;
      }
      seekBar.setMax((int) duration);
      if (!seeking) {
        seekBar.setProgress((int) pos);
      }
      if (percent > 0) {
        // percent is taken as a percentage of the duration: 40 of a 250000 duration gives a
        // secondary progress of 100000.
        seekBar.setSecondaryProgress((int) (percent * 0.01f * duration));
      } else {
        seekBar.setSecondaryProgress(0);
      }

    } else {
      timeView.setText("");
      seekBar.setProgress(0);
      int imgres = R.drawable.av_play;
      playPauseButton.setImageResource(imgres);
    }
  }

  /**
   * ジャケット画像の表示オプション
   */
  private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
      .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

  /**
   * Shows the current play-order track's title, artist/album line and cover, then calls
   * refreshProgress so the controls match; with no current track both texts show the unknown
   * string and the default cover.
   */
  public void updateMediaInfo() {
    LogUtil.d(TAG, "updateMediaInfo");

    Track track = PlayOrderHelper.getCurrentTrack(activity);
    if (track != null) {
      // When a cache entry exists for the track's path, its album art path is used instead of the
      // track's own.
      Cache cache = CacheIndexHelper.findCacheByUri(activity,
          track.getPath());

      StringBuilder info = new StringBuilder();
      // Builds the subtitle: artist "A" and album "B" give "A - B", only one of them gives just
      // that one, and neither gives an empty line.
      if (track.getArtist() != null && track.getArtist().length() > 0) {
        info.append(track.getArtist());
      }
      if (track.getAlbum() != null && track.getAlbum().length() > 0) {
        if (info.length() > 0) {
          info.append(" - ");
        }
        info.append(track.getAlbum());
      }

      // The title, focus and selection change only when the text differs, so repeated calls for
      // the same track leave the view as it is.
      if (!titleView.getText().equals(track.getTitle2())) {
        titleView.setText(track.getTitle2());
        titleView.requestFocus();
        titleView.setSelected(true);
      }
      subtitleView.setText(info.toString());

      String artpath = null;
      if (cache != null) {
        artpath = cache.getAlbumArtPath();
      } else {
        artpath = track.getAlbumArtPath();
      }

      String albumArtUri = MiscUtils.getAlbumArtUri(activity, track.getPath(), artpath);
      if (albumArtUri != null) {
        // The tag holds the last requested art URI; a load starts only when the URI differs, after
        // cancelling any load still pending for this view.
        String old = (String) coverView.getTag();
        coverView.setTag(albumArtUri);
        if (old == null || !old.equals(albumArtUri)) {
          ImageLoader.getInstance().cancelDisplayTask(coverView);
          ImageLoader.getInstance().displayImage(
              albumArtUri,
              coverView,
              imageOptions,
              new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                  super.onLoadingStarted(imageUri, view);
                  // Placeholder shown while the new cover loads, replacing the previous track's
                  // art.
                  coverView.setImageResource(R.drawable.album_default);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                    Bitmap loadedImage) {
                  super.onLoadingComplete(imageUri, view, loadedImage);
                }
              });
        }
      } else {
        // Clearing the tag makes the next non-null URI load, even if it equals an earlier one.
        coverView.setTag(null);
        coverView.setImageResource(R.drawable.album_default);
      }
    } else {
      titleView.setText(R.string.unknown);
      subtitleView.setText(R.string.unknown);
      coverView.setTag(null);
      coverView.setImageResource(R.drawable.album_default);
    }

    refreshProgress();
  }

  public FloatingActionButton getPlayPauseButton() {
    return playPauseButton;
  }

  /**
   * Null and already registered listeners (by equals) are ignored, so each listener fires once per
   * tap, in the order it was registered.
   */
  public void addTapListener(TapListener listener) {
    if (listener != null && !tapListeners.contains(listener)) {
      this.tapListeners.add(listener);
    }
  }
}
