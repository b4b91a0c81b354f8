/*
 * Immutable row holding one text, returned as its title, with the Information type.
 */
package jp.co.melvovo.android.localplayer.core.bean;

public class HeaderInfo implements RecyclerItem.IRecyclerItem {
    private String text;

    public HeaderInfo(String text) {
        this.text = text;
    }

    @Override
    public String getTitle() {
        return text;
    }

    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.Information;
    }
}
