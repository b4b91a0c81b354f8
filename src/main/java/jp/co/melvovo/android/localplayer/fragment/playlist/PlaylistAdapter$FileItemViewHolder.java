package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Fields are filled by ButterKnife.inject, so they are null until the constructor returns.
 */
class PlaylistAdapter$FileItemViewHolder extends RecyclerView.ViewHolder {
    ImageView imageIcon;
    TextView textName;
    TextView textContents;

    public PlaylistAdapter$FileItemViewHolder(View itemView) {
        super(itemView);
        ButterKnife.inject(this, itemView);
    }
}
