/*
 * Provides a base for folder-style browsing that keeps a stack of RecyclerItem levels, with the
 * last element as the level currently shown. pushItem stores the layout manager's scroll state on
 * the level being left, and restoreSavedState applies that state again when the level returns to
 * the top. A back press reaches clearSelection, which pops one level and restarts the loader. The
 * multi-choice listener sends the checked items to the selection actions inherited from
 * ItemSelectionFragment. The fragment is registered on the default EventBus from onStart to
 * onStop, on the application bus from onResume to onPause, and as a drag listener while attached.
 */
package jp.co.melvovo.android.localplayer.core.fragment;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.util.LogUtil;

public abstract class FolderSelectionFragment extends
        ItemSelectionFragment implements
        LoaderCallbacks<SearchResult> {

    private static final String logTag3 = FolderSelectionFragment.class
            .getSimpleName();
    /**
     * Navigation stack of visited levels. Only the end of the list is read or changed, through
     * peekItem, pushItem and popItem.
     */
    public List<RecyclerItem> itemStack = new ArrayList<RecyclerItem>();
    /**
     * Used to save scroll state in pushItem and to apply it in restoreSavedState. When it is null,
     * pushItem records a null state.
     */
    public RecyclerView.LayoutManager layoutManager;

    /**
     * Each menu action reads the current checked items and runs only when at least one is
     * selected. The mode is finished in every handled case, so onDestroyActionMode then resets the
     * selection.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Puts the track_selection actions into the contextual bar. Returning true lets the
            // action mode start.
            getActivity().getMenuInflater().inflate(R.menu.track_selection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu never changes after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_sa_media_action:
                    List<RecyclerItem> items = getSelectedItems();
                    if (items.size() > 0) {
                        runMediaAction(items.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                case R.id.menu_sa_register_playlist:
                    items = getSelectedItems();
                    if (items.size() > 0) {
                        showAddOptions(items.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                case R.id.menu_sa_replace_playlist:
                    items = getSelectedItems();
                    if (items.size() > 0) {
                        replacePlayOrder(items.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                case R.id.menu_editTag:
                    // collectTrackUris also inserts cache rows for uncached tracks before their
                    // paths go to the tag editor.
                    String[] uris = collectTrackUris();
                    if (uris != null) {
                        editTags(uris);
                    }
                    mode.finish();
                    break;
                case R.id.menu_cameraArt:
                    List<ITrack> tracks = collectTracks();
                    if (tracks != null) {
                        searchCoverArt(tracks.toArray(new ITrack[0]));
                    }
                    mode.finish();
                    break;
            }
            // Every handled case already finishes the mode itself.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the bar closes, whether by an action or by dismissal. It clears the
            // checks and switches choice mode off.
            finishActionMode();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Removed again in onDetach, so the fragment gets page-drag callbacks only while it is
        // attached.
        addDragListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        removeDragListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the default bus registered in onStart, the application bus is registered only
        // while the fragment is resumed. Its events therefore arrive only in the foreground. The
        // loader and the handler message are set up again on every resume.
        MyApplication.getEventBus().register(this);
        initLoaderOnce();
        handler.sendEmptyMessage(101);
    }

    @Override
    public void onDestroy() {
        // The loader is released before the superclass tears the fragment down.
        releaseLoader();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items contributed by the activity or other fragments, so only the
        // folder_selection items remain.
        menu.clear();
        inflater.inflate(R.menu.folder_selection, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem sortItem = menu.findItem(R.id.menu_sort);
        // Sort order 0 (by date, as the loaders sort) checks recently played and 1 checks
        // alphabetical. Any other value leaves no sort item checked.
        switch (setting.getMediafileSongsSortMode()) {
            case 0:
                sortItem.getSubMenu().findItem(R.id.menu_sort_recentlyplayed)
                        .setChecked(true);
                break;
            case 1:
                sortItem.getSubMenu().findItem(R.id.menu_sort_alphabet)
                        .setChecked(true);
                break;
        }

        // Under the main activity the other-application item is hidden. The null check covers
        // menus that lack that item.
        if (isMainActivity()) {
            // メインアクティビティの場合
            MenuItem otherApplicationItem = menu
                    .findItem(R.id.menu_otherapplication);
            if (otherApplicationItem != null) {
                otherApplicationItem.setVisible(false);
            }
        }
    }

    @Override
    public AbsListView.MultiChoiceModeListener getTracker() {
        return multiChoiceListener;
    }

    /**
     * Returns no bundle. Per-level scroll positions are held on the items in itemStack instead.
     */
    @Override
    public Bundle getSavedState() {
        return null;
    }

    /**
     * Saves the current top level's scroll state before appending. Example: for the stack [root],
     * pushing A sets root's state from the layout manager and gives [root, A]. Later, popping A
     * leaves root on top with its saved position.
     */
    public void pushItem(RecyclerItem item) {
        RecyclerItem before = peekItem();
        if (before != null) {
            if (layoutManager != null) {
                before.setState(layoutManager.onSaveInstanceState());
            } else {
                before.setState((Parcelable) null);
            }
        }
        itemStack.add(item);
    }

    /**
     * Back handling for folder levels. A non-empty stack loses its top level and is reloaded, and
     * the call returns true. An empty stack returns false, so the back press is left to the
     * caller. The last remaining level can be popped too.
     */
    @Override
    public boolean clearSelection() {
        boolean result = false;
        if (itemStack.size() > 0) {
            popItem();
            restartLoader2();
            result = true;
        }
        return result;
    }

    /**
     * Keeps only checked items whose payload is an ITrack and skips folders and other rows. For
     * each track with no cache row for its path, an insert is queued. All inserts go to the
     * play-order provider in one batch. The result is never null and is empty when no tracks are
     * checked.
     */
    public List<ITrack> collectTracks() {
        List<ITrack> tracks = new ArrayList<ITrack>();
        List<RecyclerItem> items = getSelectedItems();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (RecyclerItem item : items) {
            if (item.getItem() instanceof ITrack) {
                ITrack track = (ITrack) item.getItem();

                if (CacheIndexHelper.findCacheByUri(getActivity(),
                        track.getPath()) == null) {
                    CacheIndexHelper.buildInsertCache(getActivity(), track, ops);
                }

                tracks.add(track);
            }
        }

        // The provider is called only when something needs inserting. Batch failures are printed,
        // and the tracks are still returned.
        if (ops.size() > 0) {
            try {
                getActivity().getContentResolver().applyBatch(
                        "jp.co.melvovo.android.localplayer.playorder", ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }

        return tracks;
    }

    /**
     * Returns the track paths in the same order as collectTracks, which also writes the missing
     * cache rows first.
     */
    public String[] collectTrackUris() {
        List<ITrack> tracks = collectTracks();
        List<String> uris = new ArrayList<String>();
        for (ITrack track : tracks) {
            uris.add(track.getPath());
        }
        return uris.toArray(new String[0]);
    }

    /**
     * Returns the current level without removing it, or null when the stack is empty.
     */
    public RecyclerItem peekItem() {
        int size = itemStack.size();
        RecyclerItem item = null;
        if (size > 0) {
            item = itemStack.get(size - 1);
        }
        return item;
    }

    /**
     * Removes and returns the current level, or returns null when the stack is already empty.
     */
    public RecyclerItem popItem() {
        int size = itemStack.size();
        RecyclerItem item = null;
        if (size > 0) {
            item = itemStack.remove(size - 1);
        }
        return item;
    }

    /**
     * Applies the layout state from pending arguments first. The top level's own saved state is
     * applied afterwards, so it wins when both exist.
     */
    public void restoreSavedState() {
        LogUtil.debug(logTag3, "restoreSavedState #" + pageNumber);

        Bundle pending = takePendingArguments();
        if (pending != null && pending.containsKey("layoutManager")) {
            layoutManager.onRestoreInstanceState(pending
                    .getParcelable("layoutManager"));
        }
        RecyclerItem item = peekItem();
        if (item != null && item.getState() != null) {
            layoutManager.onRestoreInstanceState(item.getState());
        }
    }
}
