/*
 * Fills the seven view fields of a Google Drive media row from its layout and empties them again.
 * inject resolves each id against the source and casts the result to the field's type. reset
 * clears the same seven fields, so the two methods have to keep matching field lists when a view
 * is added to the holder.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;

/**
 * The views of GoogleDriveAdapter.MediaItemViewHolder's @InjectView fields, as ButterKnife's processor writes them.
 */
public class GoogleDriveAdapter$MediaItemViewHolder$$ViewInjector
{
  /**
   * Every lookup is required, so a layout without one of these ids fails here under the quoted
   * field name rather than at the first use of the field.
   */
  public static void inject(Finder finder, GoogleDriveAdapter.MediaItemViewHolder holder, Object source)
  {
    holder.textTitle = ((TextView)finder.findRequiredView(source, R.id.text_title, "field 'textTitle'"));
    holder.textContents = ((TextView)finder.findRequiredView(source, R.id.text_contents, "field 'textContents'"));
    holder.textDuration = ((TextView)finder.findRequiredView(source, R.id.text_duration, "field 'textDuration'"));
    holder.imageCacheState = ((ImageView)finder.findRequiredView(source, R.id.image_cachestate, "field 'imageCacheState'"));
    holder.mBarVisualizerView = ((BarVisualizationView)finder.findRequiredView(source, R.id.barvisualizer, "field 'mBarVisualizerView'"));
    holder.mImageView = ((ImageView)finder.findRequiredView(source, R.id.media_thumbnail, "field 'mImageView'"));
    // mTextSubLayout is held as a plain View, so no cast is needed; code that uses it can only
    // call View methods on it.
    holder.mTextSubLayout = finder.findRequiredView(source, R.id.text_sub_layout, "field 'mTextSubLayout'");
  }

  /**
   * This list must mirror inject; a field left out here keeps its old view after the row is
   * released.
   */
  public static void reset(GoogleDriveAdapter.MediaItemViewHolder holder)
  {
    holder.textTitle = null;
    holder.textContents = null;
    holder.textDuration = null;
    holder.imageCacheState = null;
    holder.mBarVisualizerView = null;
    holder.mImageView = null;
    holder.mTextSubLayout = null;
  }
}
