/*
 * Rating row that keeps a float rating and exposes it as its title text.
 */
package jp.co.melvovo.android.localplayer.core.bean;

public class RatingHeaderInfo implements RecyclerItem.IRecyclerItem {
    private float rating;

    public RatingHeaderInfo(float rating) {
        this.rating = rating;
    }

    public float getRating() {
        return rating;
    }

    @Override
    public String getTitle() {
        // String.valueOf gives text like 3.5, or 4.0 for a whole rating.
        return String.valueOf(rating);
    }

    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.Rating;
    }
}
