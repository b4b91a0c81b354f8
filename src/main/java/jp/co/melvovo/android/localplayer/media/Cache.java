/*
 * Holds one entry of the local cache index as a track that can also be shown as a media row in a
 * recycler list. An entry is built in one of two ways: from another ITrack when a file is first
 * indexed, or empty and then filled from a cache-index cursor row by loadFromCursor. Its getters
 * serve ITrack callers such as the selection and download code. setFilePath ties the stored path
 * and size to a file that currently exists on disk.
 */
package jp.co.melvovo.android.localplayer.media;

import android.database.Cursor;

import java.io.File;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.IRecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.RecyclerItemType;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class Cache implements ITrack, IRecyclerItem {
    private long id;
    private String uri;
    private String filePath;
    /**
     * Taken from the file on disk when setFilePath accepts a path; otherwise it keeps the value
     * read from the cursor.
     */
    private long fileSize;
    private String title;
    private String artist;
    private String album;
    private String genres;
    private String mime;
    private String albumArt;
    private int track;
    private long duration;
    private long modified;
    /**
     * Stays 0 unless a cursor with an f_rating column or setRating supplies one.
     */
    private float rating = 0;
    private String storage;
    private String bitrate;
    private String sortGroup;
    private String fileType;
    private String extra;

    /**
     * Starts with duration 0, so remainingTime reports 0 until a cursor or the ITrack constructor
     * sets it.
     */
    public Cache() {
        duration = 0;
    }

    /**
     * Copies the source track; duration takes getDateModified. Modified is set to the current
     * time.
     */
    public Cache(ITrack info) {
        uri = info.getPath();
        title = info.getTitle2();
        artist = info.getArtist();
        album = info.getAlbum();
        albumArt = info.getAlbumArtPath();
        mime = info.getMimeType();
        track = info.getTrackNumber();
        // Storage comes from the scheme of the source path through CacheIndexHelper; it is not
        // copied from the track.
        storage = CacheIndexHelper.getUriScheme(info.getPath());
        duration = info.getDateModified();
        modified = System.currentTimeMillis();
    }

    /**
     * Fills this entry from the cursor's current row and returns this for chaining. Every column
     * except f_rating must exist, because getColumnIndex gives -1 for a missing column. Numeric
     * fields are assigned directly. Each text field is overwritten only when its column value is
     * not empty per MiscUtils.isEmpty, so empty columns keep what the object already held (null on
     * a new Cache).
     */
    public Cache loadFromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String uri = cursor.getString(cursor.getColumnIndex("f_uri"));
        String filepath = cursor.getString(cursor.getColumnIndex("f_filepath"));
        String title = cursor.getString(cursor.getColumnIndex("f_title"));
        String artist = cursor.getString(cursor.getColumnIndex("f_artist"));
        String album = cursor.getString(cursor.getColumnIndex("f_album"));
        String genres = cursor.getString(cursor.getColumnIndex("f_genres"));
        String mime = cursor.getString(cursor.getColumnIndex("f_mime"));
        String albumart = cursor.getString(cursor.getColumnIndex("f_albumart"));
        this.track = cursor.getInt(cursor.getColumnIndex("f_track"));
        String storage = cursor.getString(cursor.getColumnIndex("f_storage"));
        String bitrate = cursor.getString(cursor.getColumnIndex("f_bitrate"));
        String sortgroup = cursor.getString(cursor.getColumnIndex("f_sort_group"));
        String filetype = cursor.getString(cursor.getColumnIndex("f_filetype"));
        this.duration = cursor.getLong(cursor.getColumnIndex("f_duration"));
        this.modified = cursor.getLong(cursor.getColumnIndex("f_modified"));
        this.fileSize = cursor.getLong(cursor.getColumnIndex("f_filesize"));
        // The rating column is optional in some queries
        int ratingColumn = cursor.getColumnIndex("f_rating");
        if (ratingColumn >= 0) {
            rating = cursor.getFloat(ratingColumn);
        }

        // The text columns read above are applied here. filepath goes through setFilePath, which
        // may replace the f_filesize value with the real file length.
        this.id = id;
        if (!MiscUtils.isEmpty(uri)) {
            this.uri = uri;
        }
        if (!MiscUtils.isEmpty(filepath)) {
            setFilePath(filepath);
        }
        if (!MiscUtils.isEmpty(title)) {
            this.title = title;
        }
        if (!MiscUtils.isEmpty(artist)) {
            this.artist = artist;
        }
        if (!MiscUtils.isEmpty(album)) {
            this.album = album;
        }
        if (!MiscUtils.isEmpty(genres)) {
            this.genres = genres;
        }
        if (!MiscUtils.isEmpty(albumart)) {
            this.albumArt = albumart;
        }
        if (!MiscUtils.isEmpty(mime)) {
            this.mime = mime;
        }
        if (!MiscUtils.isEmpty(storage)) {
            this.storage = storage;
        }
        if (!MiscUtils.isEmpty(bitrate)) {
            this.bitrate = bitrate;
        }
        if (!MiscUtils.isEmpty(sortgroup)) {
            this.sortGroup = sortgroup;
        }
        if (!MiscUtils.isEmpty(filetype)) {
            this.fileType = filetype;
        }
        return this;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getTrackNumber() {
        return 0;
    }

    @Override
    public String getPath() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getTitle2() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public long getDateAdded() {
        return 0;
    }

    @Override
    public long getDateModified() {
        return duration;
    }

    @Override
    public void setId(long id) {
        this.duration = id;
    }

    @Override
    public int getYear() {
        return 0;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Accepts the path only when it is non-empty and the file exists, and then records the current
     * length; an existing 4,000,000-byte file sets fileSize to 4000000. Otherwise filePath becomes
     * null and fileSize keeps its previous value.
     */
    public void setFilePath(String filePath) {
        if (!MiscUtils.isEmpty(filePath) && new File(filePath).exists()) {
            this.filePath = filePath;
            this.fileSize = new File(filePath).length();
        } else {
            this.filePath = null;
        }
    }

    public long getFileSize() {
        return fileSize;
    }

    @Override
    public String getAlbumArtPath() {
        return albumArt;
    }

    @Override
    public void setPath(String path) {
        this.albumArt = path;
    }

    @Override
    public int getBitrate() {
        return 0;
    }

    @Override
    public String getMimeType() {
        return mime;
    }

    public String getGenres() {
        return genres;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public void setSortGroup(String sortGroup) {
        this.sortGroup = sortGroup;
    }

    public int getTrack() {
        return track;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    /**
     * Returns duration minus lastModify, narrowed to int, or 0 when duration is not positive. For
     * example, duration 9000 and lastModify 4000 give 5000, and duration 0 gives 0 whatever
     * lastModify is. The result is negative when lastModify is the larger.
     */
    public int remainingTime(long lastModify) {
        if (duration > 0)
            return (int) (duration - lastModify);
        else
            return 0;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Makes the recycler list treat this entry as a media item row.
     */
    @Override
    public RecyclerItemType getType() {
        return RecyclerItemType.MediaItem;
    }
}
