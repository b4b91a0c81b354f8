/*
 * Adds an IndexScroller on top of the scroll reporting of ObservableRecyclerView. The scroller is
 * drawn after the list, shown by vertical scrolling, sized from onSizeChanged, and given touches
 * ahead of the list.
 */
package jp.co.melvovo.android.localplayer.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import jp.co.melvovo.android.localplayer.core.bean.SearchResult;

/**
 * An ObservableRecyclerView with an IndexScroller: once fast scroll is on and sections are set, the
 * index shows while the list scrolls and a touch on it jumps to that section.
 */
public class IndexableRecylerView extends ObservableRecyclerView {
    private IndexScroller scroller;

    public IndexableRecylerView(Context context) {
        super(context);
    }

    public IndexableRecylerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableRecylerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFastScrollEnabled(boolean enabled) {
        if (enabled) {
            if (scroller == null) {
                scroller = new IndexScroller(getContext(), this);
                // A view that is already laid out gets no new onSizeChanged, so the bounds are set
                // here, with 0 as the old size.
                if (getWidth() > 0) {
                    scroller.updateBounds(getWidth(), getHeight(), 0, 0);
                }
            }
        } else {
            scroller = null;
        }
    }

    public void setIndexAdapter(SearchResult result) {
        // Sections set while fast scroll is off are dropped, so fast scroll must be enabled first.
        if (scroller != null) {
            scroller.updateSections(result);
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (scroller != null) {
            scroller.draw(canvas);
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (scroller != null && dy != 0) {
            scroller.show();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down on the index strip is taken away from the rows. This bypasses the parent's
        // intercept, so no onDownMotionEvent is reported for it.
        if (scroller != null && scroller.isShowing() && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && ev.getX() >= scroller.getTrackRect().left) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch the scroller handles never reaches the parent's onTouchEvent, so no up or cancel
        // is reported for it.
        if (scroller != null && scroller.handleTouch(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (scroller != null) {
            scroller.updateBounds(w, h, oldw, oldh);
        }
    }
}
