package jp.co.melvovo.android.localplayer.core.bean;

/**
 * The adapter uses ordinal() as the view type, so reordering these constants changes the view-type
 * numbers.
 */
public enum RecyclerItem$RecyclerItemType {
    Header, Footer, Index, Information, FileItem, MediaItem, Rating,
}
