package jp.co.melvovo.android.localplayer.core.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * View holder for the header row; its views are filled in by injection.
 */
public class BaseRecyclerViewAdapter$HeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView textName;
    public ImageView imageIcon;

    public BaseRecyclerViewAdapter$HeaderViewHolder(View v) {
        super(v);
        // Must run after super so the fields are set before the holder is used.
        ButterKnife.inject(this, v);
    }
}
