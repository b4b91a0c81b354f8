/*
 * Describes a playlist as a list item typed as a file entry rather than a media entry, and moves
 * its owner, description and image link through parcels and object streams. Both formats carry the
 * same three extra fields after the inherited identity, each read in the order it was written.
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

public class AmpachePlaylist extends AmpacheObject implements IRecyclerItem {

    public String ownerName = "";
    public String description = "";
    /**
     * imageUrl starts as null while the other text fields start empty. writeString and writeObject
     * both accept null, so a null value survives either round trip.
     */
    public String imageUrl = null;

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public RecyclerItemType getType() {
        return RecyclerItemType.FileItem;
    }

    public static final Parcelable.Creator<AmpachePlaylist> CREATOR = new Parcelable.Creator<AmpachePlaylist>() {
        @Override
        public AmpachePlaylist createFromParcel(Parcel source) {
            return new AmpachePlaylist(source);
        }

        @Override
        public AmpachePlaylist[] newArray(int size) {
            return new AmpachePlaylist[size];
        }
    };

    public AmpachePlaylist() {
    }

    /**
     * Reads the superclass portion first, then three strings in the order writeToParcel emits
     * them.
     */
    public AmpachePlaylist(Parcel source) {
        super.readFromParcel(source);
        ownerName = source.readString();
        description = source.readString();
        imageUrl = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(ownerName);
        dest.writeString(description);
        dest.writeString(imageUrl);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The order here must stay in step with writeExternal; swapping two lines would silently
        // exchange field values.
        id = (String) in.readObject();
        name = (String) in.readObject();
        ownerName = (String) in.readObject();
        description = (String) in.readObject();
        imageUrl = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(id);
        out.writeObject(name);
        out.writeObject(ownerName);
        out.writeObject(description);
        out.writeObject(imageUrl);
    }
}
