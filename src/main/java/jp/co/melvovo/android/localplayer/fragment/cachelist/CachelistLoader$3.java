package jp.co.melvovo.android.localplayer.fragment.cachelist;

import java.util.Comparator;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * Compares only the first character of each artist name, so order within one letter is left to the
 * stable sort, which keeps the query's lower(f_artist) order. An empty artist name throws here.
 */
class CachelistLoader$3 implements Comparator {
	final CachelistLoader loader;

	CachelistLoader$3(CachelistLoader loader) {
		this.loader = loader;
	}

	@Override
	public int compare(Object left, Object right) {
		return compare((RecyclerItem) left, (RecyclerItem) right);
	}

	public int compare(RecyclerItem item, RecyclerItem item1) {
		ArtistInfo leftInfo = (ArtistInfo) item.getItem();
		ArtistInfo rightInfo = (ArtistInfo) item1.getItem();
		return MiscUtils.toSortKey(leftInfo.artist.substring(0, 1)).compareTo(
				MiscUtils.toSortKey(rightInfo.artist.substring(0, 1)));
	}
}
