/*
 * Looks up the ratingBar1 view in the rating header layout and stores it in the holder's only
 * field. Reset clears that field again.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.widget.RatingBar;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.R;

// ButterKnife finds this class by the holder's class name.
public class ListRecyclerAdapter$RatingViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final ListRecyclerAdapter.RatingViewHolder target, Object source) {
        target.ratingBar = (RatingBar) finder.findRequiredView(source, R.id.ratingBar1, "field 'ratingBar1'");
    }

    public static void reset(ListRecyclerAdapter.RatingViewHolder target) {
        target.ratingBar = null;
    }
}
