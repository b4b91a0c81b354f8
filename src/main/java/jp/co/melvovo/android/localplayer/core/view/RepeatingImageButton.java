/*
 * Turns a long press into a chain of timed callbacks. performLongClick records the start time,
 * resets the count and posts the repeater at once, so the first onRepeat arrives with count 0 at
 * the moment the long press is recognised; the repeater then reposts itself every interval ms
 * while the button stays pressed. onTouchEvent drops the pending repeater on release or cancel.
 * setRepeatListener must be called first, because with no listener a long press behaves as in a
 * plain ImageButton.
 */
package jp.co.melvovo.android.localplayer.core.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that, while held after a long press, calls its RepeatListener every interval ms.
 * A plain tap goes to the listener's onClick; a hold does not end in a click.
 */
public class RepeatingImageButton extends ImageButton {
    public interface RepeatListener extends View.OnClickListener {
        /**
         * @param duration ms since the hold began
         * @param repeatcount 0 for the first call of a hold, then 1, 2, ...
         */
        void onRepeat(View v, long duration, int repeatcount);
    }

    private RepeatListener listener;
    /**
     * Delay between repeats in ms; it stays 500 until setRepeatListener replaces it.
     */
    private long interval = 500;
    private long startTime;
    private int repeatCount;

    public RepeatingImageButton(Context context) {
        this(context, null);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener listener, long interval) {
        this.listener = listener;
        this.interval = interval;
        // The same listener also receives plain taps through onClick.
        setOnClickListener(listener);
    }

    @Override
    public boolean performLongClick() {
        if (listener == null) {
            return super.performLongClick();
        }
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        // Returning true marks the long press as handled, so the release that follows is not also
        // treated as a click.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(repeater);
        }
        return super.onTouchEvent(event);
    }

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // The pressed check ends the chain even if onTouchEvent never saw the release.
            if (isPressed()) {
                listener.onRepeat(RepeatingImageButton.this,
                        SystemClock.elapsedRealtime() - startTime, repeatCount++);
                postDelayed(this, interval);
            }
        }
    };
}
