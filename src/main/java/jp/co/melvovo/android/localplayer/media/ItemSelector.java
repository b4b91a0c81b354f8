/*
 * Lists the child rows of a parent row; the selection task uses it to expand folder and Ampache
 * rows.
 */
package jp.co.melvovo.android.localplayer.media;

import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

public interface ItemSelector {
    List<RecyclerItem> selectItems(RecyclerItem parent);
}
