package jp.co.melvovo.android.localplayer.core.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * View holder for index rows that show a single title.
 */
public class BaseRecyclerViewAdapter$IndexViewHolder extends RecyclerView.ViewHolder {
    public TextView textTitle;

    public BaseRecyclerViewAdapter$IndexViewHolder(View v) {
        super(v);
        ButterKnife.inject(this, v);
    }
}
