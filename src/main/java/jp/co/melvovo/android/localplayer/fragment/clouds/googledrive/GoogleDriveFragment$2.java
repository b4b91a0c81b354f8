package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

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

class GoogleDriveFragment$2 implements ItemClickSupport.OnItemClickListener {
    final GoogleDriveFragment fragment;

    GoogleDriveFragment$2(GoogleDriveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position, long id) {
        Log.d(GoogleDriveFragment.LOG_TAG, "onItemClick:" + position);
        // While the action mode is on, a tap only toggles the check state and never navigates.
        if (fragment.getActionMode() != null) {
            fragment.toggleItemChecked(position);
        } else {
            RecyclerItem item = (RecyclerItem) fragment.adapter.getItem(position);
            if (item != null) {
                // Files and folders are pushed and reloaded, so opening an item deepens the stack
                // by one.
                if (item.getItem() instanceof FileViewItem) {
                    fragment.pushItem(item);
                    fragment.restartLoaderIfStale();
                    return;
                }
                if (item.getItem() instanceof FolderItem) {
                    fragment.pushItem(item);
                    fragment.restartLoaderIfStale();
                    return;
                }
                if (item.getItem() instanceof MediaMetaInfo) {
                    (new RegisterPlayOrderTask(fragment.getActivity(), fragment.itemSelector)).execute(new RecyclerItem[]{item});
                    return;
                }
                // A header row means going back: the top is popped and its parent reloaded.
                if (item.getItem() instanceof HeaderInfo) {
                    fragment.popItem();
                    fragment.restartLoaderIfStale();
                    return;
                }
            }
        }
    }
}
