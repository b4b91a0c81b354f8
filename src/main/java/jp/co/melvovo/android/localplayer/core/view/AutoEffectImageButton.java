/*
 * Image button that darkens its drawable with a colour filter while it is pressed, and removes the
 * filter when the press ends or is cancelled.
 */
package jp.co.melvovo.android.localplayer.core.view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class AutoEffectImageButton extends ImageButton {
    private ColorFilter tintFilter;

    public AutoEffectImageButton(Context context) {
        super(context);
        initTintFilter();
    }

    public AutoEffectImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTintFilter();
    }

    public AutoEffectImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTintFilter();
    }

    /**
     * Every constructor builds this one filter, and every press reuses it; it blends a fixed
     * colour in DARKEN mode.
     */
    private void initTintFilter() {
        tintFilter = new PorterDuffColorFilter(0x64ffffff,
                PorterDuff.Mode.DARKEN);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        // Returning true for DOWN keeps the rest of the gesture coming to this view even if super
        // declined it. getDrawable() must not be null here or the call throws.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getDrawable().setColorFilter(tintFilter);
            invalidate();
            result = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // CANCEL is handled too, so a press taken over by a parent does not leave the tint on.
            getDrawable().clearColorFilter();
            invalidate();
            result = true;
        }

        return result;
    }
}
