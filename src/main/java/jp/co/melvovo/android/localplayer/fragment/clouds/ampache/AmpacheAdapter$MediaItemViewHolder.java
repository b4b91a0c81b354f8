package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;

/**
 * Row holder for songs, albums and artists. The binders reset its visibility and typeface state on
 * every bind, because these holders are recycled between rows.
 */
class AmpacheAdapter$MediaItemViewHolder extends RecyclerView.ViewHolder {
    TextView textTitle;
    TextView textContents;
    TextView textDuration;
    ImageView imageCacheState;
    BarVisualizationView visualizerView;
    ImageView imageView;
    View imageLoadingView;
    View textSubLayout;
    RatingBar ratingBar;

    /**
     * Injection happens here, so every field is non-null once construction finishes.
     */
    public AmpacheAdapter$MediaItemViewHolder(View itemView) {
        super(itemView);
        ButterKnife.inject(this, itemView);
    }
}
