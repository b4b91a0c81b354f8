package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.lucasr.twowayview.ItemClickSupport;

class GoogleDriveFragment$3 implements ItemClickSupport.OnItemLongClickListener {
    final GoogleDriveFragment fragment;

    GoogleDriveFragment$3(GoogleDriveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
        boolean handled = false;
        // Starts selection at the long-pressed row only when no action mode is on; otherwise the
        // event is left unhandled.
        if (fragment.getActionMode() == null) {
            fragment.startSelection(position);
            handled = true;
        }
        return handled;
    }
}
