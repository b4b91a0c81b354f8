/*
 * Tracks scroll direction and drag state for the callbacks. A down in onInterceptTouchEvent starts
 * a gesture, each onScrolled reports the new offset and updates the direction, and an up or cancel
 * in onTouchEvent reports the final direction. Without callbacks it behaves as a plain
 * RecyclerView.
 */
package jp.co.melvovo.android.localplayer.core.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerView that reports its vertical scroll offset and touch gestures to
 * ObservableScrollViewCallbacks.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private int prevScrollY;
    private ScrollState scrollState = ScrollState.STOP;
    private boolean firstScroll;
    private boolean dragging;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (callbacks != null) {
            int scrollY = computeVerticalScrollOffset();
            // Equal offsets keep the last direction. For example, after a down, offsets going from
            // 0 to 120 to 130 report (120, true, true) and then (130, false, true), with the state
            // UP.
            if (scrollY > prevScrollY) {
                scrollState = ScrollState.UP;
            } else if (scrollY < prevScrollY) {
                scrollState = ScrollState.DOWN;
            }
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            firstScroll = false;
            prevScrollY = scrollY;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down is seen here even when a row then takes the touch, so this is where the gesture
        // start is recorded.
        if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            firstScroll = true;
            dragging = true;
            scrollState = ScrollState.STOP;
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Up and cancel reach here only for touches the list itself handles.
        if (callbacks != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            callbacks.onUpOrCancelMotionEvent(scrollState);
        }
        return super.onTouchEvent(ev);
    }
}
