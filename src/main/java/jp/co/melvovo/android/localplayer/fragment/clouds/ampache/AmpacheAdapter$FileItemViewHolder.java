package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Row holder for playlist, tag and video items. Its fields are filled by ButterKnife in the
 * constructor.
 */
class AmpacheAdapter$FileItemViewHolder extends RecyclerView.ViewHolder {
    ImageView imageIcon;
    TextView textName;
    TextView textContents;

    /**
     * The views must exist in itemView when this runs, because injection uses required lookups.
     */
    public AmpacheAdapter$FileItemViewHolder(View itemView) {
        super(itemView);
        ButterKnife.inject(this, itemView);
    }
}
