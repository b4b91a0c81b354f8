package jp.co.melvovo.android.localplayer.fragment.playlist;

import java.util.Comparator;

import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * Sorts playlists by position, largest first, because the arguments are swapped in the compare
 * call.
 */
class PlaylistLoader$3 implements Comparator {
	final PlaylistLoader loader;

	PlaylistLoader$3(PlaylistLoader loader) {
		this.loader = loader;
	}

	@Override
	public int compare(Object obj, Object obj1) {
		return compareByDate((RecyclerItem) obj, (RecyclerItem) obj1);
	}

	public int compareByDate(RecyclerItem recycleritem, RecyclerItem recycleritem1) {
		PlaylistViewItem playlistviewitem = (PlaylistViewItem) recycleritem.getItem();
		PlaylistViewItem playlistviewitem1 = (PlaylistViewItem) recycleritem1.getItem();
		// The order is reversed by passing the second item first; swapping them back would sort
		// ascending.
		return MiscUtils.compare(playlistviewitem1.getPosition(), playlistviewitem.getPosition());
	}
}
