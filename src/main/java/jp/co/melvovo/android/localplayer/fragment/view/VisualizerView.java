/*
 * Detects a long press anywhere over its children without taking touches away from them. A
 * touch-down starts a timer set to the system long-press timeout. Moving past the touch slop,
 * lifting the finger or a cancelled gesture stops the timer, and when it runs out the listener is
 * told. onInterceptTouchEvent does the tracking, and onTouchEvent passes it the later events of
 * gestures this view handles itself, so both paths share downX, downY and the one timer.
 */
package jp.co.melvovo.android.localplayer.fragment.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class VisualizerView extends FrameLayout {
    /**
     * Distance in pixels, scaled for the screen, that a finger may drift from the down point
     * before the press stops counting as a long press.
     */
    private final int touchSlop;
    private float downX, downY;
    /**
     * Null until the first touch-down, then replaced on each down.
     */
    private CountDownTimer longPressTimer;
    LongPressListener longPressListener;

    public interface LongPressListener {
        public void onLongPress();
    }

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setLongPressListener(LongPressListener longPressListener) {
        this.longPressListener = longPressListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Stops any timer left from an earlier gesture so only the newest touch-down can
                // fire.
                cancelLongPressTimer();
                downX = event.getX();
                downY = event.getY();
                startLongPressTimer();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving beyond the touch slop aborts the pending long press
                intercept = Math.abs(event.getX() - downX) >= touchSlop || Math.abs(event.getY() - downY) >= touchSlop;
                if (intercept) {
                    cancelLongPressTimer();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelLongPressTimer();
                break;
        }
        // Always false, so children keep receiving the whole gesture; the computed intercept value
        // only decides whether to cancel the timer.
        return false;
    }

    /**
     * Reached only when no child took the gesture. Later events of such a gesture skip
     * onInterceptTouchEvent, so they are observed here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (!handled) {
            // No further events of this gesture will reach this view
            cancelLongPressTimer();
        } else if (MotionEventCompat.getActionMasked(event) != MotionEvent.ACTION_DOWN) {
            // Moves, ups and cancels of a gesture this view handles still update the timer through
            // the same logic; the down event already passed through onInterceptTouchEvent.
            onInterceptTouchEvent(event);
        }
        return handled;
    }

    private void cancelLongPressTimer() {
        if (longPressTimer != null) {
            longPressTimer.cancel();
        }
    }

    private void startLongPressTimer() {
        long delay = ViewConfiguration.getLongPressTimeout();
        // The interval equals the total, so onTick carries no work and only onFinish matters; with
        // a 500 ms timeout, onFinish fires once after 500 ms.
        longPressTimer = new CountDownTimer(delay, delay) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (longPressListener != null) {
                    longPressListener.onLongPress();
                }
            }
        }.start();
    }


}
