/*
 * Binds the seven views of a media row to a holder's fields, looking each up by id in the source;
 * reset nulls every field it set, in the same order.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.R;

public class SkyDriveAdapter$MediaItemViewHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, SkyDriveAdapter.MediaItemViewHolder holder, Object source)
  {
    holder.textTitle = ((TextView)finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'"));
    holder.textContents = ((TextView)finder.findRequiredView(source, R.id.textContents, "field 'textContents'"));
    holder.textDuration = ((TextView)finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'"));
    holder.imageCacheState = ((ImageView)finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'"));
    // The quoted field names in the last three lookups differ from the holder's actual field
    // names; they only label the error raised when a view is missing.
    holder.barVisualizerView = ((BarVisualizationView)finder.findRequiredView(source, R.id.bar_visualizer_view, "field 'mBarVisualizerView'"));
    holder.imageView = ((ImageView)finder.findRequiredView(source, R.id.mImageView, "field 'mImageView'"));
    // No cast here, because subLayout is typed as a plain View and is only shown or hidden.
    holder.subLayout = finder.findRequiredView(source, R.id.mTextSubLayout, "field 'mTextSubLayout'");
  }
  
  public static void reset(SkyDriveAdapter.MediaItemViewHolder holder)
  {
    holder.textTitle = null;
    holder.textContents = null;
    holder.textDuration = null;
    holder.imageCacheState = null;
    holder.barVisualizerView = null;
    holder.imageView = null;
    holder.subLayout = null;
  }
}
