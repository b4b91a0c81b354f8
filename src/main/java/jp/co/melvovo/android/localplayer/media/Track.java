/*
 * Holds one track's fields, filled from a database row of f_-prefixed columns, copied from another
 * Track, or set one at a time. It exposes them through the ITrack interface and reports itself as
 * a media item for recycler lists. Several ITrack accessors are backed by fields with other names,
 * so each getter's field should be checked before relying on it.
 */
package jp.co.melvovo.android.localplayer.media;

import android.database.Cursor;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.IRecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.RecyclerItemType;

public class Track implements ITrack, IRecyclerItem {
    private long id;
    private String uri;
    private String title;
    private String artist;
    private String album;
    private long duration;
    private long position;
    private int index;
    private int playIndex;
    private int state;
    private String mime;
    private String albumArt;
    private int control = 0;
    private float rating = 0;
    private String tag;
    private int queueIndex = 0;

    public Track() {
    }

    /**
     * Every f_ column except f_rating is read without checking that it exists; f_rating is
     * optional and the rating stays 0 when getColumnIndex returns -1.
     */
    public Track(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.index = cursor.getInt(cursor.getColumnIndex("f_index"));
        this.playIndex = cursor.getInt(cursor.getColumnIndex("f_play_index"));
        this.state = cursor.getInt(cursor.getColumnIndex("f_state"));
        this.uri = cursor.getString(cursor.getColumnIndex("f_uri"));
        this.mime = cursor.getString(cursor.getColumnIndex("f_mime"));
        this.title = cursor.getString(cursor.getColumnIndex("f_title"));
        this.artist = cursor.getString(cursor.getColumnIndex("f_artist"));
        this.album = cursor.getString(cursor.getColumnIndex("f_album"));
        this.albumArt = cursor.getString(cursor.getColumnIndex("f_albumart"));
        this.position = cursor.getLong(cursor.getColumnIndex("f_position"));
        this.duration = cursor.getLong(cursor.getColumnIndex("f_duration"));
        this.control = cursor.getInt(cursor.getColumnIndex("f_control"));
        int indexRating = cursor.getColumnIndex("f_rating");
        if (indexRating >= 0) {
            this.rating = cursor.getFloat(indexRating);
        }
    }

    /**
     * Copies every field except rating and queueIndex, which keep their default of 0 in the copy.
     */
    public Track(Track track) {
        this.id = track.getId();
        this.index = track.index;
        this.playIndex = track.playIndex;
        this.state = track.state;
        this.uri = track.uri;
        this.mime = track.mime;
        this.title = track.title;
        this.artist = track.artist;
        this.album = track.album;
        this.albumArt = track.albumArt;
        this.position = track.position;
        this.duration = track.duration;
        this.control = track.control;
        this.tag = track.tag;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getTrackNumber() {
        return index;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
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
    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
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
    public void setId(long duration) {
        this.duration = duration;
    }

    @Override
    public int getYear() {
        return control;
    }

    public void setControl(int control) {
        this.control = control;
    }

    @Override
    public String getAlbumArtPath() {
        return albumArt;
    }

    @Override
    public void setPath(String albumArt) {
        this.albumArt = albumArt;
    }

    /**
     * Joins artist and album with " - ", putting "unknown" in place of a null or empty part;
     * artist "A" with a null album gives "A - unknown".
     */
    public String getDisplayTitle() {
        StringBuilder builder = new StringBuilder();
        if (getArtist() != null && getArtist().length() > 0) {
            builder.append(getArtist());
        } else {
            builder.append("unknown");
        }
        builder.append(" - ");
        if (getAlbum() != null && getAlbum().length() > 0) {
            builder.append(getAlbum());
        } else {
            builder.append("unknown");
        }
        return builder.toString();
    }

    @Override
    public int getBitrate() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String getMimeType() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getQueueIndex() {
        return queueIndex;
    }

    public void setQueueIndex(int queueIndex) {
        this.queueIndex = queueIndex;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    @Override
    public String getTitle() {
        return getTitle2();
    }

    @Override
    public RecyclerItemType getType() {
        return RecyclerItemType.MediaItem;
    }
}
