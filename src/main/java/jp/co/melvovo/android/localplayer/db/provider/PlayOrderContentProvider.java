/*
 * Exposes the app's SQLite tables through a ContentProvider under one authority, along with
 * read-only LEFT OUTER JOIN views that attach ratings to tracks, albums and artists. onCreate
 * fills a UriMatcher whose integer codes drive a switch in query, insert, update and delete. Each
 * even code names a whole table or view, and the odd code after it names one row by its numeric
 * key. Every operation reaches the database through getOpenHelper, which creates one
 * PlayOrderSQLiteOpenHelper on first use, so all calls share one database handle. applyBatch wraps
 * the framework's per-operation dispatch in a single transaction on that handle.
 */
package jp.co.melvovo.android.localplayer.db.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.db.PlayOrderSQLiteOpenHelper;

/**
 * Match codes come in pairs: a collection path gets an even code and its "/#" row form gets the
 * next odd code, so tb_album is 6 and tb_album/5 is 7. The join paths RatingIndex, RatingOrder,
 * AlbumRatingIndex and ArtistRatingIndex (codes 12 to 15, 18, 19, 22 and 23) are handled only by
 * query. Insert, update and delete have no case for them.
 */
public class PlayOrderContentProvider extends ContentProvider {

    // コンテンツプロバイダのURI
    public static final Uri playOrderUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/tb_playorder");

    // コンテンツプロバイダのURI
    public static final Uri cacheIndexUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/tb_cacheindex");

    // コンテンツプロバイダのURI
    public static final Uri lyricsUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/tb_lyrics");

    // コンテンツプロバイダのURI album
    public static final Uri albumUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/tb_album");

    // コンテンツプロバイダのURI artist
    public static final Uri artistUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/tb_artist");

    // コンテンツプロバイダのURI rating
    public static final Uri ratingUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/tb_rating");

    // コンテンツプロバイダのURI ratingIndex
    public static final Uri ratingIndexUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/RatingIndex");

    // コンテンツプロバイダのURI ratingOrder
    public static final Uri ratingOrderUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/RatingOrder");

    // album rating uri
    public static final Uri albumRatingUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/tb_album_rating");

    // album rating index uri
    public static final Uri albumRatingIndexUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/AlbumRatingIndex");

    // artist rating uri
    public static final Uri artistRatingUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/tb_artist_rating");

    // artist rating index uri
    public static final Uri artistRatingIndexUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/ArtistRatingIndex");

    // ampache album uri
    public static final Uri ampacheAlbumUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/tb_ampache_album");

    // ampache artist uri
    public static final Uri ampacheArtistUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/tb_ampache_artist");

    // ampache song uri
    public static final Uri ampacheSongUri = Uri.parse(
            "content://jp.co.melvovo.android.localplayer.playorder/tb_ampache_song");


    /**
     * Built lazily by getOpenHelper and never reset afterwards, so one helper serves the provider
     * for its whole life. It is null until the first database call.
     */
    private PlayOrderSQLiteOpenHelper openHelper = null;

    /**
     * URIと一対一で対応するユニークなIDを判断するためのメンバ
     */
    private UriMatcher uriMatcher = null;

    /**
     * Only builds the URI table and does not open the database; the helper is made later, on first
     * use, by getOpenHelper. Returning true reports that the provider loaded. Each addURI binds a
     * path under the authority to a code. "#" matches a single segment made only of digits, so
     * "tb_playorder/12" gives 1 and "tb_playorder/abc" gives no match.
     */
    @Override
    public boolean onCreate() {
        // NO_MATCH is the code match returns for the bare authority and for any path not added
        // below. query turns that into an IllegalArgumentException, while the write methods fall
        // through their switches.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_playorder", 0);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_playorder/#", 1);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_cacheindex", 2);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_cacheindex/#", 3);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_lyrics", 4);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_lyrics/#", 5);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_album", 6);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_album/#", 7);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_artist", 8);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_artist/#", 9);

        // Rating rows are keyed by f_rating_id rather than _id. The row forms 11, 17 and 21 filter
        // on that column in query, update and delete alike.
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_rating", 10);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_rating/#", 11);
        // RatingIndex and RatingOrder are not tables but joins that query builds: tb_cacheindex or
        // tb_playorder joined with tb_rating. Only reads can use them.
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "RatingIndex", 12);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "RatingIndex/#", 13);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "RatingOrder", 14);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "RatingOrder/#", 15);

        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_album_rating", 16);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_album_rating/#", 17);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder",
                "AlbumRatingIndex", 18);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder",
                "AlbumRatingIndex/#", 19);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_artist_rating", 20);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_artist_rating/#", 21);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder",
                "ArtistRatingIndex", 22);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder",
                "ArtistRatingIndex/#", 23);
        // For Ampache data, only the collection forms of album (24) and artist (26) carry a rating
        // join in query. Their row forms read the plain table. Songs join tb_rating in both forms,
        // 28 and 29.
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_ampache_album", 24);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_ampache_album/#", 25);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_ampache_artist", 26);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_ampache_artist/#", 27);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_ampache_song", 28);
        uriMatcher.addURI("jp.co.melvovo.android.localplayer.playorder", "tb_ampache_song/#", 29);

        return true;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI, so ContentResolver.getType returns null for every
        // path of this provider.
        return null;
    }

    /*
     * (非 Javadoc) Uriの解析と戻り値以外はSQLiteDataBaseと同じです。
     *
     * @see android.content.ContentProvider#query(android.net.Uri,
     * java.lang.String[], java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // SQLiteQueryBuilderは、SQL文の作成をサポートしてくれます。
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // groupBy and having come only from URI query parameters, because the ContentProvider
        // query signature has no slot for them. For example, albumUri with "?groupBy=f_album"
        // appended yields GROUP BY f_album. When the parameters are absent, both stay null, which
        // means no grouping and no HAVING filter.
        String groupBy = null;
        String having = null;
        if (uri.getQueryParameter("groupBy") != null) {
            groupBy = uri.getQueryParameter("groupBy");
        }
        if (uri.getQueryParameter("having") != null) {
            having = uri.getQueryParameter("having");
        }
        // Only the presence of the notify parameter is tested, so any value, even an empty one,
        // turns notification on. Without it the cursor gets no notification URI and is not
        // registered for change notifications.
        boolean notify = false;
        if (uri.getQueryParameter("notify") != null) {
            notify = true;
        }
        /*
         * クエリする対象のテーブルをセットします。
         */
        Cursor cursor;
        // Picks the table or join expression and, for row codes, a key filter. appendWhere puts
        // its text into the WHERE clause, ANDed with the caller's selection. The last path segment
        // is spliced into that text as is; "#" in the matcher admits only digits there. Example:
        // ratingUri/9 gives code 11 and WHERE f_rating_id=9 on tb_rating.
        switch (uriMatcher.match(uri)) {
            case 0:
                builder.setTables("tb_playorder");
                break;
            // Row form. The caller's projection, selection and sortOrder still apply on top of the
            // _id filter, so a selection that excludes this row gives an empty cursor.
            case 1:
                builder.setTables("tb_playorder");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 2:
                builder.setTables("tb_cacheindex");
                break;
            case 3:
                builder.setTables("tb_cacheindex");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 4:
                builder.setTables("tb_lyrics");
                break;
            case 5:
                builder.setTables("tb_lyrics");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 6:
                builder.setTables("tb_album");
                break;
            case 7:
                builder.setTables("tb_album");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 8:
                builder.setTables("tb_artist");
                break;
            case 9:
                builder.setTables("tb_artist");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 10:
                builder.setTables("tb_rating");
                break;
            // Track ratings use f_rating_id as their key, matching the filter that delete and
            // update use for code 11.
            case 11:
                builder.setTables("tb_rating");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("f_rating_id="
                        + uri.getLastPathSegment());
                break;

            case 12:
                // The LEFT OUTER JOIN keeps every cache-index entry, with NULL rating columns when
                // no tb_rating row has the same URI. A rating with no cached entry is left out. If
                // several rating rows share one f_rating_uri, the entry appears once per rating.
                builder.setTables("tb_cacheindex LEFT OUTER JOIN "
                        + "tb_rating ON "
                        + "tb_cacheindex.f_uri = "
                        + "tb_rating.f_rating_uri");
                break;
            // Same join as code 12, narrowed to one row by the _id taken from the last path
            // segment.
            case 13:
                builder.setTables("tb_cacheindex LEFT OUTER JOIN "
                        + "tb_rating ON "
                        + "tb_cacheindex.f_uri = "
                        + "tb_rating.f_rating_uri");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 14:
                // Pairs each play-order entry with the tb_rating row of the same URI, so the
                // caller's sortOrder and selection can refer to rating columns. Entries with no
                // rating keep NULLs there.
                builder.setTables("tb_playorder LEFT OUTER JOIN "
                        + "tb_rating ON "
                        + "tb_playorder.f_uri = "
                        + "tb_rating.f_rating_uri");
                break;
            case 15:
                builder.setTables("tb_playorder LEFT OUTER JOIN "
                        + "tb_rating ON "
                        + "tb_playorder.f_uri = "
                        + "tb_rating.f_rating_uri");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

                // album rating
            case 16:
                // Album ratings, like track ratings, use f_rating_id as the row key in code 17.
                builder.setTables("tb_album_rating");
                break;
            case 17:
                builder.setTables("tb_album_rating");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("f_rating_id="
                        + uri.getLastPathSegment());
                break;

            case 18:
                // An album matches a rating only when both album name and artist agree. Two albums
                // with the same title by different artists therefore pick up separate ratings.
                // Albums without a rating still appear, with NULL rating columns.
                builder.setTables("tb_album LEFT OUTER JOIN "
                        + "tb_album_rating ON "
                        + "tb_album.f_album = "
                        + "tb_album_rating.f_rating_album"
                        + " AND "
                        + "tb_album.f_artist = "
                        + "tb_album_rating.f_rating_artist");
                break;
            case 19:
                builder.setTables("tb_album LEFT OUTER JOIN "
                        + "tb_album_rating ON "
                        + "tb_album.f_album = "
                        + "tb_album_rating.f_rating_album"
                        + " AND "
                        + "tb_album.f_artist = "
                        + "tb_album_rating.f_rating_artist");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

                // artist rating
            case 20:
                // Artist ratings use f_rating_id as their row key in code 21, the same as the
                // other rating tables.
                builder.setTables("tb_artist_rating");
                break;
            case 21:
                builder.setTables("tb_artist_rating");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("f_rating_id="
                        + uri.getLastPathSegment());
                break;

            case 22:
                // Artists match their ratings by f_artist alone, so every tb_artist row with the
                // same name shares one rating row.
                builder.setTables("tb_artist LEFT OUTER JOIN "
                        + "tb_artist_rating ON "
                        + "tb_artist.f_artist = "
                        + "tb_artist_rating."
                        + "f_rating_artist");
                break;
            case 23:
                builder.setTables("tb_artist LEFT OUTER JOIN "
                        + "tb_artist_rating ON "
                        + "tb_artist.f_artist = "
                        + "tb_artist_rating."
                        + "f_rating_artist");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 24:
                // Ampache albums join the same tb_album_rating table as the local tb_album join,
                // matched on f_name and f_artist. A local album and an Ampache album with equal
                // name and artist therefore show the same rating row.
                builder.setTables("tb_ampache_album LEFT OUTER JOIN "
                        + "tb_album_rating ON "
                        + "tb_ampache_album.f_name = "
                        + "tb_album_rating.f_rating_album"
                        + " AND "
                        + "tb_ampache_album.f_artist = "
                        + "tb_album_rating.f_rating_artist");
                break;
            case 25:
                // The row form reads tb_ampache_album alone, without the rating join, so its
                // cursor has no rating columns.
                builder.setTables("tb_ampache_album");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 26:
                // Ampache artists reuse tb_artist_rating, matching f_name against f_rating_artist.
                // A local artist of the same name shows the same rating.
                builder.setTables("tb_ampache_artist LEFT OUTER JOIN "
                        + "tb_artist_rating ON "
                        + "tb_ampache_artist.f_name"
                        + " = "
                        + "tb_artist_rating."
                        + "f_rating_artist");
                break;
            case 27:
                // As with code 25, the row form reads the plain table, so rating columns are
                // absent from its cursor.
                builder.setTables("tb_ampache_artist");
                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 28:
                // Songs match track ratings by URI, the same key that the cache-index and
                // play-order joins use. A rating stored for a URI therefore shows in every view
                // that contains that URI.
                builder.setTables("tb_ampache_song LEFT OUTER JOIN "
                        + "tb_rating ON "
                        + "tb_ampache_song.f_uri = "
                        + "tb_rating.f_rating_uri");
                break;
            case 29:
                // Unlike the album and artist row forms, the song row form keeps the rating join.
                builder.setTables("tb_ampache_song LEFT OUTER JOIN "
                        + "tb_rating ON "
                        + "tb_ampache_song.f_uri = "
                        + "tb_rating.f_rating_uri");

                // IDが指定されている場合は、その行だけを返すようにします。
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            // An unmatched URI fails here, before any database work. Insert, update and delete do
            // not throw for such URIs; they return null or 0.
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        // クエリメソッドを呼び出して、カーソルを取得します。
        // これ以降は、SQLiteのまったく同じインタフェースで使用できます。
        cursor = builder.query(getOpenHelper().getReadableDatabase(), projection, selection,
                selectionArgs, groupBy, having, sortOrder);
        // The notification URI is the full request URI. Insert, update and delete in this class
        // issue no notifyChange, so this cursor hears a change only if notifyChange is called on a
        // matching URI.
        if (notify) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        // The cursor comes back unread, and the caller owns it and must close it.
        return cursor;
    }

    /*
     * (非 Javadoc) Uriの解析と戻り値以外はSQLiteDataBaseと同じです。
     *
     * @see android.content.ContentProvider#delete(android.net.Uri,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        // Starts at 0, so any code without a case returns 0 without touching the database. That
        // covers the join paths 12 to 15, 18, 19, 22 and 23, as well as URIs the matcher rejects.
        int count = 0;
        switch (uriMatcher.match(uri)) {
            // Collection forms pass the caller's where and selectionArgs straight to
            // SQLiteDatabase.delete. A null where removes every row of the table.
            case 0:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                count = getOpenHelper().getWritableDatabase().delete("tb_playorder",
                        where, selectionArgs);
                break;
            // Row forms ignore where and selectionArgs and bind the id parsed from the last
            // segment as a ? argument. Example: playOrderUri/42 deletes the row with _id 42 and
            // returns 1, or returns 0 if no such row exists.
            case 1:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                final long playOrderId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().delete("tb_playorder",
                        "_id = ?", new String[] {
                            Long.toString(playOrderId)
                        });
                break;

            case 2:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                count = getOpenHelper().getWritableDatabase().delete("tb_cacheindex",
                        where, selectionArgs);
                break;
            case 3:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                final long cacheIndexId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().delete("tb_cacheindex",
                        "_id = ?", new String[] {
                            Long.toString(cacheIndexId)
                        });
                break;

            case 4:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                count = getOpenHelper().getWritableDatabase().delete("tb_lyrics",
                        where, selectionArgs);
                break;
            case 5:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                final long lyricsId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().delete("tb_lyrics",
                        "_id = ?", new String[] {
                            Long.toString(lyricsId)
                        });
                break;

            case 6:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                count = getOpenHelper().getWritableDatabase().delete("tb_album",
                        where, selectionArgs);
                break;
            case 7:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                final long albumId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().delete("tb_album",
                        "_id = ?", new String[] {
                            Long.toString(albumId)
                        });
                break;

            case 8:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                count = getOpenHelper().getWritableDatabase().delete("tb_artist",
                        where, selectionArgs);
                break;
            case 9:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                final long artistId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().delete("tb_artist",
                        "_id = ?", new String[] {
                            Long.toString(artistId)
                        });
                break;

            case 10:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                count = getOpenHelper().getWritableDatabase().delete("tb_rating",
                        where, selectionArgs);
                break;
            // Track ratings are deleted by f_rating_id, the same key that query filters on for
            // code 11.
            case 11:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                final long ratingId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().delete("tb_rating",
                        "f_rating_id = ?", new String[] {
                            Long.toString(ratingId)
                        });
                break;

                // album rating
            case 16:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                count = getOpenHelper().getWritableDatabase().delete("tb_album_rating",
                        where, selectionArgs);
                break;
            // The album rating row form deletes by f_rating_id; album names in tb_album are
            // untouched.
            case 17:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                final long albumRatingId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().delete("tb_album_rating",
                        "f_rating_id = ?", new String[] {
                            Long.toString(albumRatingId)
                        });
                break;
            // artist rating
            case 20:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                count = getOpenHelper().getWritableDatabase().delete("tb_artist_rating",
                        where, selectionArgs);
                break;
            case 21:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                final long artistRatingId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().delete(
                        "tb_artist_rating",
                        "f_rating_id = ?", new String[] {
                            Long.toString(artistRatingId)
                        });
                break;

            // Ampache deletes remove rows only from the plain Ampache tables. The rating rows that
            // query joins to them stay in place.
            case 24:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                count = getOpenHelper().getWritableDatabase().delete("tb_ampache_album",
                        where, selectionArgs);
                break;
            case 25:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                final long ampacheAlbumId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().delete(
                        "tb_ampache_album",
                        "_id = ?", new String[] {
                            Long.toString(ampacheAlbumId)
                        });
                break;
            case 26:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                count = getOpenHelper().getWritableDatabase().delete("tb_ampache_artist",
                        where, selectionArgs);
                break;
            case 27:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                final long ampacheArtistId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().delete(
                        "tb_ampache_artist",
                        "_id = ?", new String[] {
                            Long.toString(ampacheArtistId)
                        });
                break;
            case 28:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                count = getOpenHelper().getWritableDatabase().delete("tb_ampache_song",
                        where, selectionArgs);
                break;
            case 29:
                // マッチングした場合は指定したテーブルに対して、SQLのDELETE文を発行します。
                final long ampacheSongId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().delete("tb_ampache_song",
                        "_id = ?", new String[] {
                            Long.toString(ampacheSongId)
                        });
                break;
        }

        // SQLを実行した結果のリターン値の受け取り＝影響のあった行数を取得します。
        return count;
    }

    /*
     * (非 Javadoc) Uriの解析と戻り値以外はSQLiteDataBaseと同じです。
     *
     * @see android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays null for any code without a case, and null is what the caller then receives. That
        // covers every row form, the join paths and unknown URIs.
        Uri newUri = null;

        // Only collection codes insert. The new row id from SQLiteDatabase.insert is appended to
        // the matching public URI; for example, a new tb_lyrics row with id 15 returns
        // lyricsUri/15. insert reports failure as -1, which yields a URI ending in /-1 instead of
        // null.
        switch (uriMatcher.match(uri)) {
            // マッチングした場合は指定したテーブルに対して、SQLのINSERT文を発行します。
            case 0:
                long playOrderId = getOpenHelper().getWritableDatabase().insert(
                        "tb_playorder", null, values);
                newUri = ContentUris.withAppendedId(playOrderUri, playOrderId);
                break;
            case 2:
                long cacheIndexId = getOpenHelper().getWritableDatabase().insert(
                        "tb_cacheindex", null, values);
                newUri = ContentUris.withAppendedId(cacheIndexUri, cacheIndexId);
                break;
            case 4:
                long lyricsId = getOpenHelper().getWritableDatabase().insert(
                        "tb_lyrics", null, values);
                newUri = ContentUris.withAppendedId(lyricsUri, lyricsId);
                break;
            case 6:
                long albumId = getOpenHelper().getWritableDatabase().insert(
                        "tb_album", null, values);
                newUri = ContentUris.withAppendedId(albumUri, albumId);
                break;
            case 8:
                long artistId = getOpenHelper().getWritableDatabase().insert(
                        "tb_artist", null, values);
                newUri = ContentUris.withAppendedId(artistUri, artistId);
                break;
            // The URI returned for a rating carries the new row id that SQLiteDatabase.insert
            // reports. The row forms for this table look rows up by f_rating_id.
            case 10:
                long ratingId = getOpenHelper().getWritableDatabase().insert(
                        "tb_rating", null, values);
                newUri = ContentUris.withAppendedId(ratingUri, ratingId);
                break;

            // album rating
            case 16:
                long albumRatingId = getOpenHelper().getWritableDatabase().insert(
                        "tb_album_rating", null, values);
                newUri = ContentUris.withAppendedId(albumRatingUri, albumRatingId);
                break;

            // artist rating
            case 20:
                long artistRatingId = getOpenHelper().getWritableDatabase().insert(
                        "tb_artist_rating", null, values);
                newUri = ContentUris.withAppendedId(artistRatingUri, artistRatingId);
                break;

            // Ampache inserts write only the plain table and create no rating row. The rating
            // columns of a query join stay NULL until a matching rating is inserted through
            // albumRatingUri, artistRatingUri or ratingUri.
            case 24:
                long ampacheAlbumId = getOpenHelper().getWritableDatabase().insert(
                        "tb_ampache_album", null, values);
                newUri = ContentUris.withAppendedId(ampacheAlbumUri, ampacheAlbumId);
                break;
            case 26:
                long ampacheArtistId = getOpenHelper().getWritableDatabase().insert(
                        "tb_ampache_artist", null, values);
                newUri = ContentUris.withAppendedId(ampacheArtistUri, ampacheArtistId);
                break;
            case 28:
                long ampacheSongId = getOpenHelper().getWritableDatabase().insert(
                        "tb_ampache_song", null, values);
                newUri = ContentUris.withAppendedId(ampacheSongUri, ampacheSongId);
                break;
        }

        // このINSERT文を発行した結果のIDは、ContentUrisを経由して、Uriに付加されます。
        return newUri;
    }

    /*
     * (非 Javadoc) Uriの解析と戻り値以外はSQLiteDataBaseと同じです。
     *
     * @see android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // UPDATE文を発行した結果の行数を格納するための変数です。
        int count = 0;

        // Collection codes apply the caller's where and whereArgs, and a null where updates every
        // row of the table. count stays 0 for codes without a case, the join paths included.
        switch (uriMatcher.match(uri)) {
            case 0:
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_playorder", values, where, whereArgs);
                break;
            // Row forms bind the parsed id and ignore where and whereArgs, while values still
            // decides which columns change. Example: albumUri/3 with values holding f_album sets
            // that column on the row with _id 3 only, and returns 1.
            case 1:
                // マッチングした場合は指定したテーブルに対して、SQLのUPDATE文を発行します。
                final long playOrderId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_playorder", values, "_id = ?",
                        new String[] {
                            Long.toString(playOrderId)
                        });
                break;

            case 2:
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_cacheindex", values, where, whereArgs);
                break;
            case 3:
                // マッチングした場合は指定したテーブルに対して、SQLのUPDATE文を発行します。
                final long cacheIndexId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_cacheindex", values,
                        "_id = ?", new String[] {
                            Long.toString(cacheIndexId)
                        });
                break;

            case 4:
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_lyrics", values, where, whereArgs);
                break;
            case 5:
                // マッチングした場合は指定したテーブルに対して、SQLのUPDATE文を発行します。
                final long lyricsId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().update("tb_lyrics",
                        values, "_id = ?", new String[] {
                            Long.toString(lyricsId)
                        });
                break;

            case 6:
                count = getOpenHelper().getWritableDatabase().update("tb_album",
                        values, where, whereArgs);
                break;
            case 7:
                // マッチングした場合は指定したテーブルに対して、SQLのUPDATE文を発行します。
                final long albumId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().update("tb_album",
                        values, "_id = ?", new String[] {
                            Long.toString(albumId)
                        });
                break;

            case 8:
                count = getOpenHelper().getWritableDatabase().update("tb_artist",
                        values, where, whereArgs);
                break;
            case 9:
                // マッチングした場合は指定したテーブルに対して、SQLのUPDATE文を発行します。
                final long artistId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().update("tb_artist",
                        values, "_id = ?", new String[] {
                            Long.toString(artistId)
                        });
                break;

            case 10:
                count = getOpenHelper().getWritableDatabase().update("tb_rating",
                        values, where, whereArgs);
                break;
            // Track ratings are updated by f_rating_id, the same key that query and delete use for
            // code 11.
            case 11:
                // マッチングした場合は指定したテーブルに対して、SQLのUPDATE文を発行します。
                final long ratingId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().update("tb_rating",
                        values, "f_rating_id = ?", new String[] {
                            Long.toString(ratingId)
                        });
                break;

            // album rating
            case 16:
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_album_rating", values, where, whereArgs);
                break;
            case 17:
                // マッチングした場合は指定したテーブルに対して、SQLのUPDATE文を発行します。
                final long albumRatingId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_album_rating",
                        values, "f_rating_id = ?", new String[] {
                            Long.toString(albumRatingId)
                        });
                break;

            // artist rating
            case 20:
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_artist_rating", values, where, whereArgs);
                break;
            case 21:
                // マッチングした場合は指定したテーブルに対して、SQLのUPDATE文を発行します。
                final long artistRatingId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_artist_rating",
                        values, "f_rating_id = ?", new String[] {
                            Long.toString(artistRatingId)
                        });
                break;

            // Ampache album updates change tb_ampache_album only, not the album rating row that
            // query joins to it.
            case 24:
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_ampache_album", values, where, whereArgs);
                break;
            case 25:
                // マッチングした場合は指定したテーブルに対して、SQLのUPDATE文を発行します。
                final long ampacheAlbumId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_ampache_album",
                        values, "_id = ?", new String[] {
                            Long.toString(ampacheAlbumId)
                        });
                break;
            case 26:
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_ampache_artist", values, where, whereArgs);
                break;
            case 27:
                final long ampacheArtistId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_ampache_artist",
                        values, "_id = ?", new String[] {
                            Long.toString(ampacheArtistId)
                        });
                break;
            case 28:
                count = getOpenHelper().getWritableDatabase().update(
                        "tb_ampache_song", values, where, whereArgs);
                break;
            case 29:
                // マッチングした場合は指定したテーブルに対して、SQLのUPDATE文を発行します。
                final long ampacheSongId = ContentUris.parseId(uri);
                count = getOpenHelper().getWritableDatabase().update("tb_ampache_song",
                        values, "_id = ?", new String[] {
                            Long.toString(ampacheSongId)
                        });
                break;
        }

        // The number of rows SQLite changed. It is also 0 when the URI matched no case or the
        // filter matched no row.
        return count;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.content.ContentProvider#applyBatch(java.util.ArrayList)
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // result stays null only if super.applyBatch throws, and in that case the exception leaves
        // this method, not null.
        ContentProviderResult[] result = null;
        // Takes the same handle that insert, update and delete reach through getOpenHelper.
        // SQLiteOpenHelper hands back its cached database, so the operations dispatched below run
        // inside this transaction.
        final SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            db.beginTransaction();
            // Runs the operations in list order, calling this provider's insert, update or delete
            // for each. It throws OperationApplicationException when an operation's expected count
            // is not met.
            result = super.applyBatch(operations);
            // Reached only if every operation succeeded. When an exception skips this line,
            // endTransaction rolls back everything the batch had already written.
            db.setTransactionSuccessful();
        } finally {
            // Runs on both paths, committing or rolling back, so the database is not left inside
            // an open transaction.
            db.endTransaction();
        }
        return result;
    }

    /**
     * Creates the helper on the first call and returns the same instance afterwards. Every
     * database path funnels through here, so all of them share one helper. getContext is already
     * set by the time any provider method runs.
     */
    private SQLiteOpenHelper getOpenHelper() {
        if (openHelper == null) {
            openHelper = new PlayOrderSQLiteOpenHelper(getContext());
        }
        return openHelper;
    }
}
