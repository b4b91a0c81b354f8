/*
 * Shows one image under a dark color filter and slowly pans and zooms it by driving the ImageView
 * matrix from a Transition. Transition rectangles come from a RandomTransitionGenerator, built
 * from two rectangles: the drawable's intrinsic size (drawableRect) and the view size (viewRect).
 * New image setters and size changes refresh both, pick a fresh transition and apply frame 0.
 * resumeAnimation runs a looping 10-second animator that feeds frames 0..10000 to
 * applyAnimationFrame and picks a new transition on every repeat. getPixelColor maps view
 * coordinates back through the current matrix to read a bitmap pixel.
 */
package jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault.RandomTransitionGenerator;
import jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault.Transition;
import jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault.TransitionGenerator;
import jp.co.melvovo.android.localplayer.util.LogUtil;

public class AlbumArtImageView extends ImageView {
    private static final String tag = AlbumArtImageView.class.getSimpleName();
    // ベースとなる行列
    private final Matrix imageMatrix;
    // ImageView自体の表示範囲
    private final RectF viewRect;
    // Drawableの表示範囲
    final RectF drawableRect;
    // 有効なMatrix値を生成するオブジェクト
    Transition transition;
    // トランジションするジェネレータ
    private TransitionGenerator transitionGenerator;
    // アニメーションオブジェクト
    private ValueAnimator animator;

    public AlbumArtImageView(Context context) {
        this(context, null);
    }

    public AlbumArtImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumArtImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        this.imageMatrix = new Matrix();
        this.viewRect = new RectF();
        this.drawableRect = new RectF();
        this.transitionGenerator = new RandomTransitionGenerator();

        // ImageView honors setImageMatrix only in MATRIX scale type, so the pan and zoom depend on
        // this.
        super.setScaleType(ScaleType.MATRIX);
        setColorFilter(0x77000000, PorterDuff.Mode.DARKEN);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Each image setter re-reads the intrinsic size and restarts the transition at frame 0, so
        // a new image never reuses the previous image's bounds.
        refreshImage();
    }

    @Override
    public void setImageResource(int imageResId) {
        super.setImageResource(imageResId);
        refreshImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        refreshImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        refreshImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // viewRect must be set before refreshTransition, because createTransition skips while it
        // is empty.
        setViewSize(w, h);
        refreshTransition();
        LogUtil.debug(
                tag,
                String.format("onSizeChanged (%d,%d)->(%d,%d)", oldw, oldh, w,
                        h));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            // 解放済みのBitmapがリサイクルで落ちた
            LogUtil.errorWithException(tag, "Bitmapリサイクルで落ちたね", e);
            // Clearing the drawable here also runs refreshImage; with a null drawable,
            // drawableRect keeps its previous size.
            setImageDrawable(null);
        }
    }

    private void refreshImage() {
        updateDrawableRect();
        refreshTransition();
    }

    /**
     * Leaves any earlier transition in place when it returns early, so an old one can keep being
     * applied until both sizes are known.
     */
    final void createTransition() {
        // まだ適用できない
        if (drawableRect.isEmpty() || viewRect.isEmpty()) {
            return;
        }
        transition = transitionGenerator.nextTransition(drawableRect, viewRect);
    }

    private void setViewSize(float w, float h) {
        viewRect.set(0, 0, w, h);
    }

    final void updateDrawableRect() {
        Drawable d = getDrawable();
        // A null drawable leaves drawableRect unchanged rather than emptying it.
        if (d != null) {
            drawableRect.set(0, 0, (float) d.getIntrinsicWidth(),
                    (float) d.getIntrinsicHeight());
        }
    }

    public void resumeAnimation() {
        Log.d(tag, "AlbumArtImageView resumeAnimation: " + this.hashCode());
        if (animator == null) {
            // アニメーション開始
            animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(10000);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int frame = (int) ((Float) animation.getAnimatedValue() * 10000);
                    applyAnimationFrame(frame);
                }
            });

            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Covers starts that happen before any image or size event has filled the
                    // rectangles.
                    if (drawableRect.isEmpty()) {
                        updateDrawableRect();
                    }
                    if (transition == null) {
                        createTransition();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Each 10-second restart gets a new transition, so the motion changes on every
                    // loop.
                    createTransition();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
        // After pauseAnimation cancels, start runs the animator again from value 0, so the current
        // transition restarts from its first frame.
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void pauseAnimation() {
        Log.d(tag, "AlbumArtImageView pauseAnimation: " + this.hashCode());
        if (animator != null) {
            // Cancelling triggers onAnimationCancel and onAnimationEnd, both empty, so the
            // transition and matrix stay as they were.
            animator.cancel();
        }
    }

    private void refreshTransition() {
        createTransition();
        applyAnimationFrame(0);
    }

    final void applyAnimationFrame(int frame) {
        if (transition != null) {
            // The image matrix is built from this rectangle and the view height.
            RectF bound = transition.getRectAtTime(frame);

            // 拡大率
            float ratio = Math
                    .min(drawableRect.width() / bound.width(),
                            drawableRect.height() / bound.height())
                    * (viewRect.height() / bound.height());
            // 移動量
            float tx = (drawableRect.centerX() - bound.left) * ratio;
            // With those numbers, tx = (500-100)*3.2 = 1280 and ty = (500-200)*3.2 = 960.
            float ty = (drawableRect.centerY() - bound.top) * ratio;
            // matrixを設定
            imageMatrix.reset();
            /* 原点をDrawableの中心に移動 */
            imageMatrix.postTranslate(-drawableRect.width() / 2,
                    -drawableRect.height() / 2);
            /* 拡大縮小 */
            imageMatrix.postScale(ratio, ratio);
            /* Drawableの中心を移動 */
            imageMatrix.postTranslate(tx, ty);
            /* 変換行列を適用 */
            setImageMatrix(imageMatrix);

            // invalidate
            invalidate();
        }
    }

    public int getPixelColor(int x, int y) {
        Bitmap bitmap = null;
        try {
            // Any other drawable type raises ClassCastException and falls through to the white
            // default.
            BitmapDrawable drawable = (BitmapDrawable) getDrawable();

            if (drawable != null) {
                bitmap = drawable.getBitmap();
            }
        } catch (ClassCastException e) {
            // BitmapDrawable以外では色を取得しない
        }

        if (bitmap != null) {
            Matrix matrix = new Matrix();
            float[] eventXY = new float[] { x, y };
            // The inverse maps a point in view coordinates back to bitmap pixels; a matrix that
            // cannot be inverted yields white.
            if (getImageMatrix().invert(matrix)) {
                matrix.mapPoints(eventXY);
                // The clamp allows a value equal to the width or height, which the check below
                // still excludes, so points on or past the right or bottom edge give white.
                eventXY[0] = Math.max(Math.min(eventXY[0], bitmap.getWidth()),
                        0);
                eventXY[1] = Math
                        .max(Math.min(eventXY[1], bitmap.getHeight()), 0);
                int color = Color.WHITE;
                if (bitmap.getWidth() > (int) eventXY[0]
                        && bitmap.getHeight() > (int) eventXY[1]) {
                    color = bitmap.getPixel((int) eventXY[0], (int) eventXY[1]);
                }
                return color;
            }
        }
        return Color.WHITE;
    }
}
