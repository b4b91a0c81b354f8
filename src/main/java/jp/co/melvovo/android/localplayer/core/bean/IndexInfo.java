/*
 * Immutable row holding one text, returned as its title, with the Index type; its title can be
 * shown through bindIndexHolder.
 */
package jp.co.melvovo.android.localplayer.core.bean;

public class IndexInfo implements RecyclerItem.IRecyclerItem {
    private String text;

    public IndexInfo(String text) {
        this.text = text;
    }

    @Override
    public String getTitle() {
        return text;
    }

    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.Index;
    }
}
