/*
 * Base for Ampache items with a string id and a name, where the name also serves as display text;
 * parcelling writes id then name, and readFromParcel must read them in that same order.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Externalizable;

public abstract class AmpacheObject implements Parcelable, Externalizable {

    public String id = "";
    public String name = "";

    public String getId2() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        // Returns 0, as these objects hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public void readFromParcel(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

}
