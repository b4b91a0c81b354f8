/*
 * Browses Google Drive folders in a list fragment whose navigation path is a stack of items. Each
 * reload asks GoogleDriveLoader for the folder on top of that stack, and the result's extras fill
 * the adapter. Clicking a folder or file pushes it and reloads, clicking a header pops back up,
 * and clicking a media entry hands it to RegisterPlayOrderTask together with FolderItemSelector,
 * which pages through the Drive listing itself. Loading starts on resume, and only once Play
 * Services is available, the Drive service is set up and an account is chosen. An authorization
 * error met while listing is posted as a GoogleAuthCheck, whose handler opens the consent screen,
 * and a granted result reloads the list.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ErrorDialogFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.services.drive.model.File;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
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
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import de.greenrobot.event.EventBus;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import android.util.Log;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;

public class GoogleDriveFragment extends FolderSelectionFragment {
    static final String LOG_TAG = GoogleDriveFragment.class
            .getSimpleName();

    /**
     * Given to RegisterPlayOrderTask when a media entry is clicked, so that it can list the
     * entries of a folder item.
     */
    ItemSelector itemSelector = new FolderItemSelector(this);

    /**
     * Stores the page position in the arguments under "ARG_PAGE_POSITION", so the value travels in
     * the arguments bundle rather than in a field.
     */
    public static GoogleDriveFragment newInstance(int pagePosition) {
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_PAGE_POSITION",
                pagePosition);

        GoogleDriveFragment fragment = new GoogleDriveFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Built once, together with the root view, in onCreateView; the click listeners read items
     * from it by adapter position.
     */
    GoogleDriveAdapter adapter;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup parent,
                             @Nullable Bundle savedInstanceState) {
        // The root view is built once and reused; on re-creation it is detached from its old
        // parent first, if it still has one, since a view with a parent cannot be added to another container.
        if (rootView != null) {
            ViewGroup oldParent = (ViewGroup) rootView.getParent();
            if (oldParent != null) {
                oldParent.removeView(rootView);
            }
        } else {
            rootView = inflater
                    .inflate(R.layout.layout_cloud, parent, false);

            // The layout manager and the selection support created here are kept in fields,
            // because pushItem saves the manager's scroll state and getItemSelection hands out the
            // selection support.
            recyclerView = (ObservableRecyclerView) rootView
                    .findViewById(R.id.recycler_view);
            layoutManager = new LinearLayoutManager(
                    getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView
                    .setScrollViewCallbacks(this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            // The second argument is passed as 1 to DividerItemDecoration; its meaning lies in
            // that class.
            itemDecoration = new DividerItemDecoration(
                    getActivity(), 1);
            recyclerView.addItemDecoration(itemDecoration);
            itemSelectionSupport = ItemSelectionSupport
                    .addTo(recyclerView);

            // The adapter gets the same selection support that the recycler view uses, so checked
            // positions shown by the adapter follow selection mode.
            adapter = new GoogleDriveAdapter(this);
            adapter.setItemSelectionSupport(itemSelectionSupport);
            recyclerView.setAdapter(adapter);

            ItemClickSupport itemClickSupport = ItemClickSupport
                    .addTo(recyclerView);
            itemClickSupport.setOnItemClickListener(new ItemClickListener(this));
            itemClickSupport
                    .setOnItemLongClickListener(new ItemLongClickListener(this));
        }
        return rootView;
    }

    /**
     * Runs on every resume. A load is started only if setupDriveService reports success, and
     * initLoaderOnce is called each time, so repeated resumes rely on it not to start a second
     * loader.
     */
    private void checkPlayServices() {
        int errCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        if (errCode == ConnectionResult.SUCCESS) {
            LogUtil.debug(LOG_TAG,"Google Play Services is available.");
            if (service.setupDriveService(getActivity())) {
                this.initLoaderOnce();
            }
        } else{
            LogUtil.debug(LOG_TAG, "Google Play Services is not available.");
            // Request code 3 goes to the error dialog; onActivityResult handles only request 2, so
            // the outcome of that dialog does not trigger a reload here.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errCode, getActivity(), 3);
            if (dialog != null) {
                ErrorDialogFragment.newInstance(dialog).show(getActivity().getFragmentManager(), "error_dialog_fragment");
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Uses getActivity() rather than the parameter; after super.onAttach both refer to the
        // same activity. The service comes from the application object and must be set before
        // onResume runs checkPlayServices.
        service = ((MyApplication) getActivity().getApplication())
                .getGoogleDriveService();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPlayServices();
    }

    /**
     * Loads only with a chosen account: a Drive client built before one would keep no account.
     */
    @Override
    public void initLoader2() {
        if (service.hasAccount(getActivity())) {
            super.initLoader2();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 2 is the consent screen of onEvent: once granted, the list loads again.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Requests other than 2, and results that are not RESULT_OK, are ignored, so a refused
            // consent leaves the list as it was.
            restartLoader2();
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.google_drive);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for menu ids not listed here, so the item stays unhandled for other
        // handlers.
        boolean bRet = true;
        int id = item.getItemId();
        if (id == R.id.menu_select_folder) {
            startSelection(-1);
        } else if (id == R.id.menu_sort_alphabet) {
            // Sort mode 1 goes with the alphabetical menu entry and mode 0 with recently played;
            // the new mode is stored in settings before the reload is requested.
            setting.setMediafileSongsSortMode(1);
            restartLoaderIfStale();
        } else if (id == R.id.menu_sort_recentlyplayed) {
            setting.setMediafileSongsSortMode(0);
            restartLoaderIfStale();
        } else if (id == R.id.menu_update) {
            restartLoaderIfStale();
        }else if (id == R.id.menu_signout) {
            // Makes Google Drive (view 7) the start view and restarts the activity.
            setting.setSelectedMainFragment(7);
            restartActivity();
        } else {
            bRet = false;
        }
        return bRet;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        // The progress dialog opened here is closed in showSearchResult or in onLoaderReset.
        showProgressDialog();
        // The loader is tied to the folder resolved from the current stack top and to that top
        // item, so a different folder needs a restarted loader. forceLoad starts the load at once
        // instead of waiting for the loader manager.
        GoogleDriveLoader loader = new GoogleDriveLoader(
                getActivity(), service,
                getCurrentFolderFile(), peekItem());
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult data) {
        showSearchResult(loader, data);
    }

    public void showSearchResult(Loader<SearchResult> loader, SearchResult data) {
        hideProgressDialog();
        LogUtil.debug(LOG_TAG,"onLoadFinished: #" + this.pageNumber + " " + data.items.size());

        // The adapter takes data.extras, while the log line above counts data.items.
        adapter.setItems(data.extras);
        adapter.notifyDataSetChanged();

        // Runs after the new items are in the adapter, so any saved list state is applied to the
        // reloaded rows.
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
        return itemSelectionSupport;
    }

    @Override
    public BaseRecyclerViewAdapter<RecyclerItem> getAdapter() {
        return adapter;
    }

    /**
     * Returns null for an empty stack, for a top item that is neither a folder nor a file, and for
     * a file at the root. For a stack of root, folder A and then a file, it returns folder A's
     * Drive file.
     */
    private File getCurrentFolderFile() {
        File file = null;
        RecyclerItem item = peekItem();
        if (item != null) {
            if (item.getItem() instanceof FolderItem) {
                file = (File) ((FolderItem) item.getItem())
                        .getData();
            } else if (item.getItem() instanceof FileViewItem && itemStack.size() > 1) {
                // a file is open: its folder is the entry below it on the stack (none at the root)
                file = (File) ((FolderItem) itemStack.get(
                        itemStack.size() - 2).getItem()).getData();
            }
        }
        return file;
    }

    /**
     * Kept across view re-creation so that onCreateView can reuse the inflated view and its
     * adapter.
     */
    private View rootView;
    private RecyclerView.ItemDecoration itemDecoration;
    private ItemSelectionSupport itemSelectionSupport;
    /**
     * Set in onAttach and shared with the nested selector through the fragment reference.
     */
    GoogleDriveService service;

    @Override
    public RecyclerItem popItem() {
        RecyclerItem item = null;
        if (itemStack.size() > 0) {
            item = itemStack.remove(itemStack.size()-1);
        }
        return item;
    }

    @Override
    public void pushItem(RecyclerItem newItem) {
        RecyclerItem item = peekItem();
        if (item != null) {
            if (layoutManager != null) {
                item.setState(layoutManager.onSaveInstanceState());
            } else {
                item.setState((Parcelable) null);
            }
        }
        itemStack.add(newItem);
    }

    @Override
    public PlaylistParser getPlaylistParser() {
        // The parser is built for the folder that is current at call time, so a later navigation
        // does not change it.
        return GoogleDriveLoader.createPlaylistParser(getActivity()
                , service, getCurrentFolderFile());
    }

    public void onEvent(GoogleDriveFragment.GoogleAuthCheck gac) {
        // Starts the consent screen carried by the exception under request code 2, which
        // onActivityResult answers with a reload.
        startActivityForResult(gac.authException.getIntent(), 2);
    }

    /**
     * Carries an authorization error from the Drive listing, which may run away from the UI, to
     * the fragment's onEvent handler over EventBus.
     */
    public static class GoogleAuthCheck {

        UserRecoverableAuthIOException authException;

        public GoogleAuthCheck(UserRecoverableAuthIOException authException) {
            this.authException = authException;
        }
    }

    static class FolderItemSelector implements ItemSelector {
        final GoogleDriveFragment fragment;

        FolderItemSelector(GoogleDriveFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public List<RecyclerItem> selectItems(RecyclerItem item) {
            List<RecyclerItem> items = new ArrayList<>();
            if (!(item.getItem() instanceof FolderItem))
                return items;
            File folder = (File) ((FolderItem) item.getItem())
                    .getData();
            String query;
            FileList filelist;
            Iterator<File> iterator;
            if (folder == null)
                query = GoogleDriveLoader.buildQuery(null);
            else
                query = GoogleDriveLoader.buildQuery(folder.getId());
            try {
                Drive.Files.List list = fragment.service.getDriveService((Context) fragment.getActivity())
                        .files().list();
                list.setQ(query);
                // Fetches page after page and stops when the next page token is null or empty. For
                // example, a first page with a token followed by a second page with a null token
                // means two requests.
                do {
                    filelist = list.execute();
                    for (iterator = filelist.getItems().iterator(); iterator.hasNext(); ) {
                        File file = iterator.next();
                        // A file counts as a folder when its MIME type contains "folder". Any
                        // other file is kept only if its original filename maps to a playable
                        // media type; unknown types, where getFileType returns null, are skipped.
                        if (file.getMimeType().contains("folder")) {
                            FolderItem folderItem = new FolderItem(file.getTitle(), file, R.drawable.fi_folder);
                            items.add(new RecyclerItem(folderItem));
                        } else {
                            MediaFile.MediaFileType type = MediaFile.getFileType(file.getOriginalFilename());
                            if (type != null && MediaFile.isPlayableFileType(type.fileType)) {
                                MediaMetaInfo info = GoogleDriveLoader.toMediaMetaInfo(fragment.getActivity(), file);
                                items.add(new RecyclerItem(info));
                            }
                        }
                    }

                    list.setPageToken(filelist.getNextPageToken());
                } while (list.getPageToken() != null && list.getPageToken().length() > 0);
                // In every path the collected list is returned. After an error it holds the
                // entries from the pages already read.
                return items;
            } catch (UserRecoverableAuthIOException authException) {
                LogUtil.errorWithException(GoogleDriveFragment.LOG_TAG, "UserRecoverableAuthIOException", authException);
                // Besides logging, posts the error so that onEvent can ask the user for consent;
                // the other two error kinds are only printed.
                EventBus.getDefault().post(new GoogleDriveFragment.GoogleAuthCheck(authException));
                return items;
            } catch (GoogleAuthIOException googleAuthException) {
                googleAuthException.printStackTrace();
                return items;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                return items;
            }
        }
    }

    static class ItemClickListener implements ItemClickSupport.OnItemClickListener {
        final GoogleDriveFragment fragment;

        ItemClickListener(GoogleDriveFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(RecyclerView parent, View view, int position, long id) {
            Log.d(GoogleDriveFragment.LOG_TAG, "onItemClick:" + position);
            // While an action mode is open, a click toggles the row's check mark instead of
            // navigating or playing.
            if (fragment.getActionMode() != null) {
                fragment.toggleItemChecked(position);
            } else {
                RecyclerItem item = (RecyclerItem) fragment.adapter.getItem(position);
                if (item != null) {
                    // Files and folders are both pushed onto the stack and reloaded;
                    // getCurrentFolderFile then resolves a file to the folder below it.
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
                    // A header row acts as the way up: the top entry is popped and the parent
                    // folder reloads. Rows of other types are ignored.
                    if (item.getItem() instanceof HeaderInfo) {
                        fragment.popItem();
                        fragment.restartLoaderIfStale();
                        return;
                    }
                }
            }
        }
    }

    static class ItemLongClickListener implements ItemClickSupport.OnItemLongClickListener {
        final GoogleDriveFragment fragment;

        ItemLongClickListener(GoogleDriveFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
            boolean handled = false;
            // A long press starts selection mode at that row only when no action mode is open.
            // Otherwise it returns false and leaves the event unconsumed.
            if (fragment.getActionMode() == null) {
                fragment.startSelection(position);
                handled = true;
            }
            return handled;
        }
    }
}
