/*
 * Loads the play order list off the main thread from a content provider and hands it to the
 * loader's callbacks. loadSearchResult queries the rating order URI sorted by f_index and wraps
 * each row as a Track inside a RecyclerItem. deliverSearchResult passes a result on only while the
 * loader is started and not reset. onStartLoading delivers any cached result at once and forces a
 * reload when the content has changed or nothing is cached.
 */
package jp.co.melvovo.android.localplayer.fragment.playorder;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.media.Track;

public class PlayOrderLoader extends AsyncTaskLoader {
    private ContentResolver contentResolver;
    private SearchResult cachedResult = null;
    private Setting setting;

    public PlayOrderLoader(Context context) {
        super(context);
        this.contentResolver = context.getContentResolver();
        this.setting = new Setting(context);
    }

    @Override
    public Object loadInBackground() {
        return loadSearchResult();
    }

    public SearchResult loadSearchResult() {
        SearchResult result = new SearchResult();
        Uri uri = PlayOrderContentProvider.ratingOrderUri.buildUpon().build();
        Cursor cursor = null;
        try {
            // The cursor is closed in finally even if building a Track throws; a null cursor
            // yields an empty result rather than null.
            cursor = contentResolver.query(uri, null, null, null, "f_index");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Track track = new Track(cursor);
                    RecyclerItem playItem = new RecyclerItem(track);
                    result.items.add(playItem);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public void deliverResult(Object obj) {
        SearchResult result = (SearchResult) obj;
        deliverSearchResult(result);
    }

    public void deliverSearchResult(SearchResult result) {
        if (isReset() == false) {
            if (isStarted()) {
                super.deliverResult(result);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (cachedResult != null) {
            deliverSearchResult(cachedResult);
        }

        // takeContentChanged also clears the pending change flag, so one change triggers one
        // reload.
        if (takeContentChanged() || cachedResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any running load before dropping the cached result.
        onStopLoading();
        if (cachedResult != null) {
            cachedResult = null;
        }
    }
}
