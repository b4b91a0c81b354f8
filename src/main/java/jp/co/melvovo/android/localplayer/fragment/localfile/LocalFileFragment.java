/*
 * Browses the device's storage one level at a time, keeping a stack of opened folders and playlist
 * files in the base fragment. A tap on a folder or playlist pushes it and a tap on the header pops
 * back; both then restart the loader, whose onCreateLoader builds a LocalFileLoader for whatever
 * peekItem returns, and onLoadFinished puts the result into the adapter. A tap on a media row
 * hands it to RegisterPlayOrderTask together with itemSelector, which loads a folder's contents
 * synchronously. A long press or the select-folder menu item starts multi-selection, and while an
 * action mode is active, taps toggle rows instead of opening them.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.fragment.FolderSelectionFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

/**
 * The device's folders, audio files and playlist files, one folder level at a time.
 */
public class LocalFileFragment extends FolderSelectionFragment {
    /**
     * Log tag for this class's debug output.
     */
    static final String TAG4 = LocalFileFragment.class.getSimpleName();

    /**
     * Created once with the root view and reused on every later onCreateView; onLoadFinished
     * replaces its rows.
     */
    LocalFileAdapter adapter;
    /**
     * Kept across onCreateView calls so that the list, its adapter and its listeners are built
     * only once per fragment instance.
     */
    private View rootView;
    /**
     * Attached to the recycler view before the adapter is created, so the adapter receives it at
     * construction time.
     */
    private ItemSelectionSupport selectionSupport;

    /**
     * A folder is expanded into the entries its listing shows.
     */
    ItemSelector itemSelector = new ItemSelector() {
        @Override
        public List<RecyclerItem> selectItems(RecyclerItem item) {
            // Runs the loader's search directly on the calling thread instead of through the
            // LoaderManager, so the caller must not be the UI thread when a folder is large.
            return new LocalFileLoader(getActivity(), item).loadSearchResult().items;
        }
    };

    /**
     * The page position goes into the arguments because fragment arguments survive the system
     * re-creating the fragment, which fields set in a constructor would not.
     */
    public static LocalFileFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", page);
        LocalFileFragment fragment = new LocalFileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // A reused root view may still hang in the old container, and a view with a parent cannot
        // be added to another one, so it is detached first.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_localfile, container, false);
            // recyclerView and layoutManager are fields this class does not declare, so the base
            // fragment can reach the list through them.
            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recyclerview);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            // Scroll events go to this fragment as the view's callbacks.
            recyclerView.setScrollViewCallbacks(this);
            // Tells RecyclerView that changes to the items don't change its own size, so it can
            // skip a full relayout of itself on each update.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                    LinearLayoutManager.VERTICAL));
            selectionSupport = ItemSelectionSupport.addTo(recyclerView);

            adapter = new LocalFileAdapter(this);
            adapter.setItemSelectionSupport(selectionSupport);
            recyclerView.setAdapter(adapter);

            ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
            itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView parent, View view, int position, long id) {
                    Log.d(TAG4, "onItemClick:" + position);
                    // While a selection action mode is active, a tap checks or unchecks the row
                    // and never navigates or plays.
                    if (getActionMode() != null) {
                        toggleItemChecked(position);
                    } else {
                        RecyclerItem item = adapter.getItem(position);
                        // A position the adapter has no item for, or an item of any other type,
                        // makes the tap do nothing.
                        if (item != null) {
                            if (item.getItem() instanceof FileViewItem
                                    || item.getItem() instanceof FolderItem) {
                                // open the folder or the playlist file
                                pushItem(item);
                                // The push changes the top of the stack, and onCreateLoader reads
                                // that top through peekItem, so the loader is restarted only after
                                // the push.
                                restartLoaderIfStale();
                            } else if (item.getItem() instanceof MediaMetaInfo) {
                                // play
                                new RegisterPlayOrderTask(getActivity(), itemSelector).execute(item);
                            } else if (item.getItem() instanceof HeaderInfo) {
                                // up folder
                                popItem();
                                // Same order as for a push: pop first, then reload, so the loader
                                // lists the parent level.
                                restartLoaderIfStale();
                            }
                        }
                    }
                }
            });
            itemClick.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
                    // A long press starts a selection from that row only when none is running; it
                    // returns true to consume the press, and during a selection it leaves the
                    // press unconsumed.
                    if (getActionMode() == null) {
                        startSelection(position);
                        return true;
                    }
                    return false;
                }
            });
        }
        return rootView;
    }

    @Override
    public String getTitle(Context context) {
        // The title comes from the string resource sidemenu_menu_call.
        return context.getString(R.string.sidemenu_menu_call);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        // Starts a selection with -1 in place of a row position, as opposed to the long press,
        // which passes the pressed row.
        if (id == R.id.menu_select_folder) {
            startSelection(-1);
        } else if (id == R.id.menu_sort_recentlyplayed) {
            // Mode 0 sorts by recently played and mode 1 alphabetically; the setting is saved
            // first so the restarted loader uses the new order.
            setting.setMediafileSongsSortMode(0);
            restartLoaderIfStale();
        } else if (id == R.id.menu_sort_alphabet) {
            setting.setMediafileSongsSortMode(1);
            restartLoaderIfStale();
        } else if (id == R.id.menu_update) {
            // Reloads the current level without changing anything else.
            restartLoaderIfStale();
        } else if (id == R.id.menu_signout) {
            // Makes the local files (view 0) the start view and restarts the activity.
            setting.setSelectedMainFragment(0);
            restartActivity();
        } else {
            // Unknown ids return false, so Android passes the item on to other handlers instead of
            // treating it as consumed here.
            ret = false;
        }
        return ret;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        // The dialog opened here is closed in onLoadFinished or onLoaderReset, whichever runs.
        showProgressDialog();
        // The loader is built for the item on top of the navigation stack, so each restart after a
        // push or pop lists that level.
        LocalFileLoader loader = new LocalFileLoader(getActivity(), peekItem());
        // Asks for a load right away so that the new level is read now and not served from earlier
        // results.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult result) {
        LogUtil.debug(TAG4, "onLoadFinished: #" + pageNumber + " " + result.items.size());
        hideProgressDialog();
        // The adapter shows result.extras, while the log line above counts result.items.
        adapter.setItems(result.extras);
        adapter.notifyDataSetChanged();
        // Runs after the new rows are in the adapter, so whatever state it restores applies to the
        // rows just loaded.
        restoreSavedState();
    }

    @Override
    public void onLoaderReset(Loader<SearchResult> loader) {
        hideProgressDialog();
    }

    @Override
    public ItemSelector getItemSelector() {
        return itemSelector;
    }

    @Override
    public ItemSelectionSupport getItemSelection() {
        return selectionSupport;
    }

    @Override
    public BaseRecyclerViewAdapter<RecyclerItem> getAdapter() {
        return adapter;
    }

    @Override
    public PlaylistParser getPlaylistParser() {
        // Builds a new parser on each call from the loader's factory with the current activity.
        return LocalFileLoader.createPlaylistParser(getActivity());
    }
}
