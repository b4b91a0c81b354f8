/*
 * Shows a Box account as a browsable list of folders and audio files. On each resume the fragment
 * checks sign-in through the application's Box service: it either starts the loader, or launches
 * OAuthActivity and loads once that activity returns OK. The loader is built in onCreateLoader
 * from the item on top of the navigation stack, and it delivers a SearchResult whose extras become
 * the adapter's items. Clicking a row pushes a folder or file onto that stack, pops the stack from
 * the information row, or hands a media item to RegisterPlayOrderTask together with
 * FolderItemSelector, which lists a folder's subfolders and audio files straight from the Box API.
 * Long clicks and the select-folder menu start multi-selection.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.fragment.FolderSelectionFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;
import java.util.ArrayList;
import java.util.List;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import android.util.Log;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;

public class BoxFragment extends FolderSelectionFragment {
    static final String TAG2 = BoxFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Set in onAttach, so it is in place before onResume's sign-in check and before any loader,
     * parser or click needs the Box client.
     */
    BoxnetService boxnetService;
    BoxAdapter adapter;
    private ItemSelectionSupport selectionSupport;

    /**
     * Passed to RegisterPlayOrderTask when a media row is clicked.
     */
    ItemSelector itemSelector = new FolderItemSelector(this);

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult result) {
        showResult(loader, result);
    }

    public static BoxFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", page);
        BoxFragment fragment = new BoxFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreation. A reused view is first detached from
        // its old parent, because a view can have only one parent and adding it again would throw.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }

        } else {
            rootView = inflater.inflate(R.layout.fragment_box, container,
                    false);

            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recycler_view);
            layoutManager = new LinearLayoutManager(getActivity());

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            itemDecoration = new DividerItemDecoration(getActivity(), 1);
            recyclerView.addItemDecoration(itemDecoration);

            // The same selection support instance is given to the adapter and returned by
            // getItemSelection.
            selectionSupport = ItemSelectionSupport.addTo(recyclerView);

            adapter = new BoxAdapter(this);
            adapter.setItemSelectionSupport(selectionSupport);
            recyclerView.setAdapter(adapter);

            // The click and long-click handlers hold this fragment and reach its adapter, Box
            // service and navigation stack through it.
            ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
            itemClick.setOnItemClickListener(new ItemClickListener(this));
            itemClick.setOnItemLongClickListener(new ItemLongClickListener(this));
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the application to be MyApplication.
        boxnetService = ((MyApplication) getActivity()
                .getApplication()).getBoxnetService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sign-in check runs again on every resume.
        checkPlayServices();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.tab_box);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else returns false so that other handlers can take
        // it.
        boolean ret = true;
        int i = item.getItemId();
        if (i == R.id.menu_select_folder) {
            startSelection(-1);
        }else if(i == R.id.menu_sort_recentlyplayed) {
            // Sort mode 0 is recently played and 1 is alphabetical. Either choice is saved in the
            // settings and the list is then reloaded.
            setting.setMediafileSongsSortMode(0);
            restartLoaderIfStale();
        } else if(i == R.id.menu_sort_alphabet) {
            setting.setMediafileSongsSortMode(1);
            restartLoaderIfStale();
        } else if(i == R.id.menu_update) {
            restartLoaderIfStale();
        } else if(i == R.id.menu_signout) {
            // Makes Box (view 5) the start view and restarts the activity.
            setting.setSelectedMainFragment(5);
            restartActivity();
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        // The progress dialog shown here is hidden again in showResult or onLoaderReset.
        showProgressDialog();
        // The loader lists the item on top of the navigation stack, and forceLoad starts the load
        // at once.
        BoxLoader loader = new BoxLoader(getActivity(), boxnetService, peekItem());
        loader.forceLoad();
        return loader;
    }


    public void showResult(Loader<SearchResult> loader, SearchResult result) {
        LogUtil.debug(TAG2, "onLoadFinished: #" + pageNumber + " " + result.items.size() );
        hideProgressDialog();
        // The adapter takes result.extras. Saved state is restored only after the adapter has been
        // notified, so it applies to the new rows.
        adapter.setItems(result.extras);
        adapter.notifyDataSetChanged();
        restoreSavedState();
    }

    @Override
    public void onLoaderReset(Loader<SearchResult> loader) {
        hideProgressDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.debug(TAG2, "onActivityResult");

        switch (requestCode) {
            // Request 100 (the sign-in) returning OK loads the list again; other codes and results
            // are ignored.
            case 100: {
                if (resultCode == Activity.RESULT_OK) {
                    restartLoaderIfStale();
                }
                break;
            }
            default:
                break;
        }
    }

    private void checkPlayServices() {
        // Without isAuthenticated2, a stored access token alone is enough to load; otherwise
        // the sign-in starts and the list loads when its result arrives.
        if (!boxnetService.isAuthenticated2(getActivity())) {
            LogUtil.debug(TAG2, "Box Play Services is available.");
            if (boxnetService.hasAccessToken(getActivity())) {
                initLoaderOnce();
            } else {
                // Request code 100 is the one onActivityResult watches in order to reload after
                // sign-in.
                startActivityForResult(new Intent(getActivity(), OAuthActivity.class), 100);
            }
        } else {
            initLoaderOnce();
        }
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
        // Builds a parser around the service's Box client for the current activity each time it is
        // called.
        return BoxLoader.createPlaylistParser(getActivity(), boxnetService.getClient(getActivity()));
    }

    static class FolderItemSelector implements ItemSelector {
        final BoxFragment fragment;

        @Override
        public List<RecyclerItem> selectItems(RecyclerItem recyclerItem) {
            List<RecyclerItem> results = new ArrayList<RecyclerItem>();
            // Only folder items are expanded; any other item gives an empty list.
            if(recyclerItem.getItem() instanceof FolderItem) {
                BoxAndroidFolder root = (BoxAndroidFolder)((FolderItem)recyclerItem.getItem()).getData();
                try {
                    // A single request with paging (1000, 0) lists the folder; no further pages
                    // are fetched.
                    BoxPagingRequestObject paging = BoxPagingRequestObject.pagingRequestObject(1000, 0);
                    for (BoxTypedObject boxItem : fragment.boxnetService.getClient(fragment.getActivity()).getFoldersManager().getFolderItems(root.getId(), paging).getEntries()) {
                        if(boxItem instanceof BoxAndroidFolder) {
                            BoxAndroidFolder folderItem = (BoxAndroidFolder)boxItem;
                            // Subfolders become FolderItem rows with the closed-folder icon.
                            FolderItem item2 = new FolderItem(folderItem.getName(), folderItem, R.drawable.folder_close);
                            RecyclerItem item3 = new RecyclerItem(item2);
                            results.add(item3);
                        } else if(boxItem instanceof BoxAndroidFile) {
                            RecyclerItem item2 = null;
                            // A file is kept only when its name maps to an audio file type; other
                            // files and names of unknown type are skipped.
                            MediaFile.MediaFileType type = MediaFile.getFileType(((BoxAndroidFile) boxItem).getName());
                            if (type != null && MediaFile.isAudioFileType(type.fileType)) {
                                MediaMetaInfo info = BoxLoader.getMediaMetaInfo(fragment.getActivity(), (BoxAndroidFile) boxItem);
                                item2 = new RecyclerItem(info);
                                results.add(item2);
                            }
                        }
                    }
                } catch (BoxServerException e) {
                    e.printStackTrace();
                } catch (BoxRestException e) {
                    e.printStackTrace();
                } catch (AuthFatalFailureException e) {
                    e.printStackTrace();
                }
            }
            return results;
        }

        FolderItemSelector(BoxFragment fragment) {
            this.fragment = fragment;
        }
    }

    static class ItemClickListener implements ItemClickSupport.OnItemClickListener {
        final BoxFragment fragment;

        ItemClickListener(BoxFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(RecyclerView parent, View view, int position, long id) {
            Log.d(BoxFragment.TAG2, "onItemClick:" + position);
            // While an action mode is active, a click toggles the row's check. Otherwise the
            // payload decides: files and folders are pushed onto the navigation stack and
            // reloaded, media starts RegisterPlayOrderTask with the fragment's itemSelector, and
            // the information row pops back one level.
            if(fragment.getActionMode() != null) {
                fragment.toggleItemChecked(position);
            } else {
                RecyclerItem ret = (RecyclerItem) fragment.adapter.getItem(position);
                if(ret!=null) {
                    if(ret.getItem() instanceof FileViewItem) {
                        fragment.pushItem(ret);
                        fragment.restartLoaderIfStale();
                    } else if(ret.getItem() instanceof FolderItem) {
                        fragment.pushItem(ret);
                        fragment.restartLoaderIfStale();
                    } else if(ret.getItem() instanceof MediaMetaInfo) {
                        new RegisterPlayOrderTask(fragment.getActivity(), fragment.itemSelector).execute(ret);
                    } else if(ret.getItem() instanceof HeaderInfo) {
                        fragment.popItem();
                        fragment.restartLoaderIfStale();
                    }
                }
            }
        }
    }

    static class ItemLongClickListener implements ItemClickSupport.OnItemLongClickListener {
        final BoxFragment fragment;

        ItemLongClickListener(BoxFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
            // Starts selection at the pressed row only when no action mode exists, returning true
            // to consume the press; during an action mode it returns false.
            if(fragment.getActionMode() == null) {
                fragment.startSelection(position);
                return true;
            }
            return false;
        }
    }
}
