package jp.co.melvovo.android.localplayer.fragment.cachelist;

import java.util.Comparator;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.util.MiscUtils;
import jp.co.melvovo.android.localplayer.R;

/**
 * Orders albums by artist sort key. A null artist, which marks a merged album, is replaced by the
 * same "#" placeholder that groupAlbums uses, so the sort and the sections agree.
 */
class CachelistLoader$2 implements Comparator {
	final CachelistLoader loader;

	CachelistLoader$2(CachelistLoader loader) {
		this.loader = loader;
	}

	@Override
	public int compare(Object left, Object right) {
		return compare((RecyclerItem) left, (RecyclerItem) right);
	}

	public int compare(RecyclerItem item, RecyclerItem item1) {
		AlbumInfo leftInfo = (AlbumInfo) item.getItem();
		AlbumInfo rightInfo = (AlbumInfo) item1.getItem();
		String leftArtist = leftInfo.artist;
		String rightArtist = rightInfo.artist;
		if (leftArtist == null) {
			leftArtist = (new StringBuilder())
					.append("#")
					.append(loader.getContext().getString(
							R.string.unregistered)).toString();
		}
		if (rightArtist == null) {
			rightArtist = (new StringBuilder())
					.append("#")
					.append(loader.getContext().getString(
							R.string.unregistered)).toString();
		}
		return MiscUtils.toSortKey(leftArtist).compareTo(MiscUtils.toSortKey(rightArtist));
	}
}
