/*
 * Event carrying a new rating plus the targets to apply it to, given either as a list of
 * RecyclerItems or as a set of string keys. Whichever constructor is used, the other collection
 * stays null.
 */
package jp.co.melvovo.android.localplayer.fragment.playorder;

import java.util.List;
import java.util.Set;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

public class UpdateRatingEvent {
    private List<RecyclerItem> items;
    private Set<String> keys;
    private float rating;

    public UpdateRatingEvent(List<RecyclerItem> ids, float rating) {
        this.items = ids;
        this.rating = rating;
    }

    public UpdateRatingEvent(Set<String> keys, float rating) {
        this.keys = keys;
        this.rating = rating;
    }

    public float getRating() {
        return rating;
    }

    public List<RecyclerItem> getItems() {
        return items;
    }

    public Set<String> getKeys() {
        return keys;
    }
}
