package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.lucasr.twowayview.ItemClickSupport;

class BoxFragment$3 implements ItemClickSupport.OnItemLongClickListener {
    final BoxFragment fragment;

    BoxFragment$3(BoxFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
        // A long press starts selection at that row; when already selecting it is not consumed.
        if(fragment.getActionMode() == null) {
            fragment.startSelection(position);
            return true;
        }
        return false;
    }
}
