package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;

import org.lucasr.twowayview.ItemClickSupport;

class BoxFragment$2 implements ItemClickSupport.OnItemClickListener {
    final BoxFragment fragment;

    BoxFragment$2(BoxFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position, long id) {
        Log.d(BoxFragment.TAG2, "onItemClick:" + position);
        // In action mode a tap toggles the row's check instead of opening it.
        if(fragment.getActionMode() != null) {
            fragment.toggleItemChecked(position);
        } else {
            RecyclerItem ret = (RecyclerItem) fragment.adapter.getItem(position);
            if(ret!=null) {
                if(ret.getItem() instanceof FileViewItem) {
                    // Files and folders are both pushed as the new location, then the list reloads
                    // for it.
                    fragment.pushItem(ret);
                    fragment.restartLoaderIfStale();
                } else if(ret.getItem() instanceof FolderItem) {
                    fragment.pushItem(ret);
                    fragment.restartLoaderIfStale();
                } else if(ret.getItem() instanceof MediaMetaInfo) {
                    // Audio entries are queued through the item selector on a background task.
                    new RegisterPlayOrderTask(fragment.getActivity(), fragment.itemSelector).execute(ret);
                } else if(ret.getItem() instanceof HeaderInfo) {
                    // The information row goes back one level.
                    fragment.popItem();
                    fragment.restartLoaderIfStale();
                }
            }
        }
    }
}
