/*
 * Shows a cloud drive, reached through the Microsoft Live SDK, as one tab of a folder browser. The
 * user can open folders and albums, play audio entries and select rows for batch actions. Loading
 * waits for sign-in: onResume calls checkLogin, which starts the loader at once when a refresh
 * token exists, or first initializes or signs in and starts it from the auth callbacks. Clicks
 * push or pop entries on the inherited navigation stack and reload, so the loader always lists the
 * entry from peekItem. The itemSelector turns a chosen folder into playable rows for
 * RegisterPlayOrderTask by querying the drive directly.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveStatus;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

public class SkydriveFragment extends FolderSelectionFragment implements
        LiveAuthListener {
    static final String TAG4 = SkydriveFragment.class.getSimpleName();

    /**
     * Taken from the application object in onAttach and shared with the loader, the auth callbacks
     * and itemSelector, so it must be set before any of them runs.
     */
    SkyDriveService service;
    SkyDriveAdapter adapter;
    private View rootView;
    private RecyclerView.ItemDecoration divider;
    private ItemSelectionSupport selectionSupport;

    public static SkydriveFragment newInstance(int no) {
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_PAGE_POSITION", no);

        SkydriveFragment fragment = new SkydriveFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreation so the list, adapter and selection
        // survive. A View can have only one parent, so returning it while still attached to the
        // old parent would throw when the new container adds it.
        if (rootView != null) {
            // rootViewがnullでない場合は、既にViewが作成されているので
            // onCreateView()の処理は行わず、既に作成されているViewを返す
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.activity_folderselection,
                    container, false);
            recyclerView = (ObservableRecyclerView) rootView
                    .findViewById(R.id.recyclerview);

            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            divider = new DividerItemDecoration(getActivity(),
                    LinearLayoutManager.VERTICAL);
            recyclerView.addItemDecoration(divider);
            // Selection support is attached to the list and handed to the adapter before the
            // adapter is set, so rows are bound with selection state from the first layout.
            selectionSupport = ItemSelectionSupport.addTo(recyclerView);

            adapter = new SkyDriveAdapter(this);
            adapter.setItemSelectionSupport(selectionSupport);

            recyclerView.setAdapter(adapter);

            ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
            itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

                @Override
                public void onItemClick(RecyclerView recyclerView,
                        View view, int position, long id) {

                    Log.d(TAG4, "onItemClick:" + position);

                    // While an action mode is open, a tap only toggles the row's check; navigation
                    // and playback happen only outside selection mode.
                    if (getActionMode() != null) {

                        toggleItemChecked(position);

                    } else {
                        // The adapter may return null for a position; such taps are ignored.
                        RecyclerItem sitem = adapter.getItem(position);
                        if (sitem != null) {
                            if (sitem.getItem() instanceof FileViewItem) {
                                // show metalist
                                pushItem(sitem);
                                // The pushed entry becomes the top of the stack that
                                // onCreateLoader reads through peekItem, so the reload lists its
                                // contents.
                                restartLoaderIfStale();
                            } else if (sitem.getItem() instanceof FolderItem) {
                                // show metalist
                                pushItem(sitem);
                                restartLoaderIfStale();
                            } else if (sitem.getItem() instanceof MediaMetaInfo) {
                                // play
                                new RegisterPlayOrderTask(getActivity(),
                                        itemSelector).execute(sitem);
                            } else if (sitem.getItem() instanceof HeaderInfo) {
                                // up folder
                                popItem();
                                // The header row acts as "up": popping makes the parent the top of
                                // the stack before the reload.
                                restartLoaderIfStale();
                            }
                        }
                    }
                }
            });
            itemClick
                    .setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {

                        @Override
                        public boolean onItemLongClick(
                                RecyclerView recyclerView,
                                View view, int position, long id) {
                            // A long press starts selection at the pressed row only when no action
                            // mode is open; returning false leaves the press unconsumed during
                            // selection.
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
        // The cast requires the application class to be MyApplication.
        service = ((MyApplication) getActivity().getApplication())
                .getSkyDriveService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login is checked on every resume, so a session lost while paused leads to sign-in again
        // before loading.
        checkLogin();
    }

    /**
     * Loads only once signed in: an earlier load would open the Live client before the sign-in.
     */
    @Override
    public void initLoader2() {
        if (SkyDriveService.hasRefreshToken(getActivity())) {
            super.initLoader2();
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.tab_skydrv);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items put in by the host or other fragments are cleared, so only this tab's menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.skydrive, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids return true; any other id returns false so the host can still handle it.
        boolean ret = true;
        int id = item.getItemId();
        if (id == R.id.menu_select_folder) {
            // Passes -1 instead of a row index, unlike the long-click path, which passes the
            // pressed row.
            startSelection(-1);
        } else if (id == R.id.menu_sort_recentlyplayed) {
            // Sort order 0 sorts by date and 1 by name. The list is reloaded so the new order is
            // applied.
            setting.setMediafileSongsSortMode(0);
            restartLoaderIfStale();
        } else if (id == R.id.menu_sort_alphabet) {
            setting.setMediafileSongsSortMode(1);
            restartLoaderIfStale();
        } else if (id == R.id.menu_update) {
            // Refresh reloads the current folder without changing the stack.
            restartLoaderIfStale();
        } else if (id == R.id.menu_signout) {
            // Makes SkyDrive (view 8) the start view and restarts the activity.
            setting.setSelectedMainFragment(8);
            restartActivity();
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int loaderId, Bundle args) {
        // The dialog opened here is closed in displayResult or onLoaderReset, so every load needs
        // one of those callbacks to end it.
        showProgressDialog();
        SkyDriveLoader loader = new SkyDriveLoader(
                getActivity(), service, peekItem());
        // forceLoad starts the background load as soon as the loader is made.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult data) {
        displayResult(loader, data);
    }

    public void displayResult(Loader<SearchResult> loader, SearchResult data) {
        // Logs the size of data.items, but the rows come from data.extras; data must not be null
        // here.
        LogUtil.debug(TAG4, "onLoadFinished: #" + pageNumber + " "
                + data.items.size());
        hideProgressDialog();

        // The adapter's rows are replaced with data.extras and then the whole list is redrawn.
        adapter.setItems(data.extras);
        adapter.notifyDataSetChanged();

        // Saved state is restored only after the new rows are in place, so it applies to the
        // loaded list.
        restoreSavedState();
    }

    @Override
    public void onLoaderReset(Loader<SearchResult> loader) {
        hideProgressDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.debug(TAG4, "onActivityResult");
        switch (requestCode) {
        // Only request code 100 is handled: RESULT_OK starts the loader once, and any other result
        // or code does nothing.
        case 100:
            if (resultCode == Activity.RESULT_OK) {
                initLoaderOnce();
            }
            break;
        }
    }

    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session,
            Object userState) {
        // On CONNECTED the session is stored in the shared service before the reload, so the
        // loader uses the signed-in client. Any other status only logs and shows a short toast
        // with that status.
        if (status == LiveStatus.CONNECTED) {
            service.setSession(getActivity(), session);
            restartLoader2();
        } else {
            LogUtil.debug(TAG4, "One Drive auth failed");
            Toast.makeText(getActivity(),
                    "Login did not connect. Status is " + status + ".",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAuthError(LiveAuthException error, Object userState) {
        // Auth errors are logged with the exception and shown as a toast; no retry or load
        // follows.
        LogUtil.errorWithException(TAG4, "One Drive auth error ", error);
        Toast.makeText(getActivity(),
                "One Drive auth error " + error.getMessage(),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * With no refresh token, initialize is tried first with the listener below. If that status is
     * not CONNECTED, interactive sign-in follows, and this fragment's onAuthComplete or
     * onAuthError receives its result. With a refresh token the loader starts directly.
     */
    private void checkLogin() {
        if (!service.hasRefreshToken(getActivity())) {
            if (!service.initialize(getActivity(), new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session,
                        Object userState) {
                    // If the request succeeded, the status will be CONNECTED
                    if (status == LiveStatus.CONNECTED) {
                        service.setSession(getActivity(), session);
                        restartLoader2();
                    } else {
                        // This fragment is the listener here, so a successful interactive sign-in
                        // reaches onAuthComplete above, which stores the session and reloads.
                        service.signIn(getActivity(), SkydriveFragment.this);
                    }
                }

                @Override
                public void onAuthError(LiveAuthException exception,
                        Object userstate) {
                    LogUtil.errorWithException(TAG4,
                            "One Drive initialize error ", exception);
                    Toast.makeText(
                            getActivity(),
                            "One Drive initialize error "
                                    + exception.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }, false)) {
                // When initialize returns false, no callback is waited for and the loader starts right
                // away.
                initLoaderOnce();
            }
        } else {
            initLoaderOnce();
        }
    }

    /**
     * Builds the play list for a folder row with a blocking get on the Live client. For a folder
     * id "abc" the request path is "abc/files?filter=folders,audio,albums,photos". Any row that is
     * not a FolderItem gives an empty list.
     */
    ItemSelector itemSelector = new ItemSelector() {
        @Override
        public List<RecyclerItem> selectItems(RecyclerItem item) {
            List<RecyclerItem> items = new ArrayList<RecyclerItem>();
            if (item.getItem() instanceof FolderItem) {
                SkyDriveObject sdo = (SkyDriveObject) ((FolderItem) item
                        .getItem()).getData();
                StringBuilder sb = new StringBuilder();
                sb.append(sdo.getId());
                sb.append("/files");
                sb.append("?filter=");
                sb.append("folders,audio,albums,photos");
                try {
                    LiveOperation op = service
                            .getConnectClient(getActivity()).get(
                                    sb.toString());
                    if (op != null) {
                        JSONObject rs = op.getResult();
                        // An error response is only logged as "code: message", and the list stays
                        // empty.
                        if (rs.has("error")) {
                            JSONObject error = rs.optJSONObject("error");
                            String msg = error.optString("message");
                            String code = error.optString("code");
                            LogUtil.debug(TAG4, code + ": " + msg);
                        } else {
                            // Each entry of the "data" array is converted with
                            // SkyDriveObject.create, and entries it returns null for are skipped.
                            JSONArray datas = rs.optJSONArray("data");
                            for (int i = 0; i < datas.length(); i++) {
                                JSONObject x = datas.optJSONObject(i);
                                SkyDriveObject data = SkyDriveObject.create(x);
                                if (data != null) {
                                    // Folders and albums become FolderItem rows that differ only
                                    // in icon. An "audio" entry is kept only if MediaFile maps its
                                    // name to an audio file type. Photos and any other type are
                                    // requested by the filter but dropped here.
                                    if (data.getType().equals("folder")) {
                                        FolderItem f = new FolderItem(
                                                data.getName(), data,
                                                R.drawable.ic_folder);
                                        RecyclerItem recyItem = new RecyclerItem(f);
                                        items.add(recyItem);
                                    } else if (data.getType().equals("album")) {
                                        FolderItem f = new FolderItem(
                                                data.getName(), data,
                                                R.drawable.ic_album);
                                        RecyclerItem recyItem = new RecyclerItem(f);
                                        items.add(recyItem);
                                    } else if (data.getType().equals("audio")) {
                                        MediaFile.MediaFileType type = MediaFile
                                                .getFileType(data.getName());
                                        if (type != null
                                                && MediaFile
                                                        .isAudioFileType(type.fileType)) {
                                            MediaMetaInfo meta = SkyDriveLoader
                                                    .toMediaMetaInfo(
                                                            getActivity(), data);
                                            RecyclerItem recyItem = new RecyclerItem(meta);
                                            items.add(recyItem);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (LiveOperationException e) {
                    e.printStackTrace();
                }
            }
            return items;
        }
    };

    @Override
    public ItemSelector getItemSelector() {
        return this.itemSelector;
    }

    @Override
    public ItemSelectionSupport getItemSelection() {
        return this.selectionSupport;
    }

    @Override
    public BaseRecyclerViewAdapter<RecyclerItem> getAdapter() {
        return this.adapter;
    }

    /**
     * A new parser is made on every call, built from the current activity and the shared service.
     */
    @Override
    public PlaylistParser getPlaylistParser() {
        return SkyDriveLoader.createPlaylistParser(getActivity(), service);
    }
}
