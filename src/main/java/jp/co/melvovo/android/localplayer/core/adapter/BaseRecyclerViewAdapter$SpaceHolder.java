package jp.co.melvovo.android.localplayer.core.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder for a view with no bound fields.
 */
public class BaseRecyclerViewAdapter$SpaceHolder extends RecyclerView.ViewHolder {

    public BaseRecyclerViewAdapter$SpaceHolder(View v) {
        super(v);
    }
}
