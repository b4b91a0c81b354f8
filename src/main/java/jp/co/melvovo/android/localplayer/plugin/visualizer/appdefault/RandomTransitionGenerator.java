/*
 * Produces a chain of Ken Burns style Transitions for a drawable. Each new transition starts where
 * the previous one ended and ends at a fresh random rectangle, so consecutive pans join without a
 * jump. Each random rectangle fills the viewport along one axis, is scaled by a factor from 0.75
 * to 1 and is placed at a random offset. A change in the viewport restarts the chain from a new
 * random rectangle.
 */
package jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault;

import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

import jp.co.melvovo.android.localplayer.util.MathUtils;

/**
 * An implementation of {@link TransitionGenerator} that animates the
 * drawable from a randomly generated start {@link RectF} to a
 * randomly generated end Rect.
 */
public class RandomTransitionGenerator implements TransitionGenerator {

    private long duration;

    private Interpolator interpolator;

    private Transition currentTransition;

    private RectF lastRect;

    /**
     * Seeded from the clock, so separate instances give different sequences.
     */
    private final Random random = new Random(System.currentTimeMillis());

    public RandomTransitionGenerator(long duration, Interpolator interpolator) {
        setDuration(duration);
        setInterpolator(interpolator);
    }

    public RandomTransitionGenerator() {
        // Default duration 10000, in the same unit as the timestamps given to
        // Transition.getRectAtTime, with an ease-in-out interpolator.
        this(10000, new AccelerateDecelerateInterpolator());
    }

    @Override
    public Transition nextTransition(RectF viewPort, RectF drawableBounds) {
        RectF lastDrawableRect;
        // On the first call, or when the viewport differs in value from the last one, the old end
        // rect was computed for another size, so a new random start is drawn.
        if (currentTransition == null || !viewPort.equals(lastRect)) {
            lastDrawableRect = generateRect(viewPort, drawableBounds);
        } else {
            lastDrawableRect = currentTransition.getEndRect();
        }

        RectF nextDrawableRect = generateRect(viewPort, drawableBounds);
        currentTransition = new Transition(lastDrawableRect, nextDrawableRect, duration,
                interpolator);

        lastRect = viewPort;

        return currentTransition;
    }

    /**
     * @param viewRect 描画範囲。
     * @param imageRect 画像のサイズ
     */
    private RectF generateRect(RectF viewRect, RectF imageRect) {
        float viewAspectRatio = MathUtils.getAspectRatio(viewRect);
        float drawableAspectRatio = MathUtils.getAspectRatio(imageRect);

        RectF drawableViewRect;

        // The image is scaled so that one side matches the view. For example, in this branch a
        // 1000x500 view and a 400x400 image give a factor of 500/400 = 1.25 and a 500x500 base
        // rect.
        if (viewAspectRatio > drawableAspectRatio) {
            // 画像の高さを座標の高さに合わせるように拡大する
            float scaleFactor = viewRect.height() / imageRect.height();
            float scaledDrawableWidth = imageRect.width() * scaleFactor;
            drawableViewRect = new RectF(0, 0, scaledDrawableWidth,
                    viewRect.height());
        } else {
            // 画像の幅を座標の幅に合わせるように拡大する
            float scaledDrawableHeight = imageRect.height() * (viewRect.width() / imageRect.width());
            drawableViewRect = new RectF(0, 0, viewRect.width(), scaledDrawableHeight);
        }

        // The factor is at least 0.75 and at most 1; the random part is rounded to two places
        // through MathUtils.roundTo before it is scaled.
        float scale = 0.75f + 0.25f * MathUtils.roundTo(random.nextFloat(), 2);

        float scaledWidth = drawableViewRect.width() * scale;
        float scaledHeight = drawableViewRect.height() * scale;

        // Truncated to int. When the scaled rect is as large as the view on an axis, the maximum
        // is 0 or less and that offset stays 0; the guards below are needed because nextInt
        // accepts only a positive bound.
        int translateXMax = (int) (viewRect.width() - scaledWidth);
        int translateYMax = (int) (viewRect.height() - scaledHeight);

        int dX = 0;
        if (translateXMax > 0) {
            dX = random.nextInt(translateXMax);
        }

        int dY = 0;
        if (translateYMax > 0) {
            dY = random.nextInt(translateYMax);
        }

        // Continuing the example with scale 0.8, the 400x400 rect gets dX in [0, 600) and dY in
        // [0, 100), so dX 250 and dY 40 give (250, 40, 650, 440).
        return new RectF(dX, dY, dX + scaledWidth, dY + scaledHeight);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }
}
