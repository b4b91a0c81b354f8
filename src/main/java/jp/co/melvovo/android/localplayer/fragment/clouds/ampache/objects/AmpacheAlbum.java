/*
 * Holds one album's metadata as a list item that can be passed between components as a Parcel or
 * written to an object stream. Both formats start with the inherited id and name and then append
 * the album fields in a fixed order. Each reader must consume exactly what its writer produced, in
 * the same sequence.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.IRecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.RecyclerItemType;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheObject;

public class AmpacheAlbum extends AmpacheObject implements IRecyclerItem {

    public String artistName = "";
    public String coverUrl = "";
    public String genre = "";
    /**
     * Label and year start as null, unlike the other strings, and travel only through the
     * object-stream format, so a parcel round trip leaves them null.
     */
    public String label = null;
    public String year = null;
    public float rating = 0f;

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public RecyclerItemType getType() {
        return RecyclerItemType.MediaItem;
    }

    public static final Parcelable.Creator<AmpacheAlbum> CREATOR = new Parcelable.Creator<AmpacheAlbum>() {
        @Override
        public AmpacheAlbum createFromParcel(Parcel source) {
            return new AmpacheAlbum(source);
        }

        @Override
        public AmpacheAlbum[] newArray(int size) {
            return new AmpacheAlbum[size];
        }
    };

    public AmpacheAlbum() {
    }

    public AmpacheAlbum(Parcel source) {
        // The superclass state is read first because writeToParcel writes it first. The four
        // fields after it must follow the write order exactly, since a Parcel carries no field
        // names.
        super.readFromParcel(source);
        artistName = source.readString();
        genre = source.readString();
        coverUrl = source.readString();
        rating = source.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(artistName);
        dest.writeString(genre);
        dest.writeString(coverUrl);
        dest.writeFloat(rating);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Each cast assumes the stream holds Strings at these positions; anything else fails with
        // ClassCastException.
        id = (String) in.readObject();
        name = (String) in.readObject();
        artistName = (String) in.readObject();
        year = (String) in.readObject();
        genre = (String) in.readObject();
        label = (String) in.readObject();
        coverUrl = (String) in.readObject();
        // Rating is a primitive float, so it is read with readFloat to match writeFloat in
        // writeExternal rather than as an object.
        rating = in.readFloat();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(id);
        out.writeObject(name);
        out.writeObject(artistName);
        out.writeObject(year);
        out.writeObject(genre);
        out.writeObject(label);
        out.writeObject(coverUrl);
        out.writeFloat(rating);
    }
}
