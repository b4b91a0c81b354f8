/*
 * Lists a Dropbox account folder by folder and acts on the rows. A DropboxLoader built from the
 * item on top of the navigation stack fills the adapter. Tapping a folder or file row pushes it
 * and reloads, tapping the header row pops a level, and tapping a song hands it to
 * RegisterPlayOrderTask together with itemSelector. A long press or the folder menu starts
 * multi-selection, and while it lasts, taps toggle rows instead. dropboxService is taken from the
 * application in onAttach and serves sign-in checks, listings and playlist parsing.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import android.app.Activity;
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

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.MyApplication;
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
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

/**
 * The Dropbox browser: folders, songs and playlist files of the linked account, from the root down.
 */
public class DropboxFragment extends FolderSelectionFragment {
    static final String TAG2 = DropboxFragment.class.getSimpleName();

    private View rootView;
    /**
     * Set in onAttach, so it is available to onCreateView, onResume and the loader.
     */
    DropboxService dropboxService;
    DropboxAdapter adapter;
    /**
     * Tracks the checked rows; it is created once with the view and shared with the adapter.
     */
    private ItemSelectionSupport selectionSupport;

    /**
     * Expands a selected folder into its subfolders and audio files, one level only.
     */
    ItemSelector itemSelector = new ItemSelector() {
        @Override
        public List<RecyclerItem> selectItems(RecyclerItem recyclerItem) {
            // Always returns a list, which is empty for non-folder items or when the listing
            // fails.
            List<RecyclerItem> results = new ArrayList<RecyclerItem>();
            if (recyclerItem.getItem() instanceof FolderItem) {
                DropboxAPI.Entry folder = (DropboxAPI.Entry) ((FolderItem) recyclerItem.getItem()).getData();
                try {
                    // The folder's contents come from a metadata request on its path; subfolders
                    // become folder rows and are not opened further.
                    for (DropboxAPI.Entry e : dropboxService.getApi(getActivity())
                            .metadata(folder.path, 0, null, true, null).contents) {
                        if (e.isDir) {
                            results.add(new RecyclerItem(new FolderItem(e.fileName(), e, R.drawable.icons_folder)));
                        } else {
                            // A file is kept only when its name maps to an audio file type; an
                            // unknown extension gives a null type and is skipped.
                            MediaFile.MediaFileType type = MediaFile.getFileType(e.fileName());
                            if (type != null && MediaFile.isAudioFileType(type.fileType)) {
                                results.add(new RecyclerItem(DropboxLoader.toMediaMetaInfo(getActivity(), e)));
                            }
                        }
                    }
                } catch (DropboxException e) {
                    // A DropboxException is only printed, so the caller gets an empty or partial
                    // list rather than an error.
                    e.printStackTrace();
                }
            }
            return results;
        }
    };

    public static DropboxFragment newInstance(int page) {
        Bundle args = new Bundle();
        // The page index travels in the arguments Bundle under ARG_PAGE_POSITION.
        args.putInt("ARG_PAGE_POSITION", page);
        DropboxFragment fragment = new DropboxFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is built once; later calls detach it from its old parent, since a view may
        // have only one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_box, container, false);

            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recycler_view);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollViewCallbacks(this);
            // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

            selectionSupport = ItemSelectionSupport.addTo(recyclerView);
            adapter = new DropboxAdapter(this);
            // The adapter holds the same selection support that the fragment returns from
            // getItemSelection.
            adapter.setItemSelectionSupport(selectionSupport);
            recyclerView.setAdapter(adapter);

            ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
            itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView parent, View view, int position, long id) {
                    Log.d(TAG2, "onItemClick:" + position);
                    // While an action mode is open, a tap toggles the row's check instead of
                    // opening or playing it.
                    if (getActionMode() != null) {
                        toggleItemChecked(position);
                        return;
                    }
                    RecyclerItem ret = adapter.getItem(position);
                    if (ret == null) {
                        return;
                    }
                    if (ret.getItem() instanceof FileViewItem || ret.getItem() instanceof FolderItem) {
                        // Folder and file rows are pushed onto the navigation stack; the reload
                        // then lists the new top item, which onCreateLoader reads with peekItem.
                        pushItem(ret);
                        restartLoaderIfStale();
                    } else if (ret.getItem() instanceof MediaMetaInfo) {
                        new RegisterPlayOrderTask(getActivity(), itemSelector).execute(ret);
                    } else if (ret.getItem() instanceof HeaderInfo) {
                        // The information row goes back one level.
                        popItem();
                        restartLoaderIfStale();
                    }
                }
            });
            itemClick.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
                    // A long press starts selection at that row only when no action mode is open;
                    // otherwise it returns false and leaves the event unhandled.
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
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getActivity is the activity that was just attached, so the service is taken from its
        // application.
        dropboxService = ((MyApplication) getActivity().getApplication()).getDropboxService();
    }

    @Override
    public void onResume() {
        // A sign-in finished while away (isLinked stores its token then) loads the list again,
        // since the first load ran before it.
        if (!dropboxService.hasStoredToken(getActivity()) && dropboxService.isLinked(getActivity())) {
            restartLoaderIfStale();
        }
        super.onResume();
        // After super.onResume, an unlinked account starts the Dropbox sign-in; when the user
        // comes back, the check above reloads the list.
        if (!dropboxService.isLinked(getActivity())) {
            dropboxService.authenticate(getActivity());
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sidemenu_menu_dropbox);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int i = item.getItemId();
        if (i == R.id.menu_select_folder) {
            // The folder menu starts selection with no tapped row, passing -1 where a long press
            // passes its position.
            startSelection(-1);
        } else if (i == R.id.menu_sort_recentlyplayed) {
            // Each sort choice stores its mode in the settings and reloads: 0 for recently played,
            // 1 for alphabetical order.
            setting.setMediafileSongsSortMode(0);
            restartLoaderIfStale();
        } else if (i == R.id.menu_sort_alphabet) {
            setting.setMediafileSongsSortMode(1);
            restartLoaderIfStale();
        } else if (i == R.id.menu_update) {
            // Update reloads the current folder without changing any setting.
            restartLoaderIfStale();
        } else if (i == R.id.menu_signout) {
            // Makes Dropbox (view 6) the start view and restarts the activity.
            setting.setSelectedMainFragment(6);
            restartActivity();
        } else {
            // Unknown items return false so that other handlers can take them.
            ret = false;
        }
        return ret;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        // The progress dialog shown here is hidden again in onLoadFinished or onLoaderReset.
        showProgressDialog();
        // The loader lists whatever item is on top of the navigation stack at the moment it is
        // created.
        DropboxLoader loader = new DropboxLoader(getActivity(), dropboxService, peekItem());
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult result) {
        LogUtil.debug(TAG2, "onLoadFinished: #" + pageNumber + " " + result.items.size());
        hideProgressDialog();
        // restoreSavedState runs after the new rows are set, so it applies to the list just
        // loaded.
        adapter.setItems(result.extras);
        adapter.notifyDataSetChanged();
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
        // A new parser is built on each call, using an API object from dropboxService.
        return DropboxLoader.createPlaylistParser(getActivity(), dropboxService.getApi(getActivity()));
    }
}
