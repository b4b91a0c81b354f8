/*
 * Holds one album for lists and passes it between components as a Parcelable. The parcel
 * constructor reads the fields back in exactly the order writeToParcel wrote them.
 */
package jp.co.melvovo.android.localplayer.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * Album row of the media library (tb_album). A null artist marks an album merged from the
 * artists listed in artists.
 */
public class AlbumInfo implements RecyclerItem.IRecyclerItem, Parcelable {
    /**
     * -1 means the album was not read from a table row.
     */
    public long id = -1;
    public String album;
    public String artist;
    public String artwork;
    public float rating;
    /**
     * Starts empty and not null, so the parcel constructor can read the list into it.
     */
    public List<String> artists = new ArrayList<String>();
    public int trackCount;

    public static final Parcelable.Creator<AlbumInfo> CREATOR = new Parcelable.Creator<AlbumInfo>() {
        @Override
        public AlbumInfo createFromParcel(Parcel source) {
            return new AlbumInfo(source);
        }

        @Override
        public AlbumInfo[] newArray(int size) {
            return new AlbumInfo[size];
        }
    };

    public AlbumInfo() {
    }

    public AlbumInfo(Parcel source) {
        id = source.readLong();
        album = source.readString();
        artist = source.readString();
        artwork = source.readString();
        rating = source.readFloat();
        // readStringList fills the list it is given, which is why artists must already exist when
        // this runs.
        source.readStringList(artists);
        trackCount = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(artwork);
        dest.writeFloat(rating);
        dest.writeStringList(artists);
        dest.writeInt(trackCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getTitle() {
        return album;
    }

    /**
     * Albums are listed as media items and use the album name as their title.
     */
    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.MediaItem;
    }
}
