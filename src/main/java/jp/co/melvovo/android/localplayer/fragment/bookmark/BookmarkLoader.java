/*
 * Loads all bookmark rows off the main thread into a SearchResult for the bookmark list. It
 * queries the provider's bookmark URI ordered by _id. Each row becomes a MediaMetaInfo wrapped in
 * a RecyclerItem and appended to result.extras in cursor order.
 */
package jp.co.melvovo.android.localplayer.fragment.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.content.AsyncTaskLoader;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;

public class BookmarkLoader extends AsyncTaskLoader<SearchResult> {

	public BookmarkLoader(Context context) {
		super(context);
	}

	@Override
	public SearchResult loadInBackground() {
		return loadBookmarks();
	}

	public SearchResult loadBookmarks() {
		SearchResult result = new SearchResult();
		Cursor cursor = null;
		try { 
		    cursor = getContext().getContentResolver().query(
					PlaylistContentProvider.bookmarkUri, null, null,
					null, BaseColumns._ID);
			// A null cursor or an empty table yields an empty SearchResult, never null.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					MediaMetaInfo info = new MediaMetaInfo();
					info.setId2(cursor.getLong(cursor
							.getColumnIndex(BaseColumns._ID)));
					info.setUri(cursor.getString(cursor
							.getColumnIndex("f_uri")));
					info.setTitle(cursor.getString(cursor
							.getColumnIndex("f_title")));
					info.setArtist(cursor.getString(cursor
							.getColumnIndex("f_artist")));
					info.setAlbum(cursor.getString(cursor
							.getColumnIndex("f_album")));
					// The path comes from f_albumart and the id from f_duration; BookmarkAdapter
					// uses this path for both the file name and the album-art lookup.
					info.setPath(cursor.getString(cursor
							.getColumnIndex("f_albumart")));
					info.setMimeType(cursor
							.getString(cursor
									.getColumnIndex("f_mime")));
					info.setPosition(cursor.getLong(cursor
							.getColumnIndex("f_position")));
					info.setId(cursor.getLong(cursor
							.getColumnIndex("f_duration")));
					info.setTag(cursor.getString(cursor
							.getColumnIndex("f_orig_title")));
					info.setPlayControl(1);

					RecyclerItem item = new RecyclerItem(info);
					result.extras.add(item);
				} while (cursor.moveToNext());
			}
		} finally {
			// Closing in finally releases the cursor even when a column read throws partway
			// through the rows.
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
