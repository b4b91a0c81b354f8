/*
 * Binds the views of one grid item card into an ItemViewHolder, and releases them again in reset.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;

public class GridRecyclerAdapter$ItemViewHolder$$ViewInjector {
  public static void inject(Finder finder, final jp.co.melvovo.android.localplayer.fragment.cachelist.GridRecyclerAdapter.ItemViewHolder target, Object source) {
    // Each findRequiredView looks up the id in source and fails, naming the quoted field, if the
    // layout lacks it; the view is then cast to the holder field's type.
    target.albumArt = (ImageView) finder.findRequiredView(source, R.id.album_art, "field 'mAlbumArtImage'");
    target.title = (TextView) finder.findRequiredView(source, R.id.title, "field 'textTitle'");
    target.description = (TextView) finder.findRequiredView(source, R.id.subtitle, "field 'textDescription'");
    target.visualizerView = (BarVisualizationView) finder.findRequiredView(source, R.id.visualizer_view, "field 'mBarVisualizerView'");
    target.ratingBar = (RatingBar) finder.findRequiredView(source, R.id.ratingBar2, "field 'ratingBar'");
    // moreButton is held as a plain View, so no cast is needed.
    target.moreButton = finder.findRequiredView(source, R.id.button_more, "field 'buttonMore'");
  }

  public static void reset(jp.co.melvovo.android.localplayer.fragment.cachelist.GridRecyclerAdapter.ItemViewHolder target) {
    // Nulling every field drops the holder's references to the inflated views.
    target.albumArt = null;
    target.title = null;
    target.description = null;
    target.visualizerView = null;
    target.ratingBar = null;
    target.moreButton = null;
  }
}
