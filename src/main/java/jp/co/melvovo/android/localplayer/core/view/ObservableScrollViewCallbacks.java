/*
 * Lets a listener follow the scroll offset, the drag state and the end of each touch gesture.
 */
package jp.co.melvovo.android.localplayer.core.view;

/**
 * Receives the scrolling of an ObservableRecyclerView.
 */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
