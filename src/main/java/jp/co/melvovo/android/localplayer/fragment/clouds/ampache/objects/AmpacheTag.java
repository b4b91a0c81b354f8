/*
 * Carries a tag's name, color and link, serialized to object streams with the inherited id and
 * name first and the three tag fields after.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheObject;

public class AmpacheTag extends AmpacheObject {

    public String tagName = "";
    public String tagColor = "";
    public String tagUrl = null;

    public static final Parcelable.Creator<AmpacheTag> CREATOR = new Parcelable.Creator<AmpacheTag>() {
        @Override
        public AmpacheTag createFromParcel(Parcel source) {
            return new AmpacheTag(source);
        }

        @Override
        public AmpacheTag[] newArray(int size) {
            return new AmpacheTag[size];
        }
    };

    public AmpacheTag() {

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Must mirror the order in writeExternal: id, name, then the tag fields.
        id = (String) in.readObject();
        name = (String) in.readObject();
        tagName = (String) in.readObject();
        tagColor = (String) in.readObject();
        // tagUrl may be null; writeObject and readObject carry null through unchanged.
        tagUrl = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(id);
        out.writeObject(name);
        out.writeObject(tagName);
        out.writeObject(tagColor);
        out.writeObject(tagUrl);
    }

    public AmpacheTag(Parcel source) {
        // Reads only the inherited state. tagName, tagColor and tagUrl keep their initial values:
        // empty, empty and null.
        super.readFromParcel(source);
    }

}
