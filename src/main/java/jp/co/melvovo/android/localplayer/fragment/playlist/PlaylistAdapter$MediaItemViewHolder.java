package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;

/**
 * The field names differ from the view ids (imageView is mImageView, subLayout is mTextSubLayout),
 * so renaming one needs the injector changed too.
 */
class PlaylistAdapter$MediaItemViewHolder extends RecyclerView.ViewHolder {
    TextView textTitle;
    TextView textContents;
    TextView textDuration;
    ImageView imageCacheState;
    BarVisualizationView barVisualizerView;
    ImageView imageView;
    View subLayout;

    public PlaylistAdapter$MediaItemViewHolder(View itemView) {
        super(itemView);
        ButterKnife.inject(this, itemView);
    }
}
