package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Holder for folder and file rows; the fields are package-private so the injector can assign them.
 */
class LocalFileAdapter$FileItemViewHolder extends RecyclerView.ViewHolder
{
	ImageView imageIcon;

	TextView textName;

	TextView textContents;

	public LocalFileAdapter$FileItemViewHolder(View view)
	{
		super(view);
		// Fills the fields from the row view; they stay null until this runs.
		ButterKnife.inject(this, view);
	}
}
