package jp.co.melvovo.android.localplayer.core.bean;

/**
 * Common contract for anything shown in a recycler row.
 */
public interface RecyclerItem$IRecyclerItem {
    String getTitle();
    RecyclerItem$RecyclerItemType getType();
}
