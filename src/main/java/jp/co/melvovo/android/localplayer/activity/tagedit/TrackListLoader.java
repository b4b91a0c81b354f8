/*
 * Loads list items for a set of URIs on a loader background thread. Each URI is looked up in the
 * cache index first, and in the play order only when the cache has no entry, so a URI present in
 * both yields the cache version. URIs found in neither place are skipped, and the output keeps the
 * input order.
 */
package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;

public class TrackListLoader extends AsyncTaskLoader<List<MediaItem>> {
    private static final String TAG = TrackListLoader.class.getSimpleName();

    private String[] uris;

    public TrackListLoader(Context context, String[] strings) {
        super(context);
        this.uris = strings;
    }

    @Override
    public List<MediaItem> loadInBackground() {
        return loadItems();
    }

    public List<MediaItem> loadItems() {
        final List<MediaItem> items = new ArrayList<MediaItem>();

        for (String uri : uris) {
            Cache cache = CacheIndexHelper.findCacheByUri(getContext(), uri);
            if (cache != null) {
                items.add(new MediaItem(cache.getTitle2(), 5, cache));
            } else {
                Track track = PlayOrderHelper.findTrackByUri(getContext(), uri);
                if (track != null) {
                    items.add(new MediaItem(track.getTitle2(), 5, track));
                }
            }
        }
        return items;
    }
}
