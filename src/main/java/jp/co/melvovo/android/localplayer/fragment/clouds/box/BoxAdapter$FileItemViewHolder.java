package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Row holder for folders and files; fields are filled by ButterKnife during construction.
 */
class BoxAdapter$FileItemViewHolder extends RecyclerView.ViewHolder {

    ImageView imageIcon;

    TextView textName;

    TextView textContents;

    public BoxAdapter$FileItemViewHolder(View view) {
        super(view);
        ButterKnife.inject(this, view);
    }
}
