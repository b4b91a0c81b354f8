/*
 * Keeps per-track play, skip and rating records, album and artist ratings, lyrics, the album and
 * artist index and the cache index in step through the content provider's URIs, using static
 * methods that each take a Context. Most writers follow one pattern: query for the matching row's
 * id, then either update that id or insert a fresh row, closing the cursor in a finally block. The
 * rating readers insert an empty placeholder row when nothing matches, so reading has a write side
 * effect. Tag scanning tries MediaMetadataRetriever first and falls back to MyID3 when no title
 * was found. The resulting Cache is then inserted directly, queued into a ContentProviderOperation
 * list for a later batch, or upserted. Changes the UI must reflect are posted on the default
 * EventBus as UpdateRatingEvent or UpdateCacheEvent.
 */
package jp.co.melvovo.android.localplayer.db;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.BaseColumns;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.cachelist.UpdateCacheEvent;
import jp.co.melvovo.android.localplayer.fragment.playorder.UpdateRatingEvent;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

/**
 * Holds no instance state; every method is static and reads or writes through
 * context.getContentResolver(), so the methods share nothing beyond the provider's tables.
 */
public class CacheIndexHelper {
    /**
     * Log tag built from the simple class name and used by the LogUtil.debug calls below.
     */
    private static final String TAG = CacheIndexHelper.class.getSimpleName();

    /**
     * 再生回数を記録する。
     * 
     * @param context
     *            コンテキスト
     * @param itrack
     *            トラック
     */
    public static void recordPlay(final Context context, final ITrack itrack) {
        // A null track is ignored; nothing is queried, written or posted.
        if (itrack != null) {
            // Setting is read on each call, so a change to the smart rating option takes effect on
            // the next play.
            Setting setting = new Setting(context);
            ContentValues values = new ContentValues();
            Cursor cursor = null;
            // -1 is the "no rating change" sentinel: it stays -1 unless smart rating is on, and
            // the finally block posts an UpdateRatingEvent only when rating is 0 or more.
            float rating = -1;
            try {
                // Rows are matched by the exact path string. The projection order fixes the
                // indexes read below: 0 id, 1 play count, 2 skip count, 3 rating.
                cursor = context.getContentResolver().query(PlayOrderContentProvider.ratingUri,
                        new String[] { 
                        "f_rating_id",
                        "f_play_count",
                        "f_skip_count",
                        "f_rating",
                        }, "f_rating_uri = ?",
                        new String[] {itrack.getPath() }, null);
                // Only the first matching row is read and updated; any other rows with the same
                // path are left untouched.
                if (cursor != null && cursor.moveToFirst()) {
                    Long id = cursor.getLong(0);
                    int pcnt = cursor.getInt(1);
                    values.put("f_play_count", pcnt + 1);
                    if(setting.isShowSmartRating()) {
                        float score = cursor.getFloat(3);
                        // Each play raises the stored rating by one, clamped to 0..5. For example,
                        // a stored 4.5 gives min(5, 5.5) = 5, and a stored 2 gives 3.
                        rating = Math.min(5f, Math.max(0, score + 1));
                        values.put("f_rating", rating);
                    }
                    // The update targets the row id appended to the rating URI, so only the
                    // columns in values change and f_skip_count keeps its stored value.
                    context.getContentResolver().update(ContentUris.withAppendedId(PlayOrderContentProvider.ratingUri, id),
                            values, null, null);
                } else {
                    // The first play of a path creates the row with a play count of 1; with smart
                    // rating on, the starting rating is 1, which is also the value posted.
                    values.put("f_rating_uri", itrack.getPath());
                    values.put("f_play_count", 1);
                    if(setting.isShowSmartRating()) {
                        rating = 1;
                        values.put("f_rating", 1);
                    }
                    context.getContentResolver().insert(PlayOrderContentProvider.ratingUri, values);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Because this runs in finally, the event is also posted when the update or insert
                // throws after the rating was computed; the exception still propagates afterwards.
                if(rating >= 0) {
                    // The event pairs a one-element set holding this track's path with the new
                    // rating value.
                    HashSet<String> uris = new HashSet<String>();
                    uris.add(itrack.getPath());
                    EventBus.getDefault().post(new UpdateRatingEvent(uris, rating));
                }
            }
        }
    }

    /**
     * スキップ回数を記録する。<br>
     * スキップ+-機能がオンの場合、スキップ時に即スコアが下がります。<br>
     * 
     * @param context
     * @param itrack
     * @param position
     */
    public static void recordSkip(final Context context, final ITrack itrack,
            final long position) {
        // Mirrors recordPlay but bumps f_skip_count instead; a null track does nothing.
        if (itrack != null) {
            Setting setting = new Setting(context);
            ContentValues values = new ContentValues();
            Cursor cursor = null;
            float rating = -1;
            try {
                cursor = context.getContentResolver().query(
                        PlayOrderContentProvider.ratingUri, 
                        new String[] {
                                "f_rating_id",
                                "f_play_count",
                                "f_skip_count",
                                "f_rating",
                        }, "f_rating_uri = ?",
                        new String[] {itrack.getPath() }, null);
                // Only the first matching row is read; its skip count (index 2) and its rating
                // (index 3) are used.
                if (cursor != null && cursor.moveToFirst()) {
                    Long id = cursor.getLong(0);
                    int scnt = cursor.getInt(2);
                    values.put("f_skip_count", scnt + 1);
                    // The rating drops only when all three hold: smart rating is on, position is
                    // below 5000, and the track's getDateModified() exceeds 10000. A skip at
                    // position 7000, or one on a track whose value is 10000 or less, only counts
                    // the skip.
                    if (setting.isShowSmartRating() && position < 5000 && itrack.getDateModified() > 10000) {
                        //スキップ+-機能。スキップで5秒以内にスキップかつ曲の長さが10秒より長い。
                        float score = cursor.getFloat(3);
                        // Lowered by one and clamped to 0..5. A stored 0.5 becomes max(0, -0.5) =
                        // 0, and a stored 3 becomes 2.
                        rating = Math.min(5f, Math.max(0, score - 1));
                        values.put("f_rating", rating);
                    }
                    context.getContentResolver().update(ContentUris.withAppendedId(PlayOrderContentProvider.ratingUri, id),
                            values, null, null);
                } else {
                    // A first skip creates the row with a skip count of 1 and no rating, even with
                    // smart rating on. Rating then stays -1, so no event is posted for it.
                    values.put("f_rating_uri", itrack.getPath());
                    values.put("f_skip_count", 1);
                    context.getContentResolver().insert(PlayOrderContentProvider.ratingUri, values);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Same sentinel rule as recordPlay: the event is posted only when the rating
                // branch ran.
                if(rating >= 0) {
                    HashSet<String> uris = new HashSet<String>();
                    uris.add(itrack.getPath());
                    EventBus.getDefault().post(new UpdateRatingEvent(uris, rating));
                }
            }
        }
    }

    /**
     * 指定URIの評価値を変更します。
     * 
     * @param context
     * @param url
     * @param value
     */
    public static void setRatingByUri(final Context context, final String url, final float value) {
        // Upserts the track rating. The value is written as given, with no clamping and no event,
        // unlike recordPlay and recordSkip.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(PlayOrderContentProvider.ratingUri, 
                            new String[] { "f_rating_id" },
                            "f_rating_uri = ?", new String[] { url }, null);
            // When several rows share the URL, only the first is updated.
            if (cursor != null && cursor.moveToFirst()) {
                /* データが存在する */
                Long id = cursor.getLong(0);
                ContentValues values = new ContentValues();
                values.put("f_rating", value);
                context.getContentResolver().update(
                        ContentUris.withAppendedId(PlayOrderContentProvider.ratingUri,
                                id), values, null, null);
            } else {
                /* 新規追加 */
                ContentValues values = new ContentValues();
                // New rows get only the URI and the rating; play and skip counts are left to
                // whatever the table supplies.
                values.put("f_rating_uri", url);
                values.put("f_rating", value);
                context.getContentResolver().insert(PlayOrderContentProvider.ratingUri, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 指定されたURIの評価値を取得します。
     * 
     * @param context
     * @param uri
     * @return 評価値
     */
    public static float getRatingByUri(final Context context, final String uri) {
        // Returns the stored rating of the first row matching the exact URI string, or 0 when none
        // exists.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(PlayOrderContentProvider.ratingUri, 
                            new String[] { "f_rating" },
                            "f_rating_uri = ?", new String[] { uri }, null);
            if (cursor != null && cursor.moveToFirst()) {
                /* データが存在する */
                return cursor.getFloat(0);
            } else {
                /* レコードの挿入のみ行う */
                ContentValues values = new ContentValues();
                values.put("f_rating_uri", uri);
                context.getContentResolver().insert(PlayOrderContentProvider.ratingUri, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only after the else branch, which covers both a null cursor and no match; in
        // both cases a placeholder row has been inserted first.
        return 0;
    }

    /**
     * 指定されたArtist/Albumの評価値を変更します。
     * 
     * @param context
     * @param album
     * @param artist
     * @param value
     */
    public static void setRatingByAlbumArtist(final Context context, final String album,
            final String artist, final float value) {
        // Album and artist are matched and stored exactly as passed, with no normalizeName call.
        // Callers must therefore pass the same form that getRatingByAlbumArtist looks up.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(PlayOrderContentProvider.albumRatingUri,
                            new String[] { "f_rating_id" },
                            "f_rating_album = ? AND f_rating_artist = ?",
                            new String[] { album, artist },
                            null);
            // Only the first matching row is updated.
            if (cursor != null && cursor.moveToFirst()) {
                Long id = cursor.getLong(0);
                /* データが存在する */
                ContentValues values = new ContentValues();
                values.put("f_rating", value);
                context.getContentResolver().update(
                        ContentUris.withAppendedId(PlayOrderContentProvider.albumRatingUri,
                                id), values, null, null);
            } else {
                /* 新規追加 */
                ContentValues values = new ContentValues();
                // New rows carry the album, the artist and the rating.
                values.put("f_rating_album", album);
                values.put("f_rating_artist", artist);
                values.put("f_rating", value);
                context.getContentResolver().insert(PlayOrderContentProvider.albumRatingUri, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 指定されたAlbum/Artistの評価値を取得します。
     * 
     * @param context
     * @param album
     * @param artist
     * @return 評価値
     */
    public static float getRatingByAlbumArtist(final Context context, final String album, final String artist) {
        // A null album returns 0 at once, without querying or inserting.
        if(album == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            // The artist is normalized before matching and before any placeholder insert, so every
            // input that normalizeName maps to the same string shares one row.
            String venidorArtist = MiscUtils.normalizeName(artist);
            cursor = context.getContentResolver()
                    .query(PlayOrderContentProvider.albumRatingUri, 
                            new String[] { 
                                    "f_rating"
                            },
                            "f_rating_album = ? AND f_rating_artist = ?",
                            new String[] { 
                                    album,
                                    venidorArtist }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getFloat(0);
            } else {
                /* レコードの挿入のみ行う */
                ContentValues values = new ContentValues();
                values.put("f_rating_album", album);
                values.put("f_rating_artist", venidorArtist);
                context.getContentResolver().insert(PlayOrderContentProvider.albumRatingUri, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * 指定されたArtistの評価値を変更します。
     * 
     * @param context
     * @param artist
     * @param value
     */
    public static void setRatingByArtist(final Context context, final String artist, final float value) {
        // Upserts the artist rating. The artist string is matched and stored as passed, whereas
        // getRatingByArtist looks up the normalized form.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(PlayOrderContentProvider.artistRatingUri, 
                            new String[] { "f_rating_id"
                            },
                            "f_rating_artist = ?",
                            new String[] { 
                                    artist }, null);
            // Only the first row whose artist matches is updated.
            if (cursor != null && cursor.moveToFirst()) {
                Long id = cursor.getLong(0);
                /* データが存在する */
                ContentValues values = new ContentValues();
                values.put("f_rating", value);
                context.getContentResolver().update(
                        ContentUris.withAppendedId(PlayOrderContentProvider.artistRatingUri,
                                id), values, null, null);
            } else {
                /* 新規追加 */
                ContentValues values = new ContentValues();
                // A new row holds the artist and the given rating; neither branch posts an event.
                values.put("f_rating_artist", artist);
                values.put("f_rating", value);
                context.getContentResolver().insert(PlayOrderContentProvider.artistRatingUri, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 指定されたArtistの評価値を取得します。
     * @param context
     * @param artist
     * @return 評価値
     */
    public static float getRatingByArtist(final Context context, final String artist) {
        // A null artist returns 0 without touching the provider.
        if(artist == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            // Normalized once and used both as the query argument and as the placeholder's artist,
            // so the two stay consistent.
            String venidorArtist = MiscUtils.normalizeName(artist);
            cursor = context.getContentResolver()
                    .query(PlayOrderContentProvider.artistRatingUri, 
                            new String[] { 
                                    "f_rating"
                            },
                            "f_rating_artist = ?",
                            new String[] { 
                                    venidorArtist }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getFloat(0);
            } else {
                /* レコードの挿入だけ実行 */
                ContentValues values = new ContentValues();
                // Inserts a placeholder row with no rating, so the next lookup for this artist
                // finds a row and returns its stored f_rating.
                values.put("f_rating_artist", venidorArtist);
                context.getContentResolver().insert(PlayOrderContentProvider.artistRatingUri, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached after the placeholder branch; the placeholder's rating is not read back.
        return 0;
    }

    /**
     * Lyricsを保存します。
     * @param context
     * @param uri
     * @param lyrics
     */
    public static void saveLyrics(final Context context, final String uri, final String lyrics) {
        // The lookup and the write are separate provider calls. The id from getLyricsId selects
        // the exact row to update, and -1 means no row exists yet.
        ContentValues values = new ContentValues();
        values.put("f_lyrics", lyrics);
        long id = getLyricsId(context, uri);
        if (id != -1) {
            context.getContentResolver().update(
                    ContentUris.withAppendedId(PlayOrderContentProvider.lyricsUri, id),
                    values, null, null);
        } else {
            // f_uri is added only on insert; an update changes f_lyrics alone and keeps the row's
            // URI.
            values.put("f_uri", uri);
            context.getContentResolver().insert(PlayOrderContentProvider.lyricsUri, values);            
        }
    }
    
    /**
     * idを取得します。
     * @param context
     * @param uri
     * @return
     */
    public static long getLyricsId(final Context context, final String uri) {
        // Returns the _id of the first lyrics row whose f_uri equals the argument, or -1 when the
        // cursor is null or empty.
        Cursor cursor = null;
        try {
            // Adds a limit=1 query parameter to the lyrics URI for the provider to read; the
            // method uses only the first row in any case.
            Uri lyricsUri = PlayOrderContentProvider.lyricsUri.buildUpon().appendQueryParameter("limit", "1").build();
            cursor = context.getContentResolver()
                    .query(lyricsUri, 
                            new String[] { 
                                    "_id",
                            },
                            "f_uri = ?",
                            new String[] { 
                                    uri }, null);
            // On a fresh cursor, moveToNext moves to the first row, the same as moveToFirst.
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
    
    /**
     * 歌詞を取得します。
     * @param context
     * @param uri
     * @return 歌詞
     */
    public static String getLyrics(final Context context, final String uri) {
        // Same lookup as getLyricsId but reads f_lyrics instead; returns null when the cursor is
        // null or empty.
        Cursor cursor = null;
        try {
            Uri lyricsUri = PlayOrderContentProvider.lyricsUri.buildUpon().appendQueryParameter("limit", "1").build();
            cursor = context.getContentResolver()
                    .query(lyricsUri, 
                            new String[] { 
                                    "f_lyrics",
                            },
                            "f_uri = ?",
                            new String[] { 
                                    uri }, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 指定したアルバム・アーティストが存在しない場合はデータを挿入します。<br>
     * いずれかが追加された場合はtrueが返ります。
     * 
     * @param context
     *            コンテキスト
     * @param itrack
     *            トラック
     * @return 実行結果
     */
    public static boolean insertAlbumAndArtistIfMissing(Context context, final ITrack itrack) {
        // retval ends true if either the album row or the artist row was inserted.
        boolean retval = false;
        // The art path comes from the track, or else from the file that
        // Environments.getFileForSource resolves for the track's path. It is stored only on newly
        // inserted rows, never on existing ones.
        String albumArtPath = itrack.getAlbumArtPath();

        // Names are normalized once and used for both lookup and insert, so rows created here
        // match the normalized queries in updateArtwork.
        String albumName = MiscUtils.normalizeName(itrack.getAlbum());
        String artistName = MiscUtils.normalizeName(itrack.getArtist());
        if(MiscUtils.isEmpty(albumArtPath)) {
            File file = Environments.getFileForSource(context, itrack.getPath());
            if(file != null){
                albumArtPath = file.getAbsolutePath();
            }
        }

        // With no album name, no album row is checked or created, but the artist branch still
        // runs.
        if (albumName != null) {
            /* アルバム */
            int cnt = 0;
            String selection;
            String[] selectionArgs;
            if (artistName != null) {
                selection = "f_album = ? AND f_artist = ?";
                selectionArgs = new String[] {
                        albumName, artistName
                };
            } else {
                // An album without an artist is matched with IS NULL because "f_artist = ?" never
                // matches a NULL column; the insert below then leaves f_artist unset.
                selection = "f_album = ? AND f_artist IS NULL";
                selectionArgs = new String[] {
                        albumName
                };
            }
            // cnt is the row count from countRows, which is 0 when the provider returns no cursor.
            cnt = countRows(context, PlayOrderContentProvider.albumUri,
                    selection, selectionArgs);
            if (cnt < 1) {
                ContentValues values = new ContentValues();
                values.put("f_album", albumName);
                if(artistName != null) {
                    values.put("f_artist", artistName);
                }
                if(!MiscUtils.isEmpty(albumArtPath)) {
                    values.put("f_album_art", albumArtPath);
                }
                // f_modified is stamped with the wall-clock time in milliseconds at insert.
                values.put("f_modified", System.currentTimeMillis());
                context.getContentResolver().insert(PlayOrderContentProvider.albumUri,
                        values);
                retval = true;
            } else {
                // An existing album leaves retval false, but the artist branch can still set it to
                // true.
                retval = false;
            }
        }
        // The artist check runs regardless of the album outcome, so one call can add an album, an
        // artist, both or neither.
        if (artistName != null) {
            /* アーティスト */
            String selection = "f_artist = ? ";
            String[] selectionArgs = new String[] {
                    artistName
            };
            // Artist rows are unique per normalized name only; the album plays no part in this
            // check.
            int cnt = countRows(context,
                    PlayOrderContentProvider.artistUri, selection,
                    selectionArgs);
            if (cnt < 1) {
                ContentValues values = new ContentValues();
                values.put("f_artist", artistName);
                if(!MiscUtils.isEmpty(albumArtPath)) {
                    // The artist's art is seeded from the same path as the album art.
                    values.put("f_artist_art", albumArtPath);
                }
                values.put("f_modified", System.currentTimeMillis());
                context.getContentResolver().insert(PlayOrderContentProvider.artistUri,
                        values);
                retval = true;
            }
        }
        return retval;
    }

    /**
     * アルバムアートを更新します。
     * 
     * @param context
     * @param itrack
     * @param albumArt
     */
    public static void updateArtwork(final Context context, final ITrack itrack,
            final String albumArt) {
        // Normalized the same way as in insertAlbumAndArtistIfMissing, so the WHERE clauses hit
        // the rows that method created.
        String albumName = MiscUtils.normalizeName(itrack.getAlbum());
        String artistName = MiscUtils.normalizeName(itrack.getArtist());
        // An empty or null art path changes nothing.
        if (!MiscUtils.isEmpty(albumArt)) {
            if (albumName != null) {
                /* アルバム */
                String selection;
                String[] selectionArgs;
                // The update uses a WHERE clause rather than an id, so every album row matching
                // the name pair is rewritten; IS NULL covers albums stored without an artist.
                if (artistName != null) {
                    selection = "f_album = ? AND f_artist = ?";
                    selectionArgs = new String[] {
                            albumName, artistName
                    };
                } else {
                    selection = "f_album = ? AND f_artist IS NULL";
                    selectionArgs = new String[] {
                            albumName
                    };
                }
                ContentValues values = new ContentValues();
                values.put("f_album_art", albumArt);
                // Both the album update and the artist update refresh f_modified.
                values.put("f_modified", System.currentTimeMillis());
                context.getContentResolver().update(PlayOrderContentProvider.albumUri, values,
                        selection, selectionArgs);
            }
            // Artist art is overwritten with the same path as the album art, so the most recently
            // updated album decides an artist's image.
            if (artistName != null) {
                /* アーティスト */
                ContentValues values = new ContentValues();
                values.put("f_artist_art", albumArt);
                values.put("f_modified", System.currentTimeMillis());
                context.getContentResolver().update(PlayOrderContentProvider.artistUri, values,
                        "f_artist = ? ", new String[] {
                            artistName
                        });
            }
        }
    }

    /**
     * レコード数を返します。
     * 
     * @param context
     *            コンテキスト
     * @param uri
     *            URI
     * @param selection
     *            ＷＨＥＲＥ句
     * @param selectionArgs
     *            バインド変数
     * @return 行数
     */
    public static int countRows(final Context context, final Uri uri, final String selection,
            final String[] selectionArgs) {
        // Works on any provider URI. The count(*) projection expects the provider to pass the
        // projection text into its SQL and return one row holding the total.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {
                "count(*) AS count"
            }, selection, selectionArgs, null);
            // A null cursor or an empty result yields 0.
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns the first cache index row whose f_uri equals uri, loaded into a new Cache, or null
     * when there is no cursor or no row.
     */
    public static Cache findCacheByUri(final Context context, final String uri) {
        Cursor cursor = null;
        try {
            Uri lyricsUri = PlayOrderContentProvider.cacheIndexUri.buildUpon().appendQueryParameter("limit", "1").build();
            cursor = context.getContentResolver()
                    .query(lyricsUri, 
                            null,
                            "f_uri = ?",
                            new String[] { 
                                    uri }, null);
            if(cursor == null) {
                return null;
            }
            if(!cursor.moveToNext()) {
                return null;
            }
            return new Cache().loadFromCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns the _id of the first cache index row for uri, or -1 when none exists;
     * updateCacheFromTrack and scanAndUpsertCache use -1 to choose insert over update.
     */
    public static int getCacheId(final Context context, final String uri) {
        Cursor cursor = null;
        try {
            Uri lyricsUri = PlayOrderContentProvider.cacheIndexUri.buildUpon().appendQueryParameter("limit", "1").build();
            cursor = context.getContentResolver()
                    .query(lyricsUri, 
                            new String[] {
                                    BaseColumns._ID,
                            },
                            "f_uri = ?",
                            new String[] { 
                                    uri }, null);
            if(cursor == null) {
                return -1;
            }
            if(!cursor.moveToNext()) {
                return -1;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Looks up the cache index row for uri, with a limit=1 parameter, and returns it as a Cache,
     * or null when the result is empty.
     */
    public static Cache queryCacheByUri(final Context context, String uri, File file, String encoding,
            List<ContentProviderOperation> oplist) {
        Cursor cursor = null;
        LogUtil.debug(TAG, "getCache");
        try {
            Uri lyricsUri = PlayOrderContentProvider.cacheIndexUri.buildUpon().appendQueryParameter("limit", "1").build();
            cursor = context.getContentResolver()
                    .query(lyricsUri, 
                            null,
                            "f_uri = ?",
                            new String[] { 
                                    uri }, null);
            // The loop body returns on the first row, so at most one row is read.
            while(cursor.moveToNext()) {
                return new Cache().loadFromCursor(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 
     * insert or update cache
     * 
     * @param context
     * @param itrack
     * @param file
     * @return
     */
    public static ContentValues updateCacheFromTrack(final Context context, final ITrack itrack, final File file) {
        // Values start from the track's own fields. Retriever results below override title,
        // artist, album, duration and track when they are non-empty, so the row still holds the
        // track's data if metadata reading fails.
        ContentValues values = new ContentValues();
        values.put("f_uri", itrack.getPath());
        values.put("f_title", itrack.getTitle2());
        // f_album and f_artist hold normalized names for matching, while f_sort_group keeps the
        // raw artist string.
        values.put("f_album", MiscUtils.normalizeName(itrack.getAlbum()));
        values.put("f_artist", MiscUtils.normalizeName(itrack.getArtist()));
        values.put("f_sort_group", itrack.getArtist());
        values.put("f_filepath", file.getAbsolutePath());
        // File.length() returns 0 when the file does not exist.
        values.put("f_filesize", file.length());
        values.put("f_modified", System.currentTimeMillis());
        // Any exception in the block below, including a failed setDataSource, is caught and leaves
        // the track-based values in place.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The encoding comes from the default encoding setting and is passed to MediaMetaInfo
            // for reading tag text.
            String encoding = new Setting(context).getDefaultEncodingValue();
            LogUtil.debug(TAG, "try MediaMetadataRetriever:" + file.getAbsolutePath());
            retriever.setDataSource(file.getAbsolutePath());

            MediaMetaInfo metainfo = new MediaMetaInfo(retriever, file, encoding);
            if(!MiscUtils.isEmpty(metainfo.getTitle())) {
                values.put("f_title", metainfo.getTitle());
            }
            if (!MiscUtils.isEmpty(metainfo.getArtist())) {
                values.put("f_artist", metainfo.getArtist());
                values.put("f_sort_group", metainfo.getArtist());
            }
            if (!MiscUtils.isEmpty(metainfo.getAlbum())) {
                values.put("f_album", MiscUtils.normalizeName(metainfo.getAlbum()));
            }

            String strDuration = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration string is converted by MiscUtils.toInt; 0 counts as "no duration" and
            // leaves f_duration unset at this stage.
            int duration = MiscUtils.toInt(strDuration);
            if (duration != 0) {
                // When getYear() returns 0, the ITrack passed in is changed through setId with the
                // duration, so the caller's object is modified as a side effect.
                if (itrack.getYear() == 0) {
                    itrack.setId(duration);
                }
                values.put("f_duration", duration);
            }
            values.put("f_track", metainfo.getTrackNumber2());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Whatever f_duration the retriever set is replaced here. It becomes the MediaPlayer's
        // duration when getDateModified() is 0 or less, and getDateModified() itself otherwise.
        if (itrack.getDateModified() <= 0) {
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(file.getAbsolutePath());
                // prepare() runs synchronously and blocks until a duration can be reported; an
                // IOException keeps the earlier f_duration.
                mp.prepare();
                long v = mp.getDuration();
                if (itrack.getYear() == 0) {
                    // The long from getDuration is narrowed to int for setId, matching the
                    // retriever branch.
                    itrack.setId((int) v);
                }
                values.put("f_duration", v);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // release() runs in finally, so the player is freed whether or not prepare
                // succeeded.
                mp.release();
            }
        } else {
            values.put("f_duration", itrack.getDateModified());
        }
        // Insert or update is chosen by whether a cache row with this path already exists; -1
        // means none does.
        int id = getCacheId(context, itrack.getPath());
        if(id == -1) {
            //NEW ENTRY
            if (!MiscUtils.isEmpty(itrack.getAlbumArtPath())) {
                // Only new rows get f_albumart from the track. On update, the art is pushed to the
                // album and artist rows through updateArtwork instead, and the cache row's
                // f_albumart keeps its stored value.
                values.put("f_albumart", itrack.getAlbumArtPath());
            }
            context.getContentResolver().insert(
                    PlayOrderContentProvider.cacheIndexUri, values);
            // Runs after the cache insert so that album and artist rows exist for the new entry;
            // the update path calls it too, since changed tags may introduce new names.
            insertAlbumAndArtistIfMissing(context, itrack);
        } else {
            //UPDATE
            context.getContentResolver().update(
                    ContentUris.withAppendedId(PlayOrderContentProvider.cacheIndexUri, id),
                    values, null, null);
            insertAlbumAndArtistIfMissing(context, itrack);
            if (!MiscUtils.isEmpty(itrack.getAlbumArtPath())) {
                updateArtwork(context, itrack, itrack.getAlbumArtPath());
            }
        }

        LogUtil.debug(TAG, "notifyChange cache index");
        // Listeners receive the path of the changed entry, and the same values object is returned
        // so callers can see what was written.
        EventBus.getDefault().post(new UpdateCacheEvent(new String[]{itrack.getPath()}));
        return values;
    }

    /**
     * 指定されたURI/FileからキャッシュIndexを挿入します
     * 
     * @param context
     * @param uri
     * @param file
     * @param encoding
     * @param albumArt
     * @return
     */
    public static Cache scanAndInsertCache(final Context context, String uri, File file, String encoding,
            final String albumArt) {
        // retval records whether a title has been found, which decides between inserting the row
        // and returning null.
        boolean retval = true;
        Cache cache = new Cache();
        cache.setUri(uri);
        // A missing file returns null without any metadata read or insert.
        if (!file.exists()) {
            retval = false;
            cache = null;
        } else {

            // The first pass uses the platform retriever; any exception or an empty title sends
            // the file to the ID3 fallback.
            MediaMetaInfo metainfo = new MediaMetaInfo();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(file.getAbsolutePath());
                metainfo.loadFromRetriever(retriever, file, encoding);
                if (MiscUtils.isEmpty(metainfo.getTitle())) {
                    retval = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                retval = false;
            }

            // タイトルが取得できなかった場合はID3タグから読み込む
            if (!retval) {
                // The second pass reads ID3 tags with MyID3 into the same MediaMetaInfo. Read,
                // encoding and I/O failures are printed and leave retval false.
                MyID3 id3 = new MyID3();
                MusicMetadataSet metaDataSet;
                try {
                    metaDataSet = id3.read(file);
                    if (metaDataSet != null) {
                        MusicMetadata metaData = (MusicMetadata) metaDataSet.getSimplified();
                        if (metaData != null) {
                            metainfo.loadFromMusicMetadata(metaData, file, encoding);
                            // Success from the fallback depends on the tag's getSongTitle()
                            // returning a non-empty value.
                            if (!MiscUtils.isEmpty(metaData.getSongTitle())) {
                                retval = true;
                            }
                        }
                    }
                } catch (ID3ReadException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    metaDataSet = null;
                }
            }
            if (retval) {
                // The Cache is filled from whichever pass succeeded; the sort group takes the
                // artist as read, before normalization.
                cache.setTitle(metainfo.getTitle());
                cache.setAlbum(metainfo.getAlbum());
                cache.setArtist(metainfo.getArtist());
                cache.setSortGroup(metainfo.getArtist());
                cache.setGenres(metainfo.getGenre());
                cache.setId((long) (int) metainfo.getDateModified());
                cache.setTrack(metainfo.getTrackNumber2());
                // Always inserts and never checks getCacheId first; scanAndUpsertCache is the
                // variant that handles a row that may already exist.
                ContentValues values = new ContentValues();
                values.put("f_uri", uri);
                values.put("f_title", cache.getTitle2());
                values.put("f_album", MiscUtils.normalizeName(cache.getAlbum()));
                values.put("f_artist", MiscUtils.normalizeName(cache.getArtist()));
                values.put("f_sort_group", cache.getArtist());
                values.put("f_track", cache.getTrack());
                values.put("f_genres", cache.getGenres());
                values.put("f_filepath", file.getAbsolutePath());
                values.put("f_filesize", file.length());
                values.put("f_duration", cache.getDateModified());
                // f_storage holds the uri's scheme, or null for a plain path that has none.
                values.put("f_storage", getUriScheme(uri));
                // albumArt is stored as passed, including null.
                values.put("f_albumart", albumArt);
                values.put("f_modified", System.currentTimeMillis());
                context.getContentResolver().insert(PlayOrderContentProvider.cacheIndexUri,
                        values);

                // The album and artist index rows are created only after the cache row is written,
                // with the Cache serving as the track.
                insertAlbumAndArtistIfMissing(context, cache);
            } else {
                cache = null;
            }
        }

        return cache;
    }

    /**
     * 指定されたURI/FileからキャッシュIndexを作成する(Insertは行わない)
     * 
     * @param uri
     * @param file
     * @param encoding
     * @param albumArt
     * @param oplist
     * @return
     */
    public static Cache scanFileForCache(String uri, File file, String encoding,
            final String albumArt,
            List<ContentProviderOperation> oplist) {
        // Runs the same two-pass scan as scanAndInsertCache but needs no Context. The insert is
        // appended to oplist, which must be non-null, and nothing is written until the caller
        // applies the batch.
        boolean retval = true;
        Cache cache = new Cache();
        cache.setUri(uri);
        if (!file.exists()) {
            retval = false;
            cache = null;
        } else {
            MediaMetaInfo metainfo = new MediaMetaInfo();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(file.getAbsolutePath());
                metainfo.loadFromRetriever(retriever, file, encoding);
                if (MiscUtils.isEmpty(metainfo.getTitle())) {
                    retval = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                retval = false;
            }

            // タイトルが取得できなかった場合はID3タグから読み込む
            if (!retval) {
                MyID3 id3 = new MyID3();
                MusicMetadataSet metaDataSet;
                try {
                    metaDataSet = id3.read(file);
                    if (metaDataSet != null) {
                        MusicMetadata metaData = (MusicMetadata) metaDataSet.getSimplified();
                        if (metaData != null) {
                            metainfo.loadFromMusicMetadata(metaData, file, encoding);
                            if (!MiscUtils.isEmpty(metaData.getSongTitle())) {
                                retval = true;
                            }
                        }
                    }
                } catch (ID3ReadException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    metaDataSet = null;
                }
            }
            if (retval) {
                cache.setTitle(metainfo.getTitle());
                cache.setAlbum(metainfo.getAlbum());
                cache.setArtist(metainfo.getArtist());
                cache.setSortGroup(metainfo.getArtist());
                cache.setGenres(metainfo.getGenre());
                cache.setId((long) (int) metainfo.getDateModified());
                cache.setTrack(metainfo.getTrackNumber2());
                // The columns match the row that scanAndInsertCache writes, but no album or artist
                // rows are created here.
                oplist.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.cacheIndexUri)
                        .withValue("f_uri", uri)
                        .withValue("f_title", cache.getTitle2())
                        .withValue("f_album", MiscUtils.normalizeName(cache.getAlbum()))
                        .withValue("f_artist", MiscUtils.normalizeName(cache.getArtist()))
                        .withValue("f_sort_group", cache.getArtist()).withValue("f_track", cache.getTrack())
                        .withValue("f_genres", cache.getGenres()).withValue("f_filepath", file.getAbsolutePath())
                        .withValue("f_filesize", file.length()).withValue("f_duration", cache.getDateModified())
                        .withValue("f_storage", getUriScheme(uri)).withValue("f_albumart", albumArt)
                        .withValue("f_modified", System.currentTimeMillis())
                        .build());
            } else {
                // Null tells the caller that no operation was added for this file.
                cache = null;
            }
        }

        return cache;
    }

    /**
     * 指定された情報からキャッシュデータを作成する(Insert/Update用)
     * 
     * @param context
     * @param uri
     * @param encoding
     * @param file
     * @return
     */
    public static Cache scanAndUpsertCache(Context context, String uri, String encoding, File file) {
        // Runs the same two-pass scan, then inserts or updates depending on getCacheId. albumArt
        // is not written, so an update keeps any stored art.
        boolean retval = true;
        Cache cache = new Cache();
        cache.setUri(uri);
        if (!file.exists()) {
            retval = false;
            cache = null;
        } else {
            MediaMetaInfo metainfo = new MediaMetaInfo();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(file.getAbsolutePath());
                metainfo.loadFromRetriever(retriever, file, encoding);
                if (MiscUtils.isEmpty(metainfo.getTitle())) {
                    retval = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                retval = false;
            }

            // タイトルが取得できなかった場合はID3タグから読み込む
            if (!retval) {
                MyID3 id3 = new MyID3();
                MusicMetadataSet metaDataSet;
                try {
                    metaDataSet = id3.read(file);
                    if (metaDataSet != null) {
                        MusicMetadata metaData = (MusicMetadata) metaDataSet.getSimplified();
                        if (metaData != null) {
                            metainfo.loadFromMusicMetadata(metaData, file, encoding);
                            if (!MiscUtils.isEmpty(metaData.getSongTitle())) {
                                retval = true;
                            }
                        }
                    }
                } catch (ID3ReadException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    metaDataSet = null;
                }
            }
            if (retval) {
                cache.setTitle(metainfo.getTitle());
                cache.setAlbum(metainfo.getAlbum());
                cache.setArtist(metainfo.getArtist());
                cache.setSortGroup(metainfo.getArtist());
                cache.setGenres(metainfo.getGenre());
                cache.setId((long) (int) metainfo.getDateModified());
                cache.setTrack(metainfo.getTrackNumber2());
                ContentValues values = new ContentValues();
                values.put("f_uri", uri);
                values.put("f_title", cache.getTitle2());
                values.put("f_album", MiscUtils.normalizeName(cache.getAlbum()));
                values.put("f_artist", MiscUtils.normalizeName(cache.getArtist()));
                values.put("f_sort_group", cache.getArtist());
                values.put("f_track", cache.getTrack());
                values.put("f_genres", cache.getGenres());
                values.put("f_filepath", file.getAbsolutePath());
                values.put("f_filesize", file.length());
                values.put("f_duration", cache.getDateModified());
                values.put("f_storage", getUriScheme(uri));
                values.put("f_modified", System.currentTimeMillis());
                // On update, every column in values replaces the stored value on the row found for
                // uri.
                int id = getCacheId(context, uri);
                if(id == -1) {
                    //NEW ENTRY
                    context.getContentResolver().insert(
                            PlayOrderContentProvider.cacheIndexUri, values);
                } else {
                    //UPDATE
                    context.getContentResolver().update(
                            ContentUris.withAppendedId(PlayOrderContentProvider.cacheIndexUri, id),
                            values, null, null);
                }
            } else {
                // A failed scan leaves any existing row unchanged and returns null.
                cache = null;
            }
        }

        return cache;
    }

    /**
     * uriからスキーマ(storage)を取得
     * 
     * @param uri
     * @return
     */
    public static String getUriScheme(String uri) {
        String scheme = null;
        try {
            Uri parsed = Uri.parse(uri);
            scheme = parsed.getScheme();
        } catch (Exception e) {
            // nop
        }
        return scheme;
    }

    /**
     * Builds a Cache from the track and queues its cache index insert into oplist without scanning
     * the file; f_filepath, f_filesize and f_genres are not set.
     */
    public static Cache buildInsertCache(Context context, ITrack track, 
            List<ContentProviderOperation> oplist) {
        Cache cache = new Cache(track);
        try {
            oplist.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.cacheIndexUri)
                    .withValue("f_uri", track.getPath())
                    .withValue("f_title", track.getTitle2())
                    .withValue("f_album", MiscUtils.normalizeName(track.getAlbum()))
                    .withValue("f_artist", MiscUtils.normalizeName(track.getArtist()))
                    .withValue("f_sort_group", track.getArtist())
                    .withValue("f_track", track.getTrackNumber())
                    .withValue("f_duration", track.getDateModified())
                    .withValue("f_storage", getUriScheme(track.getPath()))
                    .withValue("f_albumart", track.getAlbumArtPath())
                    .withValue("f_modified", System.currentTimeMillis())
                    .build()
            );
            // This writes album and artist rows at once through the resolver, before the caller
            // applies the queued cache insert.
            insertAlbumAndArtistIfMissing(context, track);
        } catch (Exception e) {
            // Any exception, including one from a null oplist, is printed, and the Cache is still
            // returned.
            e.printStackTrace();
        }
        return cache;
    }

    /**
     * albumart情報のみ保存する
     * @param context
     * @param uri
     * @param albumart
     */
    public static void updateCacheAlbumArt(Context context, String uri, String albumart) {
        // Edits only an existing cache row; when there is none, nothing is written and only a
        // debug line is logged.
        Cache cache = findCacheByUri(context, uri);
        if(cache != null) {
            ContentValues values = new ContentValues();
            values.put("f_albumart", albumart);
            values.put("f_modified", System.currentTimeMillis());
            // Writes only f_albumart and f_modified to the row whose id comes from the loaded
            // Cache, leaving its other columns as stored.
            context.getContentResolver().update(
                    ContentUris.withAppendedId(PlayOrderContentProvider.cacheIndexUri, cache.getId()),
                    values, null, null);
            // The album and artist rows named by the cached entry get the same art, and listeners
            // are then told that this uri changed.
            updateArtwork(context, cache, albumart);
            EventBus.getDefault().post(new UpdateCacheEvent(new String[]{uri}));
        } else {
            LogUtil.debug(TAG, "cache not found "+uri);
        }
    }
}
