/*
 * List row for a file that carries a title, an arbitrary data object and a sort index, and always
 * reports the FileItem type.
 */
package jp.co.melvovo.android.localplayer.core.bean;

/**
 * ファイルアイテム
 *
 */
public class FileViewItem implements RecyclerItem.IRecyclerItem {
	String title;
    Object data;
    int sortIndex;

    public FileViewItem(String title, Object data, int sortIndex) {
        this.title = title;
        this.data = data;
        this.sortIndex = sortIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Folder and playlist rows report FileItem too, so the type alone does not tell these rows
     * apart.
     */
    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.FileItem;
    }
}
