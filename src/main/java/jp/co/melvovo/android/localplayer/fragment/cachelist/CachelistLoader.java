/*
 * Builds, in the background, the list for a cache list screen: the tracks matching a search
 * string, the tracks of one album or artist, or, when neither is given, a rated album list, artist
 * list or track list chosen by the cache category setting. Each source puts a header row into
 * SearchResult.extras and its rows into SearchResult.items. A grouping step (buildSections,
 * groupAlbums or groupArtists) then sorts the items and copies them into extras, inserting an
 * IndexInfo row before the first item of each section. The static hint methods turn an album,
 * artist or query string into a where clause, arguments and sort order for the content provider;
 * they recognise the names addAlbumList and addArtistList produce ("#" plus the unknown-artist
 * string, or a null artist for merged albums). Album and artist rows found with no tracks are
 * collected in two lists, which loadResult deletes in one batch after building the result.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.IndexInfo;
import jp.co.melvovo.android.localplayer.core.bean.RatingHeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.IRecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;
import java.util.List;
import jp.co.melvovo.android.localplayer.R;
import java.util.Comparator;

/**
 * An AsyncTaskLoader yielding a SearchResult: loadInBackground runs loadResult off the main
 * thread, and deliverResult routes through deliverIfActive so nothing is delivered while reset or
 * stopped.
 */
public class CachelistLoader extends AsyncTaskLoader {
    private final static String TAG = CachelistLoader.class.getSimpleName();

    /**
     * Used only for the artwork lookups in addAlbumSection and addArtistSection; the other queries
     * call getContext().getContentResolver() directly.
     */
    private ContentResolver contentResolver;

    /**
     * Null unless a non-empty query was given; a non-null value makes loadResult take the search
     * path ahead of item.
     */
    private String searchQuery;

    /**
     * Set only by the item constructor; loadResult treats any item that is not an AlbumInfo as an
     * ArtistInfo.
     */
    private RecyclerItem.IRecyclerItem item;

    private Setting setting;

    /**
     * Replayed by onStartLoading when non-null; onReset sets it back to null.
     */
    private SearchResult cachedResult = null;

    /**
     * Filled by addAlbumList and addArtistList with rows whose track count is zero, then read by
     * loadResult to build delete operations.
     */
    private ArrayList<AlbumInfo> albumsToRemove = new ArrayList<AlbumInfo>();
    private ArrayList<ArtistInfo> artistsToRemove = new ArrayList<ArtistInfo>();

    @Override
    public void deliverResult(Object result) {
        // The framework passes the Object returned by loadInBackground, which is the SearchResult
        // built by loadResult.
        SearchResult loaderResult = (SearchResult) result;

        deliverIfActive(loaderResult);
    }

    @Override
    public Object loadInBackground() {
        return loadResult();
    }

    /**
     * Search constructor; the Setting built here is read on each load for rating filters, show-all
     * and index options.
     */
    public CachelistLoader(Context context, String searchQuery) {
        super(context);

        contentResolver = context.getContentResolver();

        // Empty input becomes null, so a blank search falls through to the item or list modes in
        // loadResult instead of running a search.
        this.searchQuery = MiscUtils.isEmpty(searchQuery) ? null : searchQuery;

        setting = new Setting(context);
    }

    /**
     * Constructor for one album's or artist's tracks; searchQuery is forced to null so loadResult
     * uses item.
     */
    public CachelistLoader(Context context, RecyclerItem.IRecyclerItem item) {
        super(context);

        contentResolver = context.getContentResolver();

        this.searchQuery = null;
        this.item = item;

        setting = new Setting(context);
    }

    /**
     * Picks one of three clauses by the artist field. A null artist marks an album merged by
     * addAlbumList, so any of its collected artists, or a missing artist, matches. An artist
     * containing the unknown-artist string matches names containing "unknown" or null. Otherwise
     * album and artist must match exactly. Without show-all, rows lacking a file path are
     * excluded, and each case sorts by track, then _id.
     */
    public static CachelistLoader.SearchHint hintForAlbum(Context context, Setting setting, AlbumInfo item) {
        CachelistLoader.SearchHint hint = new CachelistLoader.SearchHint();

        // Example: album X with artists [A, B] gives whereArgs [X, A, B] and f_album = ? AND (
        // f_artist = ? OR f_artist = ? OR f_artist IS NULL ). The size check skips OR before the
        // first artist, because the album argument already makes the size 1. With no artists, only
        // the IS NULL test remains.
        if (item.artist == null) {
            hint.searchType = 1;
            StringBuilder builder = new StringBuilder();
            builder.append("f_album").append(" = ? AND ( ");
            hint.whereArgs = new ArrayList<String>();
            hint.whereArgs.add(item.album);

            for (String artist : item.artists) {
                if (hint.whereArgs.size() > 1) {
                    builder.append(" OR ");
                }
                builder.append("f_artist").append(" = ? ");
                hint.whereArgs.add(artist);
            }
            if (item.artists.size() > 0) {
                builder.append(" OR ");
            }
            builder.append("f_artist").append(" IS NULL )");
            if(!setting.isShowAll()) {
                builder.append(" AND ").append("f_filepath").append(" NOT NULL");
            }

            hint.whereClause = builder.toString();

            hint.sortOrder = "f_track,_id";

        } else if (item.artist.contains(context.getString(R.string.unknown_artist))) {
            hint.searchType = 1;
            if(setting.isShowAll()) {
                hint.whereClause = "f_album = ? AND (f_artist LIKE '%' || ? || '%'  OR f_artist IS NULL )";
            } else {
                hint.whereClause = "f_album = ? AND (f_artist LIKE '%' || ? || '%'  OR f_artist IS NULL ) AND f_filepath NOT NULL";
            }
            hint.whereArgs = new ArrayList<String>();
            hint.whereArgs.add(item.album);
            hint.whereArgs.add("unknown");

            hint.sortOrder = "f_track,_id";

        } else {
            hint.searchType = 1;
            if(setting.isShowAll()) {
                hint.whereClause = "f_album = ? AND f_artist  = ?";
            } else {
                hint.whereClause = " (f_album = ? AND f_artist  = ? ) AND f_filepath NOT NULL";
            }
            hint.whereArgs = new ArrayList<String>();
            hint.whereArgs.add(item.album);
            hint.whereArgs.add(item.artist);

            hint.sortOrder = "f_track,_id";

        }

        return hint;
    }

    /**
     * An artist whose name contains the unknown-artist string, such as the synthetic entry built
     * at the end of addArtistList, gets a substring match on "unknown" plus null artists. Any
     * other artist is turned into an exact artist: query.
     */
    public static CachelistLoader.SearchHint hintForArtist(Context context, Setting setting, ArtistInfo item) {
        CachelistLoader.SearchHint hint = new CachelistLoader.SearchHint();

        if (item.artist.contains(context.getString(R.string.unknown_artist))) {
            hint.searchType = 2;
            if(setting.isShowAll()) {
                hint.whereClause = "f_artist LIKE '%' || ? || '%'  OR f_artist IS NULL";
            } else {
                hint.whereClause = " (f_artist LIKE '%' || ? || '%'  OR f_artist IS NULL ) AND f_filepath NOT NULL";
            }

            hint.whereArgs = new ArrayList<String>();
            hint.whereArgs.add("unknown");

            hint.sortOrder = "lower(f_album),f_track,_id";

        } else {
            // The trailing quote makes hintForQuery use f_artist = ? instead of a prefix LIKE; for
            // a title Queen the query artist:Queen" yields argument Queen.
            hint = hintForQuery(setting, "artist:" + item.getTitle() + "\"");
        }
        return hint;
    }

    /**
     * Prefixes album:, artist: and title: select one column and set searchType 1, 2 or 3, each
     * with its own sort order. A trailing double quote asks for an exact match; otherwise the text
     * is a prefix match. Any other non-blank text is a substring match on title, album or artist
     * with searchType 0. A blank or null query matches everything, limited only by the file-path
     * filter when show-all is off.
     */
    public static CachelistLoader.SearchHint hintForQuery(Setting setting, String query) {
        CachelistLoader.SearchHint hint = new CachelistLoader.SearchHint();

        if (!MiscUtils.isBlank(query)) {
            // The file-path filter ends in AND so that the column test appended below completes
            // it; with show-all the clause starts empty.
            if (setting.isShowAll()) {
                hint.whereClause = "";
            } else {
                hint.whereClause = "f_filepath IS NOT NULL AND ";
            }

            if (query.startsWith("album:")) {
                hint.searchType = 1;
                // Example: album:Abbey" drops the quote and passes Abbey to f_album = ?, while
                // album:Ab passes Ab to a LIKE that appends %, matching every album starting with
                // Ab. A bare album: passes an empty string, so the LIKE form becomes just %.
                if (query.charAt(query.length() - 1) == '"') {
                    hint.whereClause += "f_album = ?";
                    query = query.substring(0, query.length() - 1);
                } else {
                    hint.whereClause += "f_album LIKE ? || '%' ";
                }
                hint.whereArgs.add(query.substring("album:".length()));

                hint.sortOrder = "f_track,_id";


                return hint;
            } else if (query.startsWith("artist:")) {
                hint.searchType = 2;
                if (query.charAt(query.length() - 1) == '"') {
                    hint.whereClause += "f_artist = ?";
                    query = query.substring(0, query.length() - 1);
                } else {
                    hint.whereClause += "f_artist LIKE ? || '%' ";
                }
                hint.whereArgs.add(query.substring("artist:".length()));

                hint.sortOrder = "lower(f_album),f_track,_id";


                return hint;
            } else if (query.startsWith("title:")) {
                hint.searchType = 3;
                if (query.charAt(query.length() - 1) == '"') {
                    hint.whereClause += "f_title = ?";
                    query = query.substring(0, query.length() - 1);
                } else {
                    hint.whereClause += "f_title LIKE ? || '%' ";
                }
                hint.whereArgs.add(query.substring("title:".length()));

                hint.sortOrder = "lower(f_artist),f_album,f_track,_id";

                return hint;
            } else {
                // The same text fills all three placeholders, so rock matches any row whose title,
                // album or artist contains it.
                hint.whereClause += " ( f_title LIKE '%' || ? || '%' OR f_album LIKE '%' || ? || '%' OR f_artist LIKE '%' || ? || '%' )";
                hint.whereArgs.add(query);
                hint.whereArgs.add(query);
                hint.whereArgs.add(query);
            }
        } else {
            // Reached for a null or blank query; with show-all the clause stays empty and the
            // query is unfiltered.
            if (setting.isShowAll()) {
                hint.whereClause = "" + hint.whereClause;
            } else {
                hint.whereClause += "f_filepath IS NOT NULL";
            }
        }

        // Only the free-text and blank branches get here; the prefixed branches return earlier
        // with their own type and sort order.
        hint.searchType = 0;
        hint.sortOrder = "lower(f_artist),f_album,f_track,_id";

        return hint;
    }

    /**
     * This is where the bulk of our work is done. This function is called in a
     * background thread and should generate a new set of data to be published
     * by the loader.
     *
     */
    public SearchResult loadResult() {
        LogUtil.debug(TAG, "loadInBackground");

        SearchResult result = new SearchResult();

        // Modes are tried in order: a search query, then a single album or artist, then the list
        // named by the cache category setting (2 albums, 1 artists, 0 all tracks). Any other
        // category value leaves an empty result. Search and item modes key their sections by
        // album, while category 0 keys them by the first letter of each track's display title.
        if (searchQuery != null) {
            result.truncated = true;
            addSearchSection(result, searchQuery);
            buildSections(result, 0);
        } else if (item != null) {
            result.truncated = true;
            if (item instanceof AlbumInfo) {
                addAlbumSection(result, (AlbumInfo) item);
            } else {
                addArtistSection(result, (ArtistInfo) item);
            }
            buildSections(result, 0);
        } else {
            int cachetype = setting.getCacheCategoryMode();
            if (cachetype == 2) {
                addAlbumList(result);
                groupAlbums(result);
            } else if (cachetype == 1) {
                addArtistList(result);
                groupArtists(result);
            } else if (cachetype == 0) {
                addSearchSection(result, null);
                buildSections(result, 1);
            }
        }

        // 不要なアルバム情報、アーティスト情報を削除
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // Each album or artist collected with no tracks becomes a delete on its provider row by
        // id, so later list loads no longer see it.
        for (AlbumInfo info : albumsToRemove) {
            batch.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(PlayOrderContentProvider.albumUri, info.id))
                    .build());
        }
        for (ArtistInfo info : artistsToRemove) {
            batch.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(PlayOrderContentProvider.artistUri, info.id))
                    .build());
        }

        // An empty batch skips the provider call. A failed batch is only printed, and the result
        // built above is still returned.
        if(batch.size() > 0) {
            try {
                getContext().getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.playorder", batch);

            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Shared gate for fresh results and for the cached result replayed in onStartLoading.
     */
    public void deliverIfActive(SearchResult result) {
        // If we're reset, abort !
        if (isReset()) {
            return;
        }

        // If we're not started, we don't deliver.
        if (!isStarted()) {
            return;
        }

        // Finally, deliver the result
        super.deliverResult(result);
    }

    @Override
    protected void onStartLoading() {
        // If we have a cached result, deliver it immediately
        if (cachedResult != null) {
            deliverIfActive(cachedResult);
        }

        // Force an async load if the content changed or we don't have
        // a result yet
        if (takeContentChanged() || cachedResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Stops any running load before dropping the cached result, so the next start forces a fresh
     * load.
     */
    @Override
    protected void onReset() {
        onStopLoading();

        if (cachedResult != null) {
            cachedResult = null;
        }

    }

    /**
     * Adds the album title header, then, when the id is not -1, reads the album art from the album
     * table into the passed AlbumInfo itself, then appends the album's tracks using hintForAlbum.
     */
    private void addAlbumSection(SearchResult data, AlbumInfo item) {
        // データを追加する
        HeaderInfo headinfo = new HeaderInfo(item.getTitle());
        RecyclerItem recyclerItem = new RecyclerItem(headinfo);
        data.extras.add(recyclerItem);

        if (item.id != -1) {
            // アルバムアートを取得する
            Cursor c = null;
            try {
                c = contentResolver.query(
                        ContentUris.withAppendedId(PlayOrderContentProvider.albumUri, item.id),
                        new String[]{
                                "f_album_art",
                        }, null, null, null);

                if (c != null && c.moveToNext()) {
                    item.artwork = c.getString(0);
                }

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        CachelistLoader.SearchHint hint = hintForAlbum(getContext(), setting, item);
        appendCacheItems(data, hint);
    }

    /**
     * Same shape as addAlbumSection: title header, then artist art written into the passed
     * ArtistInfo when its id is not -1, then tracks chosen by hintForArtist.
     */
    private void addArtistSection(SearchResult data, ArtistInfo item) {
        // データを追加する
        HeaderInfo headinfo = new HeaderInfo(item.getTitle());
        RecyclerItem recyclerItem = new RecyclerItem(headinfo);
        data.extras.add(recyclerItem);

        if (item.id != -1) {
            // アーティストアートを取得する
            Cursor c = null;
            try {
                c = contentResolver.query(ContentUris.withAppendedId(
                                PlayOrderContentProvider.artistUri, item.id),
                        new String[]{"f_artist_art",}, null,
                        null, null);

                if (c != null && c.moveToNext()) {
                    item.artwork = c.getString(0);
                }

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        CachelistLoader.SearchHint hint = hintForArtist(getContext(), setting, item);
        appendCacheItems(data, hint);
    }

    /**
     * The header carries the song rating; a positive rating narrows the hint. Example: rating 3.5
     * with a non-blank clause appends AND f_rating >= 3.5, while with show-all and a blank query
     * the clause becomes just f_rating >= 3.5.
     */
    private void addSearchSection(SearchResult data, String query) {
        float rating = setting.getSongRating();
        RatingHeaderInfo headinfo = new RatingHeaderInfo(rating);
        RecyclerItem recyclerItem = new RecyclerItem(headinfo);
        data.extras.add(recyclerItem);

        CachelistLoader.SearchHint hint = hintForQuery(setting, query);
        if (rating > 0) {
            if (hint.whereClause != null && hint.whereClause.length() > 0) {
                hint.whereClause += " AND f_rating >= " + rating;
            } else {
                hint.whereClause = "f_rating >= " + rating;
            }
        }

        appendCacheItems(data, hint);
    }

    /**
     * Queries the rating index for all columns and appends one Cache row per cursor row to
     * result.items, in the hint's sort order; buildSections later moves them into extras. A null
     * cursor or no rows adds nothing. hint must be non-null, because its fields are read after the
     * guard without checks.
     */
    private void appendCacheItems(SearchResult result, CachelistLoader.SearchHint hint) {
        if (hint != null && !MiscUtils.isBlank(hint.whereClause)) {
            result.truncated = true;
        }

        Cursor c = null;

        try {
            LogUtil.debug(TAG, "searchType:" + hint.searchType);
            LogUtil.debug(TAG, "where:" + hint.whereClause);
            LogUtil.debug(TAG, "whereArgs:" + hint.whereArgs);
            LogUtil.debug(TAG, "sortOrder:" + hint.sortOrder);

            c = getContext().getContentResolver().query(PlayOrderContentProvider.ratingIndexUri, null,
                    hint.whereClause, hint.whereArgs.toArray(new String[0]), hint.sortOrder);

            if (c != null && c.moveToFirst()) {
                do {
                    Cache cache = new Cache().loadFromCursor(c);
                    RecyclerItem recyclerItem = new RecyclerItem(cache);
                    result.items.add(recyclerItem);
                } while (c.moveToNext());
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Lists albums from the album rating index sorted by lower-cased artist, counting each album's
     * tracks in the cache index to decide whether to show, merge or delete it. A positive album
     * rating filters rows and marks the result truncated.
     */
    private void addAlbumList(SearchResult result) {
        Cursor c = null;

        float rating = setting.getAlbumRating();
        RatingHeaderInfo headerinfo = new RatingHeaderInfo(rating);
        RecyclerItem recyclerItem = new RecyclerItem(headerinfo);
        result.extras.add(recyclerItem);

        String where = null;

        if (rating > 0) {
            where = "f_rating >= " + rating;
            result.truncated = true;
        }

        try {
            c = getContext().getContentResolver().query(
                    PlayOrderContentProvider.albumRatingIndexUri,
                    new String[] {
                            "tb_album._id",
                            "f_album",
                            "f_artist",
                            "f_album_art",
							"f_rating",
                    }, where, null, "lower(f_artist)");

            // アルバムのリストを作成する。
            HashMap<String, AlbumInfo> collapse = new HashMap<String, AlbumInfo>();
            if (c != null && c.moveToFirst()) {
                do {
                    AlbumInfo cache = new AlbumInfo();
                    cache.id = c.getLong(0);
                    cache.album = c.getString(1);
                    cache.artist = c.getString(2);
                    cache.artwork = c.getString(3);
					cache.rating = c.getFloat(4);

                    if(!MiscUtils.isEmpty(cache.artist)) {
                        cache.artists.add(cache.artist);
                    }

                    // Rows with an album and an artist are counted by exact album and artist. Rows
                    // with an album but no artist are counted against null artists below. Rows
                    // with no album are neither shown nor removed.
                    if(!MiscUtils.isEmpty(cache.album) && !MiscUtils.isEmpty(cache.artist)) {
                        cache.trackCount = CacheIndexHelper.countRows(getContext(), PlayOrderContentProvider.cacheIndexUri,
                                "f_album = ? AND f_artist = ?",
                                new String[]{cache.album, cache.artist});

                        // Zero tracks queues the row for deletion. Counts of 1 to 3 are merged by
                        // album name: the first such row is kept and shown, and later small rows
                        // for the same album add their count to it, set its artist to null and are
                        // skipped. Example: Hits by A with 2 tracks, then Hits by B with 1, gives
                        // one row with trackCount 3, artist null and artists [A, B]. Counts of 4
                        // or more are always shown alone.
                        if (cache.trackCount > 0) {
                            if (cache.trackCount < 4) {
                                // 3個以下のアルバムは集約する。
                                AlbumInfo base = (AlbumInfo) collapse.get(cache.album);
                                if (base != null) {
                                    base.trackCount += cache.trackCount;
                                    base.artist = null;
                                    base.artists.add(cache.artist);
                                    continue;

                                } else {
                                    // コレクションに追加
                                    collapse.put(cache.album, cache);
                                }
                            }
                            RecyclerItem recyclerItem1 = new RecyclerItem(cache);
                            result.items.add(recyclerItem1);

                        } else {
                            albumsToRemove.add(cache);
                        }
                    } else if(!MiscUtils.isEmpty(cache.album)) {
						// The "#" plus unknown-artist name makes hintForAlbum take its
						// unknown-artist branch when this entry is opened.
						cache.artist = "#" + getContext().getString(R.string.unknown_artist);
						cache.trackCount = CacheIndexHelper.countRows(getContext(),
								PlayOrderContentProvider.cacheIndexUri,
								"f_album = ? AND f_artist IS NULL",
								new String[] { cache.album });

						if (cache.trackCount > 0) {
							if (cache.trackCount < 4) {
								// 3個以下のアルバムは集約する。
								AlbumInfo base = (AlbumInfo) collapse
										.get(cache.album);
								// Unlike the branch above, no name goes into base.artists, since
								// this row has no artist; the null artist on base still makes
								// hintForAlbum accept IS NULL rows.
								if (base != null) {
									base.trackCount += cache.trackCount;
									base.artist = null;
									continue;

								} else {
									// コレクションに追加
									collapse.put(cache.album, cache);
								}
							}
							RecyclerItem recyclerItem1 = new RecyclerItem(cache);
							result.items.add(recyclerItem1);
						} else {
							albumsToRemove.add(cache);
						}
					}
                } while (c.moveToNext());
            }
        } finally {
			if (c != null) {
				c.close();
			}
		}

    }

    /**
     * Lists artists from the artist rating index sorted by lower-cased name, counting each
     * artist's tracks in the cache index and albums in the album table. Artists with no tracks are
     * queued for deletion instead of shown. A positive artist rating filters rows and marks the
     * result truncated.
     */
    private void addArtistList(SearchResult result) {
        Cursor c = null;

        float rating = setting.getArtistRating();
        RatingHeaderInfo headerinfo = new RatingHeaderInfo(rating);
        RecyclerItem recyclerItem = new RecyclerItem(headerinfo);
        result.extras.add(recyclerItem);

        String where = null;

        if (rating > 0) {
            where = "f_rating >= " + rating;
            result.truncated = true;
        }

        try {
            c = getContext()
                    .getContentResolver()
                    .query(PlayOrderContentProvider.artistRatingIndexUri,
                            new String[] {
                                    "tb_artist._id",
                                    "f_artist",
                                    "f_artist_art",
                                    "f_rating",
                            }, where, null,
                            "lower(f_artist)");

            // アーティストのリストを作成する。
            if (c != null && c.moveToFirst()) {
                do {
                    ArtistInfo cache = new ArtistInfo();
                    cache.id = c.getLong(0);
                    cache.artist = c.getString(1);
                    cache.artwork = c.getString(2);
                    cache.rating = c.getFloat(3);
                    cache.trackCount = CacheIndexHelper.countRows(getContext(), PlayOrderContentProvider.cacheIndexUri,
                                    "f_artist = ?",
                                    new String[]{cache.artist});
                    cache.albumCount = CacheIndexHelper.countRows(getContext(), PlayOrderContentProvider.albumUri,
                                "f_artist = ?",
                                new String[] { cache.artist });

                    if (cache.trackCount > 0) {

                        RecyclerItem recyclerItem1 = new RecyclerItem(cache);
                        result.items.add(recyclerItem1);
                    } else {
                        artistsToRemove.add(cache);
                    }
                } while (c.moveToNext());
            }

            // A synthetic entry for tracks with no artist, or an artist containing "unknown", is
            // appended when any exist. Its album count is set equal to its track count rather than
            // counted. Its name carries the unknown-artist string, so hintForArtist routes it to
            // the substring search.
            ArtistInfo cache = new ArtistInfo();
            cache.artist = "#" + getContext().getString(R.string.unknown_artist);
            cache.trackCount = CacheIndexHelper.countRows(getContext(),
                            PlayOrderContentProvider.cacheIndexUri,
                            "f_artist LIKE '%' || ? || '%'  OR f_artist IS NULL",
                            new String[] { "unknown" });
            cache.albumCount = cache.trackCount;

            if (cache.trackCount > 0) {

                RecyclerItem recyclerItem1 = new RecyclerItem(cache);
                result.items.add(recyclerItem1);
            }
        } finally {
			if (c != null) {
				c.close();
			}
		}
    }

    /**
     * Sorts the tracks with TrackComparator in the given mode and copies them into extras after
     * the header already there, inserting an IndexInfo before the first track of each section.
     * Mode 0 keys sections by full album name, mode 1 by the upper-cased first character of
     * getTitle2, and mode 2 by that of getArtist. A track with a blank key gets no header but is
     * still copied. Every item must be a Cache.
     */
    private void buildSections(SearchResult result, int cachelist) {
        HashMap<String, CachelistLoader.SectionItem> mapIndexer = new HashMap<>();
        Collections.sort(result.items, new TrackComparator(this, cachelist));

        for(int i = 0 ; i < result.items.size() ; i++) {
            RecyclerItem recyclerItem = result.items.get(i);
            Cache cache = (Cache) recyclerItem.getItem();
            if (cachelist == 0) {
                String category = cache.getAlbum();
                // Example: sorted tracks from albums A, A, B give extras IndexInfo(A), t1, t2,
                // IndexInfo(B), t3.
                if(!MiscUtils.isBlank(category) && registerSection(mapIndexer, category, i)) {
                    IndexInfo info = new IndexInfo(category);
                    RecyclerItem recyclerItem1 = new RecyclerItem(info);
                    result.extras.add(recyclerItem1);
                }

            } else if (cachelist == 1) {
                String disp = cache.getTitle2();
                if(!MiscUtils.isBlank(disp)) {
                    String category = sectionKeyOf(disp);
                    if (registerSection(mapIndexer, category, i)) {
                        IndexInfo info = new IndexInfo(category);
                        RecyclerItem recyclerItem1 = new RecyclerItem(info);
                        result.extras.add(recyclerItem1);
                    }
                }

            } else if (cachelist == 2) {
                String disp = cache.getArtist();
                if(!MiscUtils.isBlank(disp)) {
                    String category = sectionKeyOf(disp);
                    if (registerSection(mapIndexer, category, i)) {
                        IndexInfo info = new IndexInfo(category);
                        RecyclerItem recyclerItem1 = new RecyclerItem(info);
                        result.extras.add(recyclerItem1);
                    }
                }
            }

            result.extras.add(recyclerItem);
        }
    }


    /**
     * Sorts albums by artist, with merged albums under "#" plus the unregistered string. With the
     * index setting on, headers use the upper-cased first character of that name; otherwise extras
     * receive the sorted items as they are.
     */
    private void groupAlbums(SearchResult result) {
        HashMap<String, CachelistLoader.SectionItem> mapIndexer = new HashMap<>();
        Collections.sort(result.items, new AlbumArtistComparator(this));

        if(setting.isShowIndex()) {
            for(int i = 0 ; i < result.items.size() ; i++) {
                RecyclerItem recyclerItem = result.items.get(i);

                AlbumInfo cache = (AlbumInfo)recyclerItem.getItem();
                String disp = cache.artist;
                // Merged albums have a null artist and are grouped under the placeholder name,
                // matching the sort in AlbumArtistComparator.
                if (disp == null) {
                    disp = "#" + getContext().getString(R.string.unregistered);
                }
                String category = sectionKeyOf(disp);
                if (registerSection(mapIndexer, category, i)) {
                    IndexInfo info = new IndexInfo(category);
                    RecyclerItem recyclerItem1 = new RecyclerItem(info);
                    result.extras.add(recyclerItem1);
                }

                result.extras.add(recyclerItem);
            }
        } else {
            result.extras.addAll(result.items);
        }
    }

    /**
     * Sorts artists by first character only. Collections.sort is stable, so artists sharing an
     * initial keep the query's lower-cased name order, and the synthetic entry moves to wherever
     * its # initial sorts.
     */
    private void groupArtists(SearchResult result) {
        HashMap<String, CachelistLoader.SectionItem> mapIndexer = new HashMap<>();
        Collections.sort(result.items, new ArtistInitialComparator(this));

        if(setting.isShowIndex()) {
            for(int i = 0 ; i < result.items.size() ; i++) {
                RecyclerItem recyclerItem = result.items.get(i);

                ArtistInfo cache = (ArtistInfo)recyclerItem.getItem();
                // A null artist would throw here.
                String category = sectionKeyOf(cache.artist);
                if (registerSection(mapIndexer, category, i)) {
                    IndexInfo info = new IndexInfo(category);
                    RecyclerItem recyclerItem1 = new RecyclerItem(info);
                    result.extras.add(recyclerItem1);
                }

                result.extras.add(recyclerItem);
            }
        } else {
            result.extras.addAll(result.items);
        }
    }

    /**
     * Returns the upper-cased first character. For example, "abc" and "a" give "A", while "" gives
     * "".
     */
    private String sectionKeyOf(String in) {
        String category;
        if(in.length() > 0) {
            category = in.substring(0, 1).toUpperCase();
        } else {
            category = "";
        }
        return category;
    }


    /**
     * Returns true only the first time a section name is seen in this map, storing the item's
     * position and a count of 1; later calls only increment the count. For keys A, A, B at
     * positions 0, 1, 2 the calls return true, false, true and leave A with count 2 at position 0.
     * The position is an index into items, not extras.
     */
    private boolean registerSection(HashMap<String, CachelistLoader.SectionItem> mapIndexer, String sectionName, int position){
        boolean result;
        CachelistLoader.SectionItem sectionItem = mapIndexer.get(sectionName);
        if(sectionItem != null){
            sectionItem.count++;
            result = false;
        } else {
            result = true;
            sectionItem = new CachelistLoader.SectionItem(position, sectionName);
            sectionItem.count = 1;
            mapIndexer.put(sectionName, sectionItem);
        }

        return result;
    }

    /**
     * Query parts passed to the provider. searchType is 0 for free text or blank, 1 album, 2
     * artist and 3 title. whereArgs starts as an empty list so hintForQuery can add to it
     * directly; the other hint branches replace it.
     */
    public static class SearchHint {

        public int searchType = 0;
        public String whereClause = "";
        public List<String> whereArgs = new ArrayList<String>();
        public String sortOrder;

    }

    /**
     * Per-section record kept in registerSection's map: the first item position, the section name
     * and how many items fell into it.
     */
    static class SectionItem {
        int count;
        int position;
        CharSequence title;

        public SectionItem(int position, CharSequence title) {
                this.position = position;
                this.title = title;
            }
    }

    /**
     * Orders Cache rows by MiscUtils.toSortKey of album in mode 0, of getTitle2 in mode 1 and of
     * artist in any other mode. This follows the value buildSections derives its section key from
     * in the same mode.
     */
    static class TrackComparator implements Comparator {
    	final CachelistLoader loader;
    	final int cachelist;

    	TrackComparator(CachelistLoader loader, int cachelist) {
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

    /**
     * Uses the loader only for its Context, to build the placeholder that stands in for a null
     * artist; groupAlbums uses the same placeholder so sort order and section headers agree.
     */
    static class AlbumArtistComparator implements Comparator {
    	final CachelistLoader loader;

    	AlbumArtistComparator(CachelistLoader loader) {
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

    /**
     * Compares only the first character of each artist name through toSortKey, so names must be
     * non-null and non-empty; ties are left to the stable sort.
     */
    static class ArtistInitialComparator implements Comparator {
    	final CachelistLoader loader;

    	ArtistInitialComparator(CachelistLoader loader) {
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
}
