/*
 * Describes a video as a file-type list item with a lazily built display name. It moves its title,
 * artist, album, media link and cached display name through parcels and object streams. Both
 * formats write the inherited identity first and then the same five fields in the same order, so
 * each reader mirrors its writer.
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

public class AmpacheVideo extends AmpacheObject implements IRecyclerItem {

    public String title = "";
    public String artistName = "";
    public String albumName = "";
    public String mediaUrl = "";
    /**
     * Null means the display name has not been built yet. getDisplayName fills it on first use,
     * and the serialized forms carry whatever value it holds at the time.
     */
    public String displayName = null;

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public RecyclerItemType getType() {
        return RecyclerItemType.FileItem;
    }

    public String getDisplayName() {
        // The value is built once and cached, so later changes to artistName or title do not
        // affect it. For example, artist "A" and title "B" give "A - B".
        if (displayName == null) {
            displayName = artistName + " - " + title;
        }
        return displayName;
    }

    public static final Parcelable.Creator<AmpacheVideo> CREATOR = new Parcelable.Creator<AmpacheVideo>() {
        @Override
        public AmpacheVideo createFromParcel(Parcel source) {
            return new AmpacheVideo(source);
        }

        @Override
        public AmpacheVideo[] newArray(int size) {
            return new AmpacheVideo[size];
        }
    };

    public AmpacheVideo() {
    }

    public AmpacheVideo(Parcel source) {
        super.readFromParcel(source);
        title = source.readString();
        artistName = source.readString();
        albumName = source.readString();
        mediaUrl = source.readString();
        // Read last to match writeToParcel. A null written there comes back null, and
        // getDisplayName then rebuilds the value.
        displayName = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(artistName);
        dest.writeString(albumName);
        dest.writeString(mediaUrl);
        dest.writeString(displayName);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = (String) in.readObject();
        name = (String) in.readObject();
        title = (String) in.readObject();
        artistName = (String) in.readObject();
        albumName = (String) in.readObject();
        mediaUrl = (String) in.readObject();
        displayName = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(id);
        out.writeObject(name);
        out.writeObject(title);
        out.writeObject(artistName);
        out.writeObject(albumName);
        out.writeObject(mediaUrl);
        out.writeObject(displayName);
    }
}
