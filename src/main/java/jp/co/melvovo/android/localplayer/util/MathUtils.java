/*
 * Stateless float arithmetic over RectF sizes and decimal places.
 */
package jp.co.melvovo.android.localplayer.util;

import android.graphics.RectF;

/**
 * Small arithmetic for the album-art transitions.
 */
public class MathUtils {
    /** Width over height. */
    public static float getAspectRatio(RectF rect) {
        // A zero height gives Infinity, or NaN when the width is zero too.
        return rect.width() / rect.height();
    }

    /** The value rounded to the given number of decimal places, e.g. (0.546, 2) gives 0.55. */
    public static float roundTo(float value, int places) {
        // Example: 0.546 × 100 = 54.6, Math.round gives 55, and 55 / 100 = 0.55; a negative places
        // rounds to tens.
        float scale = (float) Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }
}
