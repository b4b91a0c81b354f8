package jp.co.melvovo.android.localplayer.core.bean;

/**
 * Folder row that carries a count; it reports the same FileItem type as files.
 */
public class FolderItem implements RecyclerItem.IRecyclerItem{
    String title;
    Object data;
    int count;

    public FolderItem(String title, Object data, int count) {
        this.title = title;
        this.data = data;
        this.count = count;
    }

    public int getCount() {
        return count;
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
