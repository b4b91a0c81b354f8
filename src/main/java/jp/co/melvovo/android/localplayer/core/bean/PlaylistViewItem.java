/*
 * List row with an id, title, subtitle, description, position, count and selection flag; it
 * reports the FileItem type, the same as file and folder rows.
 */
package jp.co.melvovo.android.localplayer.core.bean;

public class PlaylistViewItem implements RecyclerItem.IRecyclerItem{
    long id;
    String title;
    String subtitle;
    String description;
    long position;
    int count;
    /**
     * Selection starts off, and count and position start at 0 since the constructor does not set
     * them.
     */
    boolean selected = false;

    public PlaylistViewItem(long id, String title, String subtitle, String description) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.FileItem;
    }
}
