/*
 * Holds one artist with its counts and passes it through a Parcel. Reads and writes use the same
 * field order, so a new field must go into both at the same position.
 */
package jp.co.melvovo.android.localplayer.media;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * Artist row of the media library (tb_artist).
 */
public class ArtistInfo implements RecyclerItem.IRecyclerItem, Parcelable {
    /**
     * -1 means the artist was not read from a table row.
     */
    public long id = -1;
    public String artist;
    public String artwork;
    public float rating;
    public int trackCount;
    public int albumCount;

    public static final Parcelable.Creator<ArtistInfo> CREATOR = new Parcelable.Creator<ArtistInfo>() {
        @Override
        public ArtistInfo createFromParcel(Parcel source) {
            return new ArtistInfo(source);
        }

        @Override
        public ArtistInfo[] newArray(int size) {
            return new ArtistInfo[size];
        }
    };

    public ArtistInfo() {
    }

    /**
     * The read order matches writeToParcel exactly; a mismatch would put values into the wrong
     * fields.
     */
    public ArtistInfo(Parcel source) {
        id = source.readLong();
        artist = source.readString();
        artwork = source.readString();
        rating = source.readFloat();
        trackCount = source.readInt();
        albumCount = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(artist);
        dest.writeString(artwork);
        dest.writeFloat(rating);
        dest.writeInt(trackCount);
        dest.writeInt(albumCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getTitle() {
        return artist;
    }

    /**
     * Artists are listed as media items and use the artist name as their title.
     */
    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.MediaItem;
    }
}
