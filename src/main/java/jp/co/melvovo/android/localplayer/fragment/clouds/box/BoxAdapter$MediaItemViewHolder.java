package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;

/**
 * Row holder for audio entries, with cache state, visualizer and album art; fields filled by
 * ButterKnife.
 */
class BoxAdapter$MediaItemViewHolder extends RecyclerView.ViewHolder {
    TextView textTitle;

    TextView textContents;

    TextView textDuration;

    ImageView imageCacheState;

    BarVisualizationView visualizerView;

    ImageView imageView;

    View subLayout;

    public BoxAdapter$MediaItemViewHolder(View view) {
        super(view);
        ButterKnife.inject(this, view);
    }
}
