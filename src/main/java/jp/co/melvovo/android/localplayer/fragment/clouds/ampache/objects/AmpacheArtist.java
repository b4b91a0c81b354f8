/*
 * Holds an artist's album count, song count and rating as a list item that can be parcelled or
 * written to an object stream. Each format begins with the inherited identity and continues with
 * the two counts and the rating. The read side mirrors the write side field for field.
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

public class AmpacheArtist extends AmpacheObject implements IRecyclerItem {

    public int albumCount = 0;
    public int songCount = 0;
    public float rating = 0;

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public RecyclerItemType getType() {
        return RecyclerItemType.MediaItem;
    }

    public static final Parcelable.Creator<AmpacheArtist> CREATOR = new Parcelable.Creator<AmpacheArtist>() {
        @Override
        public AmpacheArtist createFromParcel(Parcel source) {
            return new AmpacheArtist(source);
        }

        @Override
        public AmpacheArtist[] newArray(int size) {
            return new AmpacheArtist[size];
        }
    };

    public AmpacheArtist() {
    }

    public AmpacheArtist(Parcel source) {
        // Inherited fields come first to match writeToParcel. The two ints and the float follow in
        // the order they were written, because a Parcel carries no field names.
        super.readFromParcel(source);
        albumCount = source.readInt();
        songCount = source.readInt();
        rating = source.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(albumCount);
        dest.writeInt(songCount);
        dest.writeFloat(rating);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Unlike the parcel path, id and name are read directly here as Strings, followed by the
        // primitives in the order writeExternal uses.
        id = (String) in.readObject();
        name = (String) in.readObject();
        albumCount = in.readInt();
        songCount = in.readInt();
        rating = in.readFloat();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(id);
        out.writeObject(name);
        out.writeInt(albumCount);
        out.writeInt(songCount);
        out.writeFloat(rating);
    }
}
