package jp.co.melvovo.android.localplayer.core.bean;

/**
 * Folder row that carries its icon's drawable id; it reports the same FileItem type as files.
 */
public class FolderItem implements RecyclerItem.IRecyclerItem{
    String title;
    Object data;
    int iconResId;

    public FolderItem(String title, Object data, int iconResId) {
        this.title = title;
        this.data = data;
        this.iconResId = iconResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public Object getData() {
        return data;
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
