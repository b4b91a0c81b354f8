/*
 * Shows the player's playlists as a list page that can switch between three views (playlists, file
 * tree, file list). From it the user can open, rename, delete or add entries to a playlist, search
 * cover art, edit tags, or replace the play order with them. A PlaylistLoader fetches a
 * SearchResult for the entry currently drilled into (selectedItem), and the fragment hands that
 * result's extras to PlaylistAdapter and then restores the saved scroll position. Taps,
 * option-button clicks and long presses arrive through ItemClickSupport. The option button opens a
 * QuickAction for one row, while the action-mode menu applies the same commands to every checked
 * row. Track lists for these commands are collected from MediaStore playlists, the app's own
 * playlist provider, parsed playlist files or single tracks.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.Toast;

import com.kayosystem.android.quickaction.ActionItem;
import com.kayosystem.android.quickaction.QuickAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.fragment.ItemSelectionFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

/**
 * Implements the raw LoaderManager.LoaderCallbacks type, so onLoadFinished receives a plain Object
 * and must cast it to SearchResult before passing it on to onResultLoaded.
 */
public class PlaylistFragment extends ItemSelectionFragment implements
        LoaderManager.LoaderCallbacks {
    static final String TAG = PlaylistFragment.class.getSimpleName();
    /**
     * The entry the list is currently drilled into, or null for the top level of the chosen view.
     * It is handed to each new PlaylistLoader and to DeletePlaylistTask. A header tap, a view-mode
     * change and clearSelection each reset it to null and then reload.
     */
    RecyclerItem selectedItem;
    private ItemSelectionSupport itemSelectionSupport;
    private View rootView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Created once together with the root view; the click and popup listeners look rows up in it
     * by adapter position.
     */
    PlaylistAdapter adapter;
    /**
     * Popup built once by setupQuickAction; the row position is stored on it before each show so
     * its listener can find the row again through source.getPosition().
     */
    QuickAction quickAction;

    private ItemSelector itemSelector = new ItemSelector() {
        @Override
        public List<RecyclerItem> selectItems(RecyclerItem item) {
            return null;
        }
    };

    /**
     * Drives the multi-select action mode. Its menu ids are the same ids the QuickAction items
     * use, so both paths reach the same commands, here applied to all checked rows instead of one.
     */
    private MultiChoiceModeListener multiChoiceListener = new MultiChoiceModeListener() {
        public void onItemCheckedStateChanged(ActionMode mode,
                int position, long id, boolean checked) {
        }

        // Inflates the selection menu whose item ids the switch in onActionItemClicked handles.
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.action_menu_selection, menu);

            return true;
        }

        // Returning false tells the framework the menu was not changed, so nothing is redrawn
        // here.
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode,
                MenuItem item) {
            // Each command first gathers the checked rows and then ends the mode; the mode is
            // finished even when nothing was checked, so an empty selection simply closes it.
            switch (item.getItemId()) {
                // Adding to a playlist passes the checked rows themselves, not their expanded
                // tracks, to showAddOptions.
                case R.id.menu_add_playlist: {
                    final List<RecyclerItem> list = getSelectedItems();
                    if (list.size() > 0) {
                        final RecyclerItem[] arrays = list.toArray(new RecyclerItem[0]);
                        showAddOptions(arrays);
                    }
                    mode.finish();
                    return false;
                }
                // getCheckedTracks expands playlists and playlist files into their tracks, so
                // cover-art search receives one entry per track rather than one per row.
                case R.id.menu_search_album_art: {
                    final List<ITrack> list = getCheckedTracks();
                    if (list != null) {
                        searchCoverArt(list.toArray(new ITrack[0]));
                    }
                    mode.finish();
                    return false;
                }
                // getCheckedPaths goes through getCheckedTracks, so a checked playlist contributes
                // the path of every one of its tracks.
                case R.id.menu_edit_tags: {
                    final String paths[] = getCheckedPaths();
                    if (paths != null) {
                        editTags(paths);
                    }
                    mode.finish();
                    return false;
                }
                case R.id.menu_change_playorder: {
                    final List<RecyclerItem> list = getSelectedItems();
                    if (list.size() > 0) {
                        final RecyclerItem[] arrays = list.toArray(new RecyclerItem[0]);
                        replacePlayOrder(arrays);
                    }
                    mode.finish();
                    return false;
                }
                case R.id.menu_delete_cache: {
                    final List<RecyclerItem> list = getSelectedItems();
                    if (list.size() > 0) {
                        final RecyclerItem[] arrays = list.toArray(new RecyclerItem[0]);
                        confirmDeleteCache(arrays);
                    }
                    mode.finish();
                    return false;
                }
            }
            return false;
        }

        // Reached both after mode.finish() in the commands above and when the user dismisses the
        // mode, so the selection cleanup is left to the inherited finishActionMode instead of
        // being repeated in each command.
        public void onDestroyActionMode(ActionMode mode) {
            finishActionMode();
        }
    };

    public PlaylistFragment() {
        super();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onResultLoaded(loader, (SearchResult) data);
    }

    /**
     * The page index is stored under ARG_PAGE_POSITION in the arguments bundle, which the
     * framework keeps when it re-creates the fragment through the empty constructor.
     */
    public static PlaylistFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", page);
        PlaylistFragment f = new PlaylistFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and removed again in onDetach, so the drag listener refers to this
        // fragment only while it is attached.
        addDragListener(this);
    }

    public int getLayoutId() {
        return R.layout.fragment_recycler;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        removeDragListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The root view is kept across view re-creation; on reuse it is detached from its old
        // parent first if it still has one, since a view can have only one parent, and all the
        // setup below is skipped.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(getLayoutId(), container, false);
            // recyclerView is an inherited field; it has to be an ObservableRecyclerView because
            // the fragment registers itself for its scroll callbacks just below.
            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.id_recycler);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            // dividerを設定
            itemDecoration = new DividerItemDecoration(getActivity(), 1);
            recyclerView.addItemDecoration(itemDecoration);
            // Selection support is attached to the view first so the same instance can be handed
            // to the adapter and returned from getItemSelection.
            itemSelectionSupport = ItemSelectionSupport.addTo(recyclerView);
            adapter = new PlaylistAdapter(this);
            adapter.setItemSelectionSupport(itemSelectionSupport);
            recyclerView.setAdapter(adapter);
            // ItemClickSupport.
            ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recyclerView);
            itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView parent, View view, int position, long id) {
                    Log.d(TAG, "onItemClick:" + position);
                    // While the action mode is active, a tap toggles the row's check state instead
                    // of opening it.
                    if (getActionMode() != null) {
                        toggleItemChecked(position);
                    } else {
                        final RecyclerItem item = adapter.getItem(position);
                        if (item != null) {
                            // A playlist row opens the playlist editor in SubMainActivity.
                            // isSelected() separates a MediaStore playlist (true) from one kept in
                            // the app's own provider, and it travels as isAudioStore together with
                            // the playlist id.
                            if (item.getItem() instanceof PlaylistViewItem) {
                                final PlaylistViewItem data = (PlaylistViewItem) item.getItem();
                                final Intent intent = new Intent(getActivity(),
                                        SubMainActivity.class);
                                intent.putExtra("fragment.name",
                                        "fragment.name.edit.playlist");
                                intent.putExtra("type", "PlaylistViewItem");
                                intent.putExtra("isAudioStore", data.isSelected());
                                intent.putExtra("id", data.getId());
                                startActivity(intent);
                            } else if (item.getItem() instanceof FileViewItem) {
                                final FileViewItem data = (FileViewItem) item.getItem();
                                final Intent intent = new Intent(getActivity(),
                                        SubMainActivity.class);
                                intent.putExtra("fragment.name",
                                        "fragment.name.edit.playlist");
                                intent.putExtra("type", "FileViewItem");
                                intent.putExtra("extra", (File) data.getData());
                                startActivity(intent);
                            } else if (item.getItem() instanceof HeaderInfo) {
                                selectedItem = null;
                                restartLoaderIfStale();
                            }
                        }
                    }
                }
            });
            itemClickSupport.setOnOptionClickListener(new ItemClickSupport.OnOptionClickListener() {
                @Override
                public boolean onOptionClick(RecyclerView parent, View view, int position,
                        long id) {
                    // The option button works only outside action mode. The row position is stored
                    // on the popup so its listener knows which row to act on; in action mode the
                    // click is left unconsumed by returning false.
                    if (getActionMode() == null) {
                        quickAction.setPosition(position);
                        quickAction.show(view);
                        return true;
                    }
                    return false;
                }
            });
            itemClickSupport.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(RecyclerView parent, View view, int position,
                        long id) {
                    // A long press starts multi-select from the pressed row; returning false
                    // leaves the event unconsumed.
                    startSelection(position);
                    return false;
                }
            });

            // Built only on the first inflation, so a re-created view keeps using the same popup.
            setupQuickAction();
        }
        return rootView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler.sendEmptyMessage(101);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering from the event bus and releasing the loader here pairs with the
        // registration and reload in onResume, keeping both balanced across pause and resume
        // cycles.
        MyApplication.getEventBus().unregister(this);
        releaseLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getEventBus().register(this);
        // Registration happens before the reload so the fragment is already on the bus when the
        // new load starts.
        restartLoaderIfStale();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.title_playlist);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so items added by the activity or other fragments do not stay
        // next to this list's own menu.
        menu.clear();
        inflater.inflate(R.menu.fragment_list_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The stored category mode decides which view item is shown as checked: 0 for playlists, 1
        // for the file tree, 2 for the file list; any other value leaves all three unchecked.
        int mode = setting.getPlaylistCategoryMode();
        switch (mode) {
            case 0:
                menu.findItem(R.id.menu_view_playlist).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.menu_view_filetree).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.menu_view_filelist).setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_selection) {
            startSelection(-1);
        } else if (itemId == R.id.menu_view_playlist) {
            setting.setPlaylistCategoryMode(0);
            selectedItem = null;
            restartLoaderIfStale();
        } else if (itemId == R.id.menu_view_filetree) {
            setting.setPlaylistCategoryMode(1);
            selectedItem = null;
            restartLoaderIfStale();
        } else if (itemId == R.id.menu_view_filelist) {
            setting.setPlaylistCategoryMode(2);
            selectedItem = null;
            restartLoaderIfStale();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        LogUtil.debug(TAG, "CachelistState onCreateLoader");
        // The progress dialog shown here is hidden again in onResultLoaded or onLoaderReset.
        // forceLoad starts the fetch at once for whatever selectedItem holds right now.
        showProgressDialog();
        PlaylistLoader loader = new PlaylistLoader(this, selectedItem);
        loader.forceLoad();
        return loader;
    }

    public void onResultLoaded(Loader<SearchResult> loader, SearchResult data) {
        LogUtil.debug(TAG, "onLoadFinished: #" + pageNumber + " " + data.items.size());
        hideProgressDialog();
        // The adapter is filled from data.extras; data.items is used only for the count in the log
        // line above.
        adapter.setItems(data.extras);
        adapter.notifyDataSetChanged();
        // Restored only after notifyDataSetChanged, so the saved scroll position is applied to a
        // list that already holds its rows.
        restoreSavedState();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A reset only hides the dialog; the adapter keeps the rows it already has.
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

    @Override
    public MultiChoiceModeListener getTracker() {
        return multiChoiceListener;
    }

    @Override
    public PlaylistParser getPlaylistParser() {
        // Each call builds a new parser for the current activity, using the same factory as
        // addFileTracks.
        return PlaylistLoader.createParser(getActivity());
    }

    @Override
    public boolean clearSelection() {
        // Returns true only when a drilled-into entry was cleared and a reload started; with
        // nothing drilled into, it changes nothing and returns false.
        if (selectedItem != null) {
            selectedItem = null;
            restartLoaderIfStale();
            return true;
        }
        return false;
    }

    @Override
    public Bundle getSavedState() {
        Log.d(TAG, "onSaveState #" + pageNumber);
        Bundle state = new Bundle();
        // Only the layout manager's scroll state is saved, under the key that restoreSavedState
        // reads back after the next load; before onCreateView has run, the bundle comes back
        // empty.
        if (layoutManager != null) {
            state.putParcelable("layoutManager", layoutManager.onSaveInstanceState());
        }
        return state;
    }

    private void setupQuickAction() {
        // The action ids reuse the action-mode menu ids, so the listener below runs the same
        // commands for a single row. The popup shows them in the order added: play order, add to
        // playlist, delete, rename.
        ActionItem advanceItem = new ActionItem(R.id.menu_change_playorder,
                getString(R.string.cmd_current),
                getResources().getDrawable(R.drawable.ic_cmd_current));
        ActionItem addItem = new ActionItem(R.id.menu_add_playlist,
                getString(R.string.cmd_addplaylist),
                getResources().getDrawable(R.drawable.ic_cmd_addplaylist));
        ActionItem deleteItem = new ActionItem(R.id.menu_delete_cache,
                getString(R.string.cmd_deletecache),
                getResources().getDrawable(R.drawable.ic_cmd_deletecache));
        ActionItem renameItem = new ActionItem(R.id.menu_edit_property,
                getString(R.string.cmd_edit_name),
                getResources().getDrawable(R.drawable.ic_cmd_editplaylist));

        quickAction = new QuickAction(getActivity(), 0);
        quickAction.addActionItem(advanceItem);
        quickAction.addActionItem(addItem);
        quickAction.addActionItem(deleteItem);
        quickAction.addActionItem(renameItem);

        quickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source,
                            int pos,
                            int actionId) {
                        // The row is found from the position stored when the popup was shown. If
                        // the adapter returns no item for it, the click does nothing.
                        int position = source.getPosition();
                        final RecyclerItem item = adapter.getItem(position);
                        if (item != null) {
                            if (actionId == R.id.menu_change_playorder) {
                                replacePlayOrder(new RecyclerItem[] {
                                    item
                                });
                            } else if (actionId == R.id.menu_add_playlist) {
                                showAddOptions(new RecyclerItem[] {
                                    item
                                });
                            } else if (actionId == R.id.menu_delete_cache) {
                                confirmDeleteCache(new RecyclerItem[] {
                                    item
                                });
                            } else if (actionId == R.id.menu_edit_property) {
                                // The current title passes through FileUtil.removeExtension to
                                // become the dialog's initial text; for files the .index extension
                                // is added back when saving.
                                String title = FileUtil.removeExtension(item.getTitle());
                                showEditDialog(null, title, new CallbackEditDialog() {
                                    @Override
                                    public void onTextEntered(String text) {
                                        if (item.getItem() instanceof PlaylistViewItem) {
                                            PlaylistViewItem data = (PlaylistViewItem) item.getItem();
                                            // A MediaStore playlist is renamed through its row in
                                            // the external playlists table, while a playlist in
                                            // the app's own provider has its f_title column
                                            // updated. In both cases the visible subtitle is
                                            // changed in place and the adapter refreshed, with no
                                            // reload.
                                            if (data.isSelected()) {
                                                ContentValues values = new ContentValues();
                                                values
                                                        .put(MediaStore.Audio.Playlists.NAME, text);
                                                final String where = null;
                                                final String selectionArgs[] = null;
                                                getActivity()
                                                        .getContentResolver()
                                                        .update(
                                                                ContentUris
                                                                        .withAppendedId(
                                                                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                                                                data.getId()),
                                                                values, where, selectionArgs);
                                                data.setSubtitle(text);
                                                adapter.notifyDataSetChanged();
                                                Toast.makeText(getActivity(), R.string.msg_edited,
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                ContentValues values = new ContentValues();
                                                values.put("f_title", text);
                                                final String where = null;
                                                final String selectionArgs[] = null;
                                                getActivity()
                                                        .getContentResolver()
                                                        .update(
                                                                ContentUris
                                                                        .withAppendedId(
                                                                                PlaylistContentProvider.playlistUri,
                                                                                data.getId()),
                                                                values, where, selectionArgs);
                                                data.setSubtitle(text);
                                                adapter.notifyDataSetChanged();
                                                Toast.makeText(getActivity(), R.string.msg_edited,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } else if (item.getItem() instanceof FileViewItem) {
                                            FileViewItem data = (FileViewItem) item.getItem();
                                            File file = (File) data.getData();
                                            // Only plain files are renamed; directories are left
                                            // as they are. The file stays in its folder with
                                            // .index appended, so entering Road for
                                            // /music/old.index gives /music/Road.index. The item's
                                            // title and File then point at the new name.
                                            if (!file.isDirectory()) {
                                                File newfile = new File(file.getParentFile(), text
                                                        + ".index");
                                                file.renameTo(newfile);
                                                data.setTitle(newfile.getName());
                                                data.setData(newfile);
                                                adapter.notifyDataSetChanged();
                                                Toast.makeText(getActivity(), R.string.msg_edited,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });

    }

    private void restoreSavedState() {
        LogUtil.debug(TAG, "restoreSavedState #" + pageNumber);
        // The pending bundle carries the state written by getSavedState, if there is one; without
        // the layoutManager key the list stays where it is.
        Bundle state = takePendingArguments();
        if (state != null && state.containsKey("layoutManager")) {
            layoutManager.onRestoreInstanceState(state.getParcelable("layoutManager"));
        }
    }

    private void addPlaylistTracks(List<ITrack> results, PlaylistViewItem data) {
        Cursor cursor = null;
        try {
            Uri uri = null;
            String order = null;
            String where = null;
            String selectionArgs[] = null;
            if (data.isSelected()) {
                // MediaStore playlists are read from the playlist's members URI in play order;
                // the app's playlists are filtered by f_playlist_id and ordered by f_index.
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external", data.getId());
                order = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
            } else {
                uri = PlaylistContentProvider.playlistItemUri;
                where = "f_playlist_id = ?";
                selectionArgs = new String[] {
                        String.valueOf(data.getId())
                };
                order = "f_index";
            }
            String sortOrder = order;
            cursor = getActivity().getContentResolver().query(uri, null, where, selectionArgs,
                    sortOrder);
            // An empty or null cursor adds nothing, and the finally block closes the cursor even
            // when reading a column throws.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // MediaStore member rows are mapped column by column, keeping the audio id,
                    // title, album, artist and file path; rows from the app's own provider go to
                    // MediaMetaInfo's cursor constructor instead.
                    if (data.isSelected()) {
                        String path = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                        final MediaMetaInfo info = new MediaMetaInfo();
                        info.setId2(cursor.getLong(cursor
                                .getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                        info.setTitle(cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE)));
                        info.setAlbum(cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM)));
                        info.setArtist(cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST)));
                        info.setPath2(path);
                        info.setId(cursor.getLong(cursor
                                .getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION)));
                        results.add(info);
                    } else {
                        results.add(new MediaMetaInfo(cursor));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void addFileTracks(List<ITrack> results, final FileViewItem data) {
        // A parse failure is only logged, and that file then adds no tracks; getCheckedTracks
        // still goes on with the other checked rows.
        PlaylistParser parser = PlaylistLoader.createParser(getActivity());
        try {
            results.addAll(parser.parse(data));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expands every checked row into tracks in selection order: playlists into their members,
     * playlist files into their parsed entries, and single tracks as they are. Rows of any other
     * type are skipped. For a single track with no cache index entry, an insert is queued; all
     * queued inserts run as one batch on the playorder authority after the loop. If that batch
     * fails the error is only logged and the tracks are still returned. An empty selection yields
     * an empty list, never null.
     */
    final List<ITrack> getCheckedTracks() {
        List<ITrack> results = new ArrayList<ITrack>();
        final List<RecyclerItem> checkitems = getSelectedItems();
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (RecyclerItem item : checkitems) {
            if (item.getItem() instanceof PlaylistViewItem) {
                addPlaylistTracks(results, (PlaylistViewItem) item.getItem());
            } else if (item.getItem() instanceof FileViewItem) {
                addFileTracks(results, (FileViewItem) item.getItem());
            } else if (item.getItem() instanceof ITrack) {
                ITrack track = (ITrack) item.getItem();
                // Looking the track up with findCacheByUri first keeps a track that is already
                // indexed from being inserted into the cache again.
                if (CacheIndexHelper.findCacheByUri(getActivity(), track.getPath()) == null) {
                    CacheIndexHelper.buildInsertCache(getActivity(), track, operations);
                }
                results.add(track);
            }
        }
        if (operations.size() > 0) {
            try {
                getActivity().getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.playorder",
                        operations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Yields one path per track in the order of getCheckedTracks; with no checked rows the result
     * is an empty array rather than null.
     */
    final String[] getCheckedPaths() {
        List<ITrack> list = getCheckedTracks();
        List<String> paths = new ArrayList<String>();
        for (ITrack item : list) {
            paths.add(item.getPath());
        }
        return paths.toArray(new String[0]);
    }

    @Override
    public void confirmDeleteCache(final RecyclerItem[] items) {
        // The task receives the drilled-into entry along with the rows to delete. Overriding
        // showResult reloads the list once the task reports its result, so the deleted rows drop
        // out of view.
        new DeletePlaylistTask(getActivity(), selectedItem) {
            @Override
            protected void showResult(String text) {
                super.showResult(text);
                restartLoaderIfStale();
            }
        }.execute(items);
    }
}
