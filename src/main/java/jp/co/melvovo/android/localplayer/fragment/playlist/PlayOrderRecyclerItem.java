/*
 * Implements RecyclerItem.IRecyclerItem, with getType and getTitle both returning null.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

public class PlayOrderRecyclerItem implements RecyclerItem.IRecyclerItem {
    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
