package jp.co.melvovo.android.localplayer.fragment.cachelist;

import java.util.Comparator;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * Orders tracks by the sort key of the title chosen by cachelist, and must match the title
 * buildSections uses so that each section is contiguous.
 */
class CachelistLoader$1 implements Comparator {
	final CachelistLoader loader;
	final int cachelist;

	CachelistLoader$1(CachelistLoader loader, int cachelist) {
		this.loader = loader;
		this.cachelist = cachelist;
	}

	@Override
	public int compare(Object left, Object right) {
		return compare((RecyclerItem) left, (RecyclerItem) right);
	}

	public int compare(RecyclerItem item, RecyclerItem item1) {
		Cache cache = (Cache) item.getItem();
		Cache cache1 = (Cache) item1.getItem();
		// Any value other than 0 or 1 falls through to the alt title.
		if (cachelist == 0)
			return MiscUtils.toSortKey(cache.getAlbum()).compareTo(
					MiscUtils.toSortKey(cache1.getAlbum()));
		if (cachelist == 1)
			return MiscUtils.toSortKey(cache.getTitle2()).compareTo(
					MiscUtils.toSortKey(cache1.getTitle2()));
		else
			return MiscUtils.toSortKey(cache.getArtist()).compareTo(
					MiscUtils.toSortKey(cache1.getArtist()));
	}
}
