/*
 * Wires the seven views of a media row into DropboxAdapter's MediaItemViewHolder, and clears them
 * again. inject looks up each view by id through ButterKnife's Finder and casts it to the field's
 * type, so each id must name a view of a matching class. bindMediaItem later uses these fields for
 * the title, the cache icon, the playing-track visualizer and the album art. reset nulls every
 * field so the holder stops referring to those views.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.R;

public class DropboxAdapter$MediaItemViewHolder$$ViewInjector {

  public static void inject(Finder finder, final jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxAdapter.MediaItemViewHolder target, Object source) {
    target.textTitle = (android.widget.TextView) finder.findRequiredView(source, R.id.text_title, "field 'textTitle'");
    target.textContents = (android.widget.TextView) finder.findRequiredView(source, R.id.text_contents, "field 'textContents'");
    target.textDuration = (android.widget.TextView) finder.findRequiredView(source, R.id.text_duration, "field 'textDuration'");
    target.imageCacheState = (android.widget.ImageView) finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'");
    // This visualizer is the view DropboxAdapter hands to DropboxFragment when the row shows the
    // current track.
    target.mBarVisualizerView = (jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView) finder.findRequiredView(source, R.id.barVisualizerView, "field 'mBarVisualizerView'");
    target.mImageView = (android.widget.ImageView) finder.findRequiredView(source, R.id.image1, "field 'mImageView'");
    target.mTextSubLayout = (android.view.View) finder.findRequiredView(source, R.id.text_sublayout, "field 'mTextSubLayout'");
  }

  public static void reset(jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxAdapter.MediaItemViewHolder target) {
    target.textTitle = null;
    target.textContents = null;
    target.textDuration = null;
    target.imageCacheState = null;
    target.mBarVisualizerView = null;
    target.mImageView = null;
    target.mTextSubLayout = null;
  }
}
