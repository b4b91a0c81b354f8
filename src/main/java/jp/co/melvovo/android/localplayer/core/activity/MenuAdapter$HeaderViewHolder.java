package jp.co.melvovo.android.localplayer.core.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Holder for group header rows, which show only a title.
 */
class MenuAdapter$HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView textTitle;

    public MenuAdapter$HeaderViewHolder(View itemView) {
        super(itemView);
        ButterKnife.inject(this, itemView);
    }
}
