package jp.co.melvovo.android.localplayer.core.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Holder for menu rows with an icon and a title.
 */
class MenuAdapter$MenuItemHolder extends RecyclerView.ViewHolder {
    ImageView imageIcon;
    TextView textTitle;

    public MenuAdapter$MenuItemHolder(View itemView) {
        super(itemView);
        ButterKnife.inject(this, itemView);

    }
}
