/*
 * Cross-fades album art between two AlbumArtImageView children of a ViewSwitcher, always loading
 * into the hidden view and then calling showNext. Bitmaps arrive through setAlbumArt: while the
 * in-animation runs (the animating flag), only the latest bitmap is kept in pendingBitmap, and the
 * animation-end listener shows it. URIs arrive through setAlbumArtUri, which loads them with
 * Universal Image Loader. albumArtUri decides whether a result goes straight into the visible view
 * (no earlier URI) or into the next view followed by a switch. Every public method casts the
 * children to AlbumArtImageView.
 */
package jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class AlbumArtViewSwitcher extends ViewSwitcher {
    static final String tag = AlbumArtViewSwitcher.class.getSimpleName();
    private String albumArtUri;
    private final DisplayImageOptions displayOptions;
    /**
     * The bitmap last sent to a view by showPendingAlbumArt, used to skip repeats of the same
     * bitmap.
     */
    private Bitmap displayedBitmap;
    Bitmap pendingBitmap;
    Drawable placeholderDrawable;
    /**
     * Set and cleared only by the in-animation listener, so it stays false when no in-animation
     * existed at construction.
     */
    boolean animating;

    public AlbumArtViewSwitcher(Context context) {
        this(context, null);
    }

    public AlbumArtViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("TAG", "AlbumArtViewSwitcher create");
        // Initialize Placeholder Drawable
        placeholderDrawable = getResources().getDrawable(R.drawable.no_album);

        // The listener is attached only if an in-animation is already set when the constructor
        // runs; one set later gets no listener, so bitmaps are then shown at once.
        if (getInAnimation() != null) getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;

                if (pendingBitmap != null) {
                    // 画像が用意されていたら即時をアニメーション開始
                    showPendingAlbumArt();
                }
            }
        });

        // Loaded images are not kept in the loader's memory cache but are cached on disk, rotated
        // by EXIF data and decoded as RGB_565.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(
                        Bitmap.Config.RGB_565)
                .build();

    }

    /**
     * アルバム画像の位置色を取得します
     *
     * @param x
     * @param y
     * @return 色
     */
    public int getPixelColor(int x, int y) {
        // Reads from the visible child, so during a switch the color comes from the image being
        // switched to.
        AlbumArtImageView currentView = (AlbumArtImageView) getCurrentView();
        return currentView.getPixelColor(x, y);
    }

    /**
     * アルバムアートをアプリで表示します。
     */
    public void setAlbumArt(Bitmap bitmap) {
        // A second call during the animation replaces the earlier pending bitmap, so only the
        // latest one is shown.
        pendingBitmap = bitmap;
        if (!animating) {
            showPendingAlbumArt();
        }
    }

    final void showPendingAlbumArt() {
        AlbumArtImageView nextView = (AlbumArtImageView) getNextView();
        // Passing the bitmap already shown leaves pendingBitmap set and returns; a null passed
        // while one is displayed counts as a change and shows an empty view.
        if (displayedBitmap == null || !displayedBitmap.equals(pendingBitmap)) {
            displayedBitmap = pendingBitmap;
            pendingBitmap = null;
        } else {
            return;
        }

        nextView.setImageBitmap(displayedBitmap);
        // The incoming view starts its pan animation before becoming visible.
        nextView.resumeAnimation();
        showNext();
    }

    /**
     * 内部アニメーションを再開します
     */
    public void resumeAnimation() {
        AlbumArtImageView currentView = (AlbumArtImageView) getCurrentView();
        currentView.resumeAnimation();
    }

    /**
     * 内部アニメーションを一時停止します
     */
    public void pauseAnimation() {
        AlbumArtImageView currentView = (AlbumArtImageView) getCurrentView();
        currentView.pauseAnimation();
    }

    /**
     * アルバム画像をURL指定でアプリで表示します。
     *
     * @param key
     */
    public void setAlbumArtUri(String key) {
        final AlbumArtImageView nextView = (AlbumArtImageView) getNextView();
        final AlbumArtImageView currentView = (AlbumArtImageView) getCurrentView();
        // True only on the first call or after clearAlbumArt; the first image then fills the
        // visible view without a switch.
        final boolean useFirstView = this.albumArtUri == null;
        // Repeating the current key does nothing, so an image still loading is not restarted.
        if (this.albumArtUri == null || !this.albumArtUri.equals(key)) {
            Log.d(tag, "loadImage:" + key);
            // 読み込みキャンセル
            ImageLoader.getInstance().cancelDisplayTask(nextView);

            this.albumArtUri = key;

            if (MiscUtils.isEmpty(key)) {
                // アルバムアートが存在しないので例外処理
                if (useFirstView) {
                    currentView.setImageDrawable(placeholderDrawable);
                } else {
                    nextView.setImageDrawable(placeholderDrawable);
                    showNext();
                }
            } else {
                // This path does not call resumeAnimation on the loaded view; refreshImage only
                // places it at frame 0.
                ImageLoader.getInstance().displayImage(key, nextView, displayOptions,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String i,
                                    View view) {
                                Log.d(tag, "onLoadingStarted (AlbumArt):" + i);
                            }

                            @Override
                            public void onLoadingFailed(String i,
                                    View view, FailReason failReason) {
                                Log.d(tag, "onLoadingFailed (AlbumArt):" + i);
                                if (useFirstView) {
                                    currentView.setImageDrawable(placeholderDrawable);
                                } else {
                                    nextView.setImageDrawable(placeholderDrawable);
                                    showNext();
                                }
                            }

                            @Override
                            public void onLoadingComplete(String i,
                                    View view, Bitmap bitmap) {
                                Log.d(tag, "onLoadingComplete (AlbumArt):" + i);
                                if (useFirstView) {
                                    currentView.setImageBitmap(bitmap);
                                } else {
                                    nextView.setImageBitmap(bitmap);
                                    showNext();
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String i,
                                    View view) {
                                Log.d(tag, "onLoadingCancelled (AlbumArt):" + i);
                                if (useFirstView) {
                                    // A cancelled load clears the target view but does not switch
                                    // views.
                                    currentView.setImageDrawable(null);
                                } else {
                                    nextView.setImageDrawable(null);
                                }
                            }
                        });
            }
        }
    }

    public void clearAlbumArt() {
        AlbumArtImageView currentView = (AlbumArtImageView) getCurrentView();
        currentView.setImageDrawable(null);
        // Resetting the key makes the next setAlbumArtUri reload even the same key into the
        // visible view; displayedBitmap is untouched, so setAlbumArt with the last bitmap is still
        // skipped.
        this.albumArtUri = null;
    }
}
