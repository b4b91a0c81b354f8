package jp.co.melvovo.android.localplayer.fragment.playlist;

import java.util.Comparator;

import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * Sorts playlists by title in ascending order. Null titles are made comparable by toSafeString, so
 * the comparison does not throw on them.
 */
class PlaylistLoader$4 implements Comparator {
	final PlaylistLoader loader;

	PlaylistLoader$4(PlaylistLoader loader) {
		this.loader = loader;
	}

	@Override
	public int compare(Object obj, Object obj1) {
		return compareByTitle((RecyclerItem) obj, (RecyclerItem) obj1);
	}

	public int compareByTitle(RecyclerItem recycleritem, RecyclerItem recycleritem1) {
		PlaylistViewItem playlistviewitem = (PlaylistViewItem) recycleritem.getItem();
		PlaylistViewItem playlistviewitem1 = (PlaylistViewItem) recycleritem1.getItem();
		return MiscUtils.toSafeString(playlistviewitem.getTitle()).compareTo(
				MiscUtils.toSafeString(playlistviewitem1.getTitle()));
	}
}
