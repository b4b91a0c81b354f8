/*
 * Represents one track both as a list item and as an ITrack for the player, and moves its tag data
 * through parcels and object streams. Both formats write the inherited identity first and then the
 * song fields. The parcel and stream field orders differ, so each read method is kept in step only
 * with its own write method. The ITrack accessors either return constants or map onto existing
 * fields, as noted at each one.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.IRecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.RecyclerItemType;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheObject;

public class AmpacheSong extends AmpacheObject implements ITrack, IRecyclerItem {

    public String artistName = "";
    public String albumName = "";
    public String genre = "";
    public String mediaUrl = "";
    public String thumbnailUrl = "";
    public String trackNumber = "";
    public String coverUrl = "";
    public String composer = "";
    public String comment = "";
    public long duration = 0;
    public long lastPlayed;
    public float rating = 0f;
    public String mimeType = null;
    /**
     * Like duration, lastPlayed, thumbnailUrl and comment, streamUrl is in neither serialized
     * form. It is filled only through setStreamUrl, so it is null after construction or after
     * either read until it is set again.
     */
    public String streamUrl;

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public RecyclerItemType getType() {
        return RecyclerItemType.MediaItem;
    }

    public static final Parcelable.Creator<AmpacheSong> CREATOR = new Parcelable.Creator<AmpacheSong>() {
        @Override
        public AmpacheSong createFromParcel(Parcel source) {
            return new AmpacheSong(source);
        }

        @Override
        public AmpacheSong[] newArray(int size) {
            return new AmpacheSong[size];
        }
    };

    public AmpacheSong() {
    }

    public AmpacheSong(Parcel source) {
        super.readFromParcel(source);
        artistName = source.readString();
        albumName = source.readString();
        genre = source.readString();
        mediaUrl = source.readString();
        trackNumber = source.readString();
        coverUrl = source.readString();
        composer = source.readString();
        rating = source.readFloat();
        // mimeType is read last to match writeToParcel, which writes it after the rating float.
        mimeType = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(artistName);
        dest.writeString(albumName);
        dest.writeString(genre);
        dest.writeString(mediaUrl);
        dest.writeString(trackNumber);
        dest.writeString(coverUrl);
        dest.writeString(composer);
        dest.writeFloat(rating);
        dest.writeString(mimeType);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = (String) in.readObject();
        name = (String) in.readObject();
        artistName = (String) in.readObject();
        albumName = (String) in.readObject();
        genre = (String) in.readObject();
        mediaUrl = (String) in.readObject();
        // The stream order puts coverUrl and composer before trackNumber, unlike the parcel order;
        // writeExternal uses this same stream order.
        coverUrl = (String) in.readObject();
        composer = (String) in.readObject();
        trackNumber = (String) in.readObject();
        rating = in.readFloat();
        mimeType = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(id);
        out.writeObject(name);
        out.writeObject(artistName);
        out.writeObject(albumName);
        out.writeObject(genre);
        out.writeObject(mediaUrl);
        out.writeObject(coverUrl);
        out.writeObject(composer);
        out.writeObject(trackNumber);
        out.writeFloat(rating);
        out.writeObject(mimeType);
    }

    @Override
    public long getId() {
        // Returns 0 for every song; the string id inherited from the superclass is not converted.
        return 0;
    }

    @Override
    public int getTrackNumber() {
        return 0;
    }

    @Override
    public String getPath() {
        // The playable path is the stream URL, so this returns null until setStreamUrl has been
        // called.
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    @Override
    public String getTitle2() {
        return this.name;
    }

    /**
     * Returns mediaUrl, which the song parser fills with the album name.
     */
    @Override
    public String getAlbum() {
        return this.mediaUrl;
    }

    @Override
    public String getArtist() {
        return this.artistName;
    }

    @Override
    public long getDateAdded() {
        return 0;
    }

    @Override
    public long getDateModified() {
        // Returns the duration field, which setId also writes; for example, setId(42) makes this
        // return 42.
        return this.duration;
    }

    @Override
    public void setId(long id) {
        this.duration = id;
    }

    @Override
    public int getYear() {
        return 0;
    }

    @Override
    public String getAlbumArtPath() {
        // Returns albumName, which setPath overwrites. For example, setPath("x") makes this return
        // "x" while getPath still returns streamUrl.
        return this.albumName;
    }

    @Override
    public void setPath(String path) {
        this.albumName = path;
    }

    @Override
    public int getBitrate() {
        return 0;
    }

    @Override
    public String getMimeType() {
        // Returns null regardless of the mimeType field filled by the parcel and stream readers.
        return null;
    }
}
