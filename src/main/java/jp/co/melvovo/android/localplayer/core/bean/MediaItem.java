/*
 * Mutable record for one media entry with its path, type code, selection flag, status, index and
 * attached data.
 */
package jp.co.melvovo.android.localplayer.core.bean;

/**
 * メディア項目
 *
 */
public class MediaItem {
    public int mediaType;
    public boolean selected;
    public String path;
    public String name;
    public int status;
    public int index;
    public Object data;

    public MediaItem(String path, int mediaType, Object data) {
        this.path = path;
        this.selected = false;
        this.data = data;
        this.mediaType = mediaType;
        this.status = 0;
        // A new item starts unselected, with status 0 and index -1.
        this.index = -1;
    }
}
