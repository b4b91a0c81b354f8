/*
 * Wraps an IRecyclerItem for display, adding a selection flag and a saved Parcelable state; title
 * and type are forwarded to the wrapped item, which must be non-null for those calls.
 */
package jp.co.melvovo.android.localplayer.core.bean;

import android.os.Parcelable;

public class RecyclerItem {
    private RecyclerItem.IRecyclerItem item;
    private boolean selected;
    private Parcelable state;

    public RecyclerItem(RecyclerItem.IRecyclerItem item) {
        this.item = item;
    }

    public String getTitle() {
        return item.getTitle();
    }

    public RecyclerItem.RecyclerItemType getType() {
        return item.getType();
    }

    public RecyclerItem.IRecyclerItem getItem() {
        return item;
    }

    public void setItem(RecyclerItem.IRecyclerItem item) {
        this.item = item;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Parcelable getState() {
        return state;
    }

    public void setState(Parcelable state) {
        this.state = state;
    }

    public interface IRecyclerItem {
        String getTitle();
        RecyclerItem.RecyclerItemType getType();
    }

    /**
     * Ordinals serve as RecyclerView view types in BaseRecyclerViewAdapter, so reordering these
     * constants changes the Header and Footer type values.
     */
    public enum RecyclerItemType {
        Header, Footer, Index, Information, FileItem, MediaItem, Rating,
    }
}
