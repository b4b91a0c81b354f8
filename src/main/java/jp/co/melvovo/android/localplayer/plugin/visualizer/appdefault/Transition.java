package jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault;

import android.graphics.RectF;
import android.view.animation.Interpolator;

import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MathUtils;

/**
 * Defines a ken burns style transition. This is composed of two rects, the
 * source and destination rects. As the transition progresses the displayed
 * portion of the drawable will move from the source to the destination.
 */
public class Transition {
    private static final String TAG = Transition.class.getSimpleName();
    private RectF startRect;

    private RectF endRect;

    private final RectF rect = new RectF();

    private long duration;

    private Interpolator interpolator;

    private float widthDelta;

    private float heightDelta;

    private float centerXDelta;

    private float centerYDelta;

    public Transition(RectF startRect, RectF endRect, long duration, Interpolator interpolator) {
        float startRectAspectRatio = MathUtils.roundTo(MathUtils.getAspectRatio(startRect), 2);
        float destinationRectAspectRatio = MathUtils.roundTo(MathUtils.getAspectRatio(endRect), 2);

        // A mismatch after rounding to two places is only logged. The transition is built anyway
        // and will stretch the image.
        if (startRectAspectRatio != destinationRectAspectRatio) {

            LogUtil.debug(TAG, String.format("%f , %f", startRectAspectRatio, destinationRectAspectRatio));
        }

        this.startRect = startRect;
        this.endRect = endRect;
        this.duration = duration;
        this.interpolator = interpolator;
        // remember difference between start and end so
        // that we don't recalculate these each frame
        this.widthDelta = endRect.width() - startRect.width();
        this.heightDelta = endRect.height() - startRect.height();
        this.centerXDelta = endRect.centerX() - startRect.centerX();
        this.centerYDelta = endRect.centerY() - startRect.centerY();
    }

    public RectF getEndRect() {
        return endRect;
    }

    /**
     * Returns the next animation frame. Since each call to this method will
     * return the same rect instance, be sure to use the returned value
     * immediately.
     */
    public RectF getRectAtTime(final long timestamp) {
        // timestamp is the time elapsed since the transition began. It is clamped at 1, so past
        // the duration the end rect is returned.
        final float time = Math.min((float) timestamp / duration, 1f);
        final float interp = interpolator.getInterpolation(time);
        // Center and size are interpolated rather than the corners. For example, a width going
        // from 400 to 500 is 450 at interp 0.5.
        final float newWidth = startRect.width() + widthDelta * interp;
        final float newHeight = startRect.height() + heightDelta * interp;
        final float newCenterX = startRect.centerX() + centerXDelta * interp;
        final float newCenterY = startRect.centerY() + centerYDelta * interp;

        final float newLeft = newCenterX - newWidth / 2;
        final float newTop = newCenterY - newHeight / 2;

        rect.set(newLeft, newTop, newLeft + newWidth, newTop + newHeight);

        return rect;
    }
}
