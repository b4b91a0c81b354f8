/*
 * Holds one track's metadata and serves it both as an ITrack and as a list row of type MediaItem.
 * Fields are filled by one of several routes: a database Cursor with f_ prefixed columns, an
 * Android MediaMetadataRetriever, a MusicMetadata tag reader, a file path plus MIME type, or
 * copying another instance or ITrack. uri holds a file URI string and is what getPath returns,
 * while path holds the plain filesystem path reached through getPath2. Text tags read from files
 * pass through MediaUtils.convertEncoding with a caller-chosen encoding.
 */
package jp.co.melvovo.android.localplayer.core.bean;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MediaUtils;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.cmc.music.metadata.MusicMetadata;

public class MediaMetaInfo implements ITrack, RecyclerItem.IRecyclerItem {
    private static final String TAG = MediaMetaInfo.class.getSimpleName();
    protected long id;
    protected String uri;
    protected String path;
    public String title;
    public String album;
    public String artist;
    protected String genre;
    public String mimeType;
    protected String fileName;
    protected String extraInfo;
    protected int trackNumber;
    protected String albumArt;
    protected int playControl = 0;
    protected long position;
    public long duration;
    protected Object tag;
    protected float rating;

    public MediaMetaInfo(){
    }

    /**
     * Reads one row whose columns use the f_ prefix plus the MediaStore _ID column; the caller
     * must already have moved the cursor onto that row.
     */
    public MediaMetaInfo(Cursor cursor){
        id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        title = cursor.getString(cursor.getColumnIndex("f_title"));
        album = cursor.getString(cursor.getColumnIndex("f_album"));
        artist = cursor.getString(cursor.getColumnIndex("f_artist"));
        uri = cursor.getString(cursor.getColumnIndex("f_uri"));
        if(uri.startsWith("file://")) {
            path = Uri.decode(ImageDownloader.Scheme.FILE.crop(uri));
            fileName = new File(path).getName();
        }
        mimeType = cursor.getString(cursor.getColumnIndex("f_mime"));
        position = cursor.getLong(cursor.getColumnIndex("f_position"));
        duration = cursor.getLong(cursor.getColumnIndex("f_duration"));
        albumArt = cursor.getString(cursor.getColumnIndex("f_albumart"));
        playControl = cursor.getInt(cursor.getColumnIndex("f_control"));
    }

    /**
     * Delegates to loadFromRetriever, so a failure while reading tags escapes this constructor
     * after being logged.
     */
    public MediaMetaInfo(MediaMetadataRetriever mmr, File file, String encode){
        loadFromRetriever(mmr, file, encode);
    }

    /**
     * Builds uri from the path with Uri.fromFile; tags stay null and duration 0 until loaded.
     */
    public MediaMetaInfo(String path, String mimeType){
        this.path = path;
        fileName = new File(this.path).getName();
        File file = new File(path);
        uri = Uri.fromFile(file).toString();
        this.mimeType = mimeType;
    }

    /**
     * Copies every field except id, genre and tag; a null source leaves a blank instance with id
     * 0.
     */
    public MediaMetaInfo(MediaMetaInfo info){
        if(info != null){
            title = info.title;
            album = info.album;
            artist = info.artist;
            uri = info.uri;
            path = info.path;
            fileName = info.fileName;
            mimeType = info.mimeType;
            trackNumber = info.trackNumber;
            position = info.position;
            duration = info.duration;
            albumArt = info.albumArt;
            extraInfo = info.extraInfo;
            playControl = info.playControl;
            rating = info.rating;
        }
    }

    /**
     * Reads each field back through the ITrack getter that this class's own override returns it
     * from, so copying another MediaMetaInfo carries uri, id, title, artist, album, albumArt,
     * playControl, duration, position and mimeType across.
     */
    public void copyFrom(ITrack track){
        uri = track.getPath();
        id = track.getId();
        title = track.getTitle2();
        artist = track.getArtist();
        album = track.getAlbum();
        albumArt = track.getAlbumArtPath();
        playControl = track.getYear();
        duration = track.getDateModified();
        position = track.getDateAdded();
        mimeType = track.getMimeType();
    }

    /**
     * Fills tags from a MusicMetadata reader, converting text tags with the given encoding and
     * resetting the playback position to 0.
     */
    public void loadFromMusicMetadata(MusicMetadata metadata, File file, String encoding){
        title = MediaUtils.convertEncoding(metadata.getSongTitle(), encoding);
        album = MediaUtils.convertEncoding(metadata.getAlbum(), encoding);
        artist = MediaUtils.convertEncoding(metadata.getArtist(), encoding);
        genre = MediaUtils.convertEncoding(metadata.getGenreName(), encoding);
        uri = Uri.fromFile(file).toString();
        path = file.getAbsolutePath();
        fileName = file.getName();
        mimeType = metadata.getMimeType();
        // trackNumber keeps its previous value when the tag has no numeric track number.
        if(metadata.getTrackNumberNumeric() != null){
            trackNumber = metadata.getTrackNumberNumeric().intValue();
        }
        position = 0;
        // Seconds become milliseconds, for example 215 seconds give 215000; with no duration tag
        // the old value stays.
        if(metadata.getDurationSeconds() != null)
            duration = metadata.getDurationSeconds().intValue() * 1000;
    }

    /**
     * Same filling as loadFromMusicMetadata but from an Android retriever; the file fields come
     * from file, not from the retriever.
     */
    public void loadFromRetriever(MediaMetadataRetriever mmr, File file, String encoding){
        try {
            title = MediaUtils.convertEncoding(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), encoding);
            album = MediaUtils.convertEncoding(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), encoding);
            artist = MediaUtils.convertEncoding(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), encoding);
            extraInfo = mmr.extractMetadata(20);
            genre = MediaUtils.convertEncoding(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE), encoding);
            uri = Uri.fromFile(file).toString();
            path = file.getAbsolutePath();
            fileName = file.getName();
            mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            trackNumber = MiscUtils.toInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
            position = 0;
            long d = MiscUtils.toLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // A negative result from MiscUtils.toLong leaves the earlier duration in place.
            if(d >= 0) {
                duration = d;
            }
        }catch(Exception e){
            // Logs with the encoding that was tried and rethrows, so fields set before the failing
            // call keep their new values while the caller sees the exception.
            LogUtil.errorWithException(TAG, "Encoding Error:" + encoding, e);
            throw e;
        }
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId2(long id) {
        this.id = id;
    }

    @Override
    public int getTrackNumber() {
        return 0;
    }

    @Override
    public String getTitle2() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getPath2() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * uri and fileName follow the new path only when it names an existing regular file; otherwise
     * only path changes and the other two still describe the earlier file.
     */
    public void setPath2(String path) {
        File file = new File(path);
        if(file.exists() && file.isFile()) {
            uri = Uri.fromFile(file).toString();
            fileName = file.getName();
        }
        this.path = path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public long getDateAdded() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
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
    public String getAlbumArtPath() {
        return albumArt;
    }

    @Override
    public void setPath(String albumArt) {
        this.albumArt = albumArt;
    }

    @Override
    public int getYear() {
        return playControl;
    }

    public void setPlayControl(int playControl) {
        this.playControl = playControl;
    }

    @Override
    public int getBitrate() {
        return 0;
    }

    public String getGenre() {
        return genre;
    }

    /**
     * Returns the stored track number; the ITrack getTrackNumber override returns 0 instead.
     */
    public int getTrackNumber2() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Returns the URI string, not the filesystem path held in path, which getPath2 returns.
     */
    @Override
    public String getPath() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * The list title and the track title are the same field.
     */
    @Override
    public String getTitle() {
        return getTitle2();
    }

    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.MediaItem;
    }
}
