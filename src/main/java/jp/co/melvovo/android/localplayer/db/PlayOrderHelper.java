/*
 * Reads and writes the play queue and its related tables through PlayOrderContentProvider URIs
 * using the ContentResolver. Each lookup opens a cursor, reads at most the first row, and closes
 * the cursor in a finally block. When nothing matches, a lookup returns -1, 0 or null. The upsert
 * and update-op methods look up an existing id now, then append an insert or an update for the
 * main row to a caller-owned operation list that the caller applies later. insertTrack builds a
 * play-order row from the given tags, any cache-index entry and the file on disk, and either
 * inserts it at once or hands back a builder.
 */
package jp.co.melvovo.android.localplayer.db;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheObject;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheArtist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;
import jp.co.melvovo.android.localplayer.R;

/**
 * Combines queries and operations on ContentProvider URIs.
 */
public class PlayOrderHelper {
    private static final String LOG_TAG = PlayOrderHelper.class.getSimpleName();

    /**
     * Asks the provider for a single count(*) column with the given filter and reads it from the
     * first row; 0 comes back only if the cursor has no row at all.
     */
    public static int countRows(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] {
                    "count(*) AS count"
            }, selection, selectionArgs, null);
            if (c.moveToNext()) {
                return c.getInt(0);
            }
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Finds the local _id of the row in the given Ampache table whose f_id equals obj.getId2() and
     * whose f_dbid equals dbid, so the same server id under two dbid values maps to two rows.
     * Returns -1 when the query yields no cursor or no row; the upsert methods treat -1 as the
     * signal to insert.
     */
    public static long findIdByAmpacheObject(Context context, Uri uri, String dbid, AmpacheObject obj) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] {
                    "_id"
            }, "f_id = ? AND f_dbid = ?", new String[] {
                    obj.getId2(), dbid
            }, null);
            if (c == null) {
                return -1;
            }
            if (c.moveToNext()) {
                return c.getLong(0);
            }
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the f_rating_id of the tb_rating row keyed by this uri string, or -1 if the cursor
     * is null or empty. Only the first matching row is read, so with duplicate uris the result is
     * whichever row the provider returns first.
     */
    public static long findRatingIdByUri(Context context, String uri) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(PlayOrderContentProvider.ratingUri, new String[] {
                    "f_rating_id"
            }, "f_rating_uri = ?", new String[] {
                    uri
            }, null);
            if (c == null) {
                return -1;
            }
            if (c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Queues an insert or update for the song row and another for its rating row into ops; nothing
     * is written until the caller applies ops. Both lookups read the database as it stands now,
     * not the queued ops, so a song passed twice before the batch is applied gets two inserts.
     */
    public static void upsertSong(Context context, List<ContentProviderOperation> ops, String dbid, AmpacheSong song) {
        long id = findIdByAmpacheObject(context, PlayOrderContentProvider.ampacheSongUri, dbid, song);
        if (id == -1) {
            // The insert carries the matching key columns f_dbid and f_id plus f_uri; f_duration
            // is the parsed int times 1000, so a field reading "245" is stored as 245000.
            ops.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.ampacheSongUri)
                    .withValue("f_dbid", dbid)
                    .withValue("f_uri", song.getPath())
                    .withValue("f_id", song.id)
                    .withValue("f_name", song.name)
                    .withValue("f_artist", song.artistName)
                    .withValue("f_artist_id", MiscUtils.toInt(song.comment))
                    .withValue("f_album", song.mediaUrl)
                    .withValue("f_album_id", MiscUtils.toInt(song.thumbnailUrl))
                    .withValue("f_track", MiscUtils.toInt(song.composer))
                    .withValue("f_duration", MiscUtils.toInt(song.coverUrl) * 1000)
                    .withValue("f_art", song.albumName).build());
        } else {
            // An existing row is updated by its _id and keeps its f_dbid, f_uri and f_id; only the
            // descriptive columns are rewritten.
            Uri insertUri = ContentUris.withAppendedId(PlayOrderContentProvider.ampacheSongUri, id);
            ops.add(ContentProviderOperation.newUpdate(insertUri)
                    .withValue("f_name", song.name)
                    .withValue("f_artist", song.artistName)
                    .withValue("f_artist_id", MiscUtils.toInt(song.comment))
                    .withValue("f_album", song.mediaUrl)
                    .withValue("f_album_id", MiscUtils.toInt(song.thumbnailUrl))
                    .withValue("f_track", MiscUtils.toInt(song.composer))
                    .withValue("f_duration", MiscUtils.toInt(song.coverUrl) * 1000)
                    .withValue("f_art", song.albumName).build());
        }
        // The rating row is keyed by the song path, not by the Ampache id, so songs sharing a path
        // share one rating row.
        long ratingId = findRatingIdByUri(context, song.getPath());
        if (ratingId == -1) {
            ops.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.ratingUri)
                    .withValue("f_rating_uri", song.getPath())
                    .withValue("f_rating", song.rating).build());
        } else {
            // Only f_rating is rewritten, so the play and skip counts in an existing rating row
            // stay as they are.
            Uri insertUri = ContentUris.withAppendedId(PlayOrderContentProvider.ratingUri, ratingId);
            ops.add(ContentProviderOperation.newUpdate(insertUri)
                    .withValue("f_rating", song.rating).build());
        }
    }

    /**
     * Queues an insert or update of the artist row the same way as upsertSong, matching on f_id
     * and dbid; the update leaves f_dbid and f_id untouched.
     */
    public static void upsertArtist(Context context, List<ContentProviderOperation> ops, String dbid, AmpacheArtist artist) {
        long id = findIdByAmpacheObject(context, PlayOrderContentProvider.ampacheArtistUri, dbid, artist);
        if (id == -1) {
            ops.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.ampacheArtistUri)
                    .withValue("f_dbid", dbid)
                    .withValue("f_name", artist.name)
                    .withValue("f_id", artist.id)
                    .withValue("f_albums", artist.albumCount)
                    .withValue("f_songs", artist.songCount).build());
        } else {
            Uri insertUri = ContentUris.withAppendedId(PlayOrderContentProvider.ampacheArtistUri, id);
            ops.add(ContentProviderOperation.newUpdate(insertUri)
                    .withValue("f_name", artist.name)
                    .withValue("f_albums", artist.albumCount)
                    .withValue("f_songs", artist.songCount).build());
        }
        // Unlike the row write, this rating call runs right away, before ops are applied, whether
        // the artist row was found or not.
        CacheIndexHelper.setRatingByArtist(context, artist.name, artist.rating);
    }

    /**
     * Queues an insert or update of the album row keyed by f_id and dbid; the update leaves f_dbid
     * and f_id untouched.
     */
    public static void upsertAlbum(Context context, List<ContentProviderOperation> ops, String dbid, AmpacheAlbum album) {
        long id = findIdByAmpacheObject(context, PlayOrderContentProvider.ampacheAlbumUri, dbid, album);
        if (id == -1) {
            ops.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.ampacheAlbumUri)
                    .withValue("f_dbid", dbid)
                    .withValue("f_id", album.id)
                    .withValue("f_name", album.name)
                    .withValue("f_artist", album.artistName)
                    .withValue("f_artist_id", MiscUtils.toInt(album.coverUrl))
                    .withValue("f_tracks", MiscUtils.toInt(album.genre))
                    .withValue("f_art", album.year).build());
        } else {
            Uri insertUri = ContentUris.withAppendedId(PlayOrderContentProvider.ampacheAlbumUri, id);
            ops.add(ContentProviderOperation.newUpdate(insertUri)
                    .withValue("f_name", album.name)
                    .withValue("f_artist", album.artistName)
                    .withValue("f_artist_id", MiscUtils.toInt(album.coverUrl))
                    .withValue("f_tracks", MiscUtils.toInt(album.genre))
                    .withValue("f_art", album.year).build());
        }
        // The rating is set at once by album name and artist name, independent of when ops are
        // applied.
        CacheIndexHelper.setRatingByAlbumArtist(context, album.name, album.artistName, album.rating);
    }

    /**
     * Returns the largest f_index in tb_playorder, or 0 when the cursor has no row. The query
     * passes no selection, so the maximum is taken over every play-order row.
     */
    public static int findMaxIndex(Context context, String selection, String[] selectionArgs, String accountId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(PlayOrderContentProvider.playOrderUri, new String[] {
                    "MAX(f_index) AS max_index"
            }, null, null, null);
            if (c.moveToNext()) {
                return c.getInt(0);
            }
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Picks the current track: first the row with f_state of 1 or more and the lowest
     * f_play_index, else the state-0 row with the lowest f_play_index, else null. Both queries
     * pass limit=1 to the provider as a query parameter.
     */
    public static Track getCurrentTrack(Context context) {
        Track track = null;
        Cursor cursor = null;
        if (context == null) {
            return track;
        }
        try {
            Uri uri = PlayOrderContentProvider.ratingOrderUri.buildUpon()
                    .appendQueryParameter("limit", "1").build();
            cursor = context.getContentResolver().query(uri, null,
                    "f_state >= 1", null, "f_play_index");
            if (cursor != null && cursor.moveToNext()) {
                track = new Track(cursor);
                return track;
            } else {
                // The first cursor is closed and set to null before the second query, so the
                // finally block closes only the cursor open at that point.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                // Fall back to the first track whose state is 0
                uri = PlayOrderContentProvider.ratingOrderUri.buildUpon()
                        .appendQueryParameter("limit", "1").build();
                cursor = context.getContentResolver().query(uri, null,
                        "f_state = 0", null, "f_play_index");
                if (cursor != null && cursor.moveToNext()) {
                    track = new Track(cursor);
                    return track;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the row next to track in play order: for n < 0 the closest lower f_play_index, for n
     * > 0 the closest higher one, for n == 0 the row with the same f_play_index. Only the sign of
     * n matters; with play index 5, n = -3 builds f_play_index < 5 ordered DESC and returns index
     * 4 if it exists. A null track gives null.
     */
    public static Track getNeighborTrack(Context context, Track track, int n) {
        Track rtrack = null;
        if (track == null) {
            return rtrack;
        }
        Cursor cursor = null;
        String condition = null;
        String orderby = "f_play_index";
        // Descending order in the backward case puts the nearest lower index first, since only one
        // row is read.
        if (n < 0) {
            condition = "f_play_index < " + track.getPlayIndex();
            orderby += " DESC";
        } else if (n == 0) {
            condition = "f_play_index = " + track.getPlayIndex();
        } else {
            condition = "f_play_index > " + track.getPlayIndex();
        }
        try {
            Uri uri = PlayOrderContentProvider.playOrderUri.buildUpon()
                    .appendQueryParameter("limit", "1").build();
            cursor = context.getContentResolver().query(uri, null, condition, null, orderby);
            // A null cursor, or no row in that direction past either end of the queue, returns
            // null rather than wrapping around.
            if (cursor == null || !cursor.moveToNext()) {
                LogUtil.debug(LOG_TAG, "getTrack:(" + n + ") = null");
                return null;
            }
            rtrack = new Track(cursor);
            LogUtil.debug(LOG_TAG, "getTrack:(" + n + ") = " + rtrack.getPlayIndex());
            return rtrack;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Matches on f_index, the insertion position, not on f_play_index; returns null when no row
     * has that index.
     */
    public static Track getTrackByIndex(Context context, int index) {
        LogUtil.debug(LOG_TAG, "getTrack");
        Cursor cursor = null;
        try {
            Uri uri = PlayOrderContentProvider.playOrderUri.buildUpon()
                    .appendQueryParameter("limit", "1").build();
            cursor = context.getContentResolver().query(uri, null, "f_index = ?",
                    new String[] {
                            String.valueOf(index)
                    }, null);
            if (cursor.moveToNext()) {
                Track track = new Track(cursor);
                return track;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * An id of -1, the not-found value used by the lookups here, returns null without a query. The
     * id is appended to ratingOrderUri, so this lookup goes through that URI rather than
     * playOrderUri.
     */
    public static Track findTrackById(Context context, long id) {
        LogUtil.debug(LOG_TAG, "findTrack");
        Track track = null;
        if (id == -1) {
            return track;
        }
        Cursor cursor = null;
        try {
            Uri uri = ContentUris.withAppendedId(PlayOrderContentProvider.ratingOrderUri, id);
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToNext()) {
                return new Track(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first play-order row whose f_uri equals trackUri exactly. Returns null when
     * MiscUtils.isEmpty reports the uri empty or when no row matches.
     */
    public static Track findTrackByUri(Context context, String trackUri) {
        LogUtil.debug(LOG_TAG, "findTrack");
        Track track = null;
        if (MiscUtils.isEmpty(trackUri)) {
            return track;
        }
        Cursor cursor = null;
        try {
            Uri uri = PlayOrderContentProvider.playOrderUri.buildUpon()
                    .appendQueryParameter("limit", "1").build();
            cursor = context.getContentResolver().query(uri, null, "f_uri = ?",
                    new String[] {
                        trackUri
                    }, null);
            if (cursor.moveToNext()) {
                return new Track(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Appends two updates that set f_duration from track.getDateModified(). One targets the
     * play-order row with the track's id, the other every cache-index row whose f_uri equals the
     * track path. Nothing runs until the caller applies ops.
     */
    public static void addDurationUpdates(Track track, List<ContentProviderOperation> ops) {
        ops.add(ContentProviderOperation.newUpdate(
                ContentUris.withAppendedId(PlayOrderContentProvider.playOrderUri, track.getId()))
                .withValue("f_duration", track.getDateModified()).build());
        ops.add(ContentProviderOperation.newUpdate(PlayOrderContentProvider.cacheIndexUri)
                .withSelection("f_uri = ?", new String[] {
                    track.getPath()
                }).withValue("f_duration", track.getDateModified()).build());
    }

    /**
     * Builds one play-order row and returns its new index, index + 1. Tags come from the
     * arguments, then from a cache-index entry if one exists; without one, an entry is created
     * from the arguments or by scanning the file, and its ops go into cacheIndexOps. With builders
     * given, the row is added there as an unbuilt insert; otherwise it is inserted at once.
     */
    public static int insertTrack(Context context, String uri, String title, String artistName, String albumTitle,
            String albumArt, String mime, long pos, long duration, int state,
            List<ContentProviderOperation> cacheIndexOps, List<ContentProviderOperation.Builder> builders, int index) {
        File file = Environments.getFileForSource(context, uri);
        String unknown = context.getString(R.string.unknown);
        // The lookup may append its own operations to cacheIndexOps; a null result sends control
        // to the branch that creates an entry.
        Cache cache = CacheIndexHelper.queryCacheByUri(context, uri, file, title, cacheIndexOps);
        // A missing artist or album becomes the localized unknown string; that same string later
        // marks cached values that must not override these.
        String artist = artistName;
        if (artist == null) {
            artist = unknown;
        }
        String album = albumTitle;
        if (album == null) {
            album = unknown;
        }
        String art = albumArt;
        if (art == null) {
            // With no album art given, the art column falls back to the source file's path when
            // there is a file; otherwise it stays null.
            if (file != null) {
                art = file.getAbsolutePath();
            }
        }
        if (cache != null) {
            // A cached title replaces the given one only when state is 0; for any other state the
            // caller's title is kept.
            if (cache.getTitle() != null && state == 0) {
                title = cache.getTitle();
            }
            // Cached artist and album win unless they are null or equal to the unknown string, so
            // a known argument is never overwritten by a placeholder.
            if (cache.getArtist() != null && !cache.getArtist().equals(unknown)) {
                artist = cache.getArtist();
            }
            if (cache.getAlbum() != null && !cache.getAlbum().equals(unknown)) {
                album = cache.getAlbum();
            }
            if (cache.getAlbumArtPath() != null) {
                art = cache.getAlbumArtPath();
            }
        } else {
            // Complete tags are indexed directly; otherwise the file itself is scanned
            boolean noScan = (!MiscUtils.isBlank(title) && !MiscUtils.isBlank(artistName) && !MiscUtils.isBlank(albumTitle) && duration > 0);
            // With cacheIndexOps null, no entry is created and cache stays null, so a non-positive
            // duration falls back to 0 below.
            if (cacheIndexOps != null) {
                // noScan is checked on the raw arguments, so an artist defaulted to unknown above
                // still counts as missing. For example, a title and an artist, a null album and a
                // duration of 200000 give noScan false, and the file is scanned instead.
                if (noScan) {
                    cache = new Cache();
                    cache.setUri(uri);
                    cache.setTitle(title);
                    cache.setAlbum(albumTitle);
                    cache.setArtist(artistName);
                    cache.setSortGroup(artistName);
                    cache.setRating((int) duration);
                    if (file != null && file.exists()) {
                        cache.setFilePath(file.getAbsolutePath());
                    }
                    cache.setPath(albumArt);
                    cache.setStorage(CacheIndexHelper.getUriScheme(uri));

                    // The entry is only queued here, and its values are not copied back into the
                    // title, artist or album of this play-order row.
                    cacheIndexOps.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.cacheIndexUri)
                            .withValue("f_uri", cache.getPath())
                            .withValue("f_title", cache.getTitle())
                            .withValue("f_album", MiscUtils.normalizeName(cache.getAlbum()))
                            .withValue("f_artist", MiscUtils.normalizeName(cache.getArtist()))
                            .withValue("f_sort_group", cache.getArtist())
                            .withValue("f_genres", cache.getGenres())
                            .withValue("f_filepath", cache.getFilePath())
                            .withValue("f_filesize", cache.getFileSize())
                            .withValue("f_albumart", cache.getAlbumArtPath())
                            .withValue("f_duration", cache.getDateModified())
                            .withValue("f_storage", cache.getStorage())
                            .withValue("f_modified", System.currentTimeMillis()).build());
                } else if (file != null && file.exists()) {
                    // Scanning reads the file with the default encoding from Setting and runs only
                    // when the file exists; a null result leaves cache null.
                    Setting setting = new Setting(context);
                    Cache fileCache = CacheIndexHelper.scanFileForCache(uri, file, setting.getDefaultEncodingValue(), albumArt, cacheIndexOps);
                    if (fileCache != null) {
                        cache = fileCache;
                        // A scanned entry also gets album and artist rows added when missing; its
                        // tags still do not replace those of this row, and only its duration is
                        // used below.
                        CacheIndexHelper.insertAlbumAndArtistIfMissing(context, cache);
                    }
                }
            }
        }
        // Both f_index and f_play_index get index + 1, and the same value is returned so a caller
        // can chain calls: index 0 gives row 1 and returns 1, and the next call with 1 gives row
        // 2.
        int tindex = index + 1;
        // A non-positive duration is replaced by cache.remainingTime(pos) when a cache entry
        // exists, else by 0; a positive duration is kept as given.
        if (duration <= 0) {
            if (cache != null) {
                duration = cache.remainingTime(pos);
            } else {
                duration = 0;
            }
        }
        // The builder is added unbuilt, so the caller decides where the operation goes;
        // insertTrackWithOps builds it into the same list as the cache-index ops.
        if (builders != null) {
            builders.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.playOrderUri)
                    .withValue("f_index", tindex)
                    .withValue("f_play_index", tindex)
                    .withValue("f_uri", uri)
                    .withValue("f_mime", mime)
                    .withValue("f_title", title)
                    .withValue("f_artist", artist)
                    .withValue("f_album", album)
                    .withValue("f_albumart", art)
                    .withValue("f_position", pos)
                    .withValue("f_duration", duration)
                    .withValue("f_control", state));
        } else {
            // With no builders list, the row is inserted right away through the resolver,
            // separately from any ops queued in cacheIndexOps.
            ContentValues values = new ContentValues();
            values.put("f_index", tindex);
            values.put("f_play_index", tindex);
            values.put("f_uri", uri);
            values.put("f_mime", mime);
            values.put("f_title", title);
            values.put("f_artist", artist);
            values.put("f_album", album);
            values.put("f_albumart", art);
            values.put("f_position", pos);
            values.put("f_duration", duration);
            values.put("f_control", state);
            context.getContentResolver().insert(PlayOrderContentProvider.playOrderUri, values);
        }

        return tindex;
    }

    /**
     * Creates a builders list only when cacheIndexOps is given, so with a null list insertTrack
     * inserts the row immediately. Otherwise the built play-order insert is appended after the
     * cache-index ops that insertTrack queued, so a batch applied in list order writes the cache
     * index first.
     */
    public static int insertTrackWithOps(Context context, String uri, String title, String artistName,
            String albumTitle, String albumArt, String mime, long pos, long duration, int state,
            List<ContentProviderOperation> cacheIndexOps, int index) {
        List<ContentProviderOperation.Builder> builders = null;
        if (cacheIndexOps != null) {
            builders = new ArrayList<ContentProviderOperation.Builder>();
        }
        int rindex = insertTrack(context, uri, title, artistName, albumTitle, albumArt, mime, pos, duration, state,
                cacheIndexOps, builders, index);
        if (builders != null) {
            for (ContentProviderOperation.Builder builder : builders) {
                cacheIndexOps.add(builder.build());
            }
        }
        return rindex;
    }

    /**
     * Copies only title, artist, album and duration from values into a fresh set, so f_uri is used
     * only for matching and any other keys are ignored. Only rows with that f_uri and f_control 0
     * are updated; the resolver's row count is returned.
     */
    public static int updateTrackInfo(Context context, ContentValues values) {
        String uri = values.getAsString("f_uri");
        ContentValues cv = new ContentValues();
        cv.put("f_title", values.getAsString("f_title"));
        cv.put("f_artist", values.getAsString("f_artist"));
        cv.put("f_album", values.getAsString("f_album"));
        cv.put("f_duration", values.getAsString("f_duration"));
        return context.getContentResolver().update(PlayOrderContentProvider.playOrderUri, cv,
                "f_uri = ? AND f_control = 0", new String[] {
                    uri
                });
    }

    /**
     * Updates the same rows as updateTrackInfo, taking the values from an ITrack. f_albumart is
     * written only when the track has an art path, so a null never clears existing art. Returns
     * the number of rows updated.
     */
    public static int updateTrackInfoFromTrack(Context context, ITrack track) {
        String uri = track.getPath();
        ContentValues cv = new ContentValues();
        cv.put("f_title", track.getTitle2());
        cv.put("f_artist", track.getArtist());
        cv.put("f_album", track.getAlbum());
        if (track.getAlbumArtPath() != null) {
            cv.put("f_albumart", track.getAlbumArtPath());
        }
        cv.put("f_duration", track.getDateModified());
        return context.getContentResolver().update(PlayOrderContentProvider.playOrderUri, cv,
                "f_uri = ? AND f_control = 0", new String[] {
                    uri
                });
    }


}
