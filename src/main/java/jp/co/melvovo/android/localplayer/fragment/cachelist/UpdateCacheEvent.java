/*
 * Event object carrying an optional array of cache paths, set only through its constructor, plus a
 * mutable flag saying whether a refresh is needed.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

public class UpdateCacheEvent {
    private String[] paths;
    private long[] ids = null;
    private boolean needsRefresh;

    public UpdateCacheEvent() {
    }

    public UpdateCacheEvent(String[] paths) {
        this.paths = paths;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }
}
