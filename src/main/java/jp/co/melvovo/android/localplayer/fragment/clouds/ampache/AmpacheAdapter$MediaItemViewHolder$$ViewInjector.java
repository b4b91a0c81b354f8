/*
 * Connects a media-row holder to its layout. inject looks up nine child views by id inside source
 * and stores each on a holder field. reset nulls the same nine fields so the holder drops every
 * view reference.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;

public class AmpacheAdapter$MediaItemViewHolder$$ViewInjector {
  /**
   * Each findRequiredView call fails with an error naming the quoted text when the id is absent
   * from source, so every one of these ids must exist in the row layout. source is the view handed
   * to ButterKnife.inject.
   */
  public static void inject(Finder finder, final AmpacheAdapter.MediaItemViewHolder target, Object source) {
    target.textTitle = (TextView) finder.findRequiredView(source, jp.co.melvovo.android.localplayer.R.id.textTitle, "field 'textTitle'");
    target.textContents = (TextView) finder.findRequiredView(source, jp.co.melvovo.android.localplayer.R.id.textContents, "field 'textContents'");
    target.textDuration = (TextView) finder.findRequiredView(source, jp.co.melvovo.android.localplayer.R.id.textDuration, "field 'textDuration'");
    target.imageCacheState = (ImageView) finder.findRequiredView(source, jp.co.melvovo.android.localplayer.R.id.imageCacheState, "field 'imageCacheState'");
    // The visualizer, image, loading-view, sub-layout and rating lookups use the m-prefixed ids,
    // and their failure text quotes those ids rather than the holder field names.
    target.visualizerView = (BarVisualizationView) finder.findRequiredView(source, jp.co.melvovo.android.localplayer.R.id.mBarVisualizerView, "field 'mBarVisualizerView'");
    target.imageView = (ImageView) finder.findRequiredView(source, jp.co.melvovo.android.localplayer.R.id.mImageView, "field 'mImageView'");
    // imageLoadingView and textSubLayout are kept as plain View, so no cast is applied and any
    // view type at these ids is accepted.
    target.imageLoadingView = finder.findRequiredView(source, jp.co.melvovo.android.localplayer.R.id.mImageLoading, "field 'mImageLoading'");
    target.textSubLayout = finder.findRequiredView(source, jp.co.melvovo.android.localplayer.R.id.mTextSubLayout, "field 'mTextSubLayout'");
    target.ratingBar = (RatingBar) finder.findRequiredView(source, jp.co.melvovo.android.localplayer.R.id.mRatingBar, "field 'mRatingBar'");
  }
  public static void reset(AmpacheAdapter.MediaItemViewHolder target) {
    target.textTitle = null;
    target.textContents = null;
    target.textDuration = null;
    target.imageCacheState = null;
    target.visualizerView = null;
    target.imageView = null;
    target.imageLoadingView = null;
    target.textSubLayout = null;
    target.ratingBar = null;
  }
}
