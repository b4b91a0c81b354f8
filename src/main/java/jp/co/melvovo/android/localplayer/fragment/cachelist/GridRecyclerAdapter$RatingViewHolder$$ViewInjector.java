/*
 * Looks up the rating bar of the rating header layout for a RatingViewHolder in inject, and clears
 * that reference again in reset.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.widget.RatingBar;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.R;

public class GridRecyclerAdapter$RatingViewHolder$$ViewInjector {
  public static void inject(Finder finder, final jp.co.melvovo.android.localplayer.fragment.cachelist.GridRecyclerAdapter.RatingViewHolder target, Object source) {
    // Fails, naming ratingBar1, if the layout has no such id.
    target.ratingBar = (RatingBar) finder.findRequiredView(source, R.id.ratingBar1, "field 'ratingBar1'");
  }

  public static void reset(jp.co.melvovo.android.localplayer.fragment.cachelist.GridRecyclerAdapter.RatingViewHolder target) {
    target.ratingBar = null;
  }
}
