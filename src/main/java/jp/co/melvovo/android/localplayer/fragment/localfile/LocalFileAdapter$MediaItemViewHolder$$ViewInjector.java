/*
 * Fills the seven view fields of a MediaItemViewHolder from a media row by resource id, casting
 * each to the type the holder declares, and reset sets every one of them back to null. The ids
 * used here must all exist in the media row layout, and the field names passed as strings only
 * appear in the error raised when one is missing.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;

public class LocalFileAdapter$MediaItemViewHolder$$ViewInjector {
	public static void inject(ButterKnife.Finder finder, final LocalFileAdapter.MediaItemViewHolder holder, Object source) {
		holder.textTitle = ((TextView) finder.findRequiredView(source, R.id.text_title, "field 'textTitle'"));
		holder.textContents = ((TextView) finder.findRequiredView(source, R.id.text_contents, "field 'textContents'"));
		holder.textDuration = ((TextView) finder.findRequiredView(source, R.id.text_duration, "field 'textDuration'"));
		holder.imageCacheState = ((ImageView) finder.findRequiredView(source, R.id.image_cache_state, "field 'imageCacheState'"));
		// The view found under view_visualization must really be a BarVisualizationView, or the
		// cast throws a ClassCastException while the row is being created.
		holder.mBarVisualizerView = ((BarVisualizationView) finder.findRequiredView(source, R.id.view_visualization, "field 'mBarVisualizerView'"));
		holder.mImageView = ((ImageView) finder.findRequiredView(source, R.id.image_art, "field 'mImageView'"));
		// The sub layout is kept as a plain View because only its visibility is ever changed.
		holder.mTextSubLayout=(View) finder.findRequiredView(source, R.id.text_sub_layout, "field 'mTextSubLayout'");
	}

	/**
	 * Drops all seven references so the holder no longer points into a row that has been let go.
	 */
	public static void reset(LocalFileAdapter.MediaItemViewHolder holder) {
		holder.textTitle = null;
		holder.textContents = null;
		holder.textDuration = null;
		holder.imageCacheState = null;
		holder.mBarVisualizerView = null;
		holder.mImageView = null;
		holder.mTextSubLayout = null;
	}
}
