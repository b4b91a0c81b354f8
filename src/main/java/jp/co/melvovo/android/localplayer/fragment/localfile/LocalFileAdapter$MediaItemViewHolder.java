package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;

/**
 * Holder for media rows; the art image's tag carries the URL shown, which the adapter uses to skip
 * repeat loads.
 */
class LocalFileAdapter$MediaItemViewHolder extends RecyclerView.ViewHolder
{
	TextView textTitle;

	TextView textContents;

	TextView textDuration;

	ImageView imageCacheState;

	BarVisualizationView mBarVisualizerView;

	ImageView mImageView;

	View mTextSubLayout;

	public LocalFileAdapter$MediaItemViewHolder(View view)
	{
		super(view);
		// Fills the fields from the row view; they stay null until this runs.
		ButterKnife.inject(this, view);
	}
}
