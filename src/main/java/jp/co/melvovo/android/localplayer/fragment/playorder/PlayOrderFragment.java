/*
 * Shows and edits the play queue that is stored in PlayOrderContentProvider. A loader fills the
 * adapter, and UpdatePlayOrderEvent restarts it, while UpdateRatingEvent patches the ratings in
 * place. After a drag or a removal, commitPlayOrder writes the adapter's order back as f_index
 * 1..n in one batch, after any deletes, and sends "reorder" to MediaPlayerService. Selection runs
 * through the list's modal multi-choice mode, whose listener mirrors the checks into the adapter
 * and collects the checked rows before the action mode ends.
 */
package jp.co.melvovo.android.localplayer.fragment.playorder;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.dialog.RatingDialog;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * The play queue: tap a row to play it, drag it by its handle to move it, select rows to rate or
 * remove them.
 */
public class PlayOrderFragment extends BaseFragment implements LoaderCallbacks<SearchResult> {
    private static final String TAG = PlayOrderFragment.class.getSimpleName();

    /**
     * Every item it holds wraps a Track; the casts in this class rely on that.
     */
    PlayOrderAdapter adapter;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode.
     */
    ActionMode actionMode;
    private View rootView;

    public static PlayOrderFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", page);
        PlayOrderFragment fragment = new PlayOrderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is set up once per fragment instance in onCreate, before any view exists, and
        // is released in onDestroy.
        initLoaderOnce();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // A reused root view is detached from its old container first, because a view with a
        // parent cannot be added to another one.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_play_order, container, false);
            DynamicListView listView = (DynamicListView) rootView.findViewById(android.R.id.list);
            // Stored in the base fragment's field so that the choice listener can read the list's
            // checked count from it.
            absListView = listView;
            // In this mode a long press opens an action mode driven by choiceModeListener, and
            // further taps check or uncheck rows.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(choiceModeListener);
            adapter = new PlayOrderAdapter(this);
            listView.setAdapter(adapter);
            listView.enableDragAndDrop();
            // Only a touch on the view with id drag_handle inside a row starts a drag, so a tap
            // elsewhere on the row still works as a click.
            listView.setDraggableManager(new TouchViewDraggableManager(R.id.drag_handle));
            listView.setOnItemMovedListener(new OnItemMovedListener() {
                @Override
                public void onItemMoved(int originalPosition, int newPosition) {
                    LogUtil.debug(TAG, "moved " + originalPosition + " -> " + newPosition);
                    // The adapter already holds the moved order, so no extra operations are
                    // needed: every row is renumbered, for example after dragging row 3 to the
                    // top, the rows C, A, B get f_index 1, 2, 3.
                    commitPlayOrder(new ArrayList<ContentProviderOperation>());
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    RecyclerItem item = adapter.getRecyclerItem(position);
                    if (item != null) {
                        Intent intent = new Intent(getActivity(), MediaPlayerService.class);
                        intent.setAction("reorder");
                        // The service gets the track number of the tapped row as "index" together
                        // with the "reorder" action.
                        intent.putExtra("index", ((Track) item.getItem()).getTrackNumber());
                        getActivity().startService(intent);
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on EventBus's default bus only while the fragment is started, and on the
        // application's bus only while it is resumed, so events on each bus reach onEvent only in
        // that span.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getEventBus().register(this);
        handler.sendEmptyMessage(101);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.getEventBus().unregister(this);
    }

    @Override
    public void onDestroy() {
        // The loader is released before the base class finishes destroying the fragment.
        releaseLoader();
        super.onDestroy();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sidemenu_menu_tasklist);
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        return new PlayOrderLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult result) {
        // The whole list is replaced on each load, so rows that are no longer in the provider
        // disappear.
        adapter.clear();
        adapter.addAll(result.items);
    }

    @Override
    public void onLoaderReset(Loader<SearchResult> loader) {
    }

    @Override
    public void onTrackUpdated() {
        // Rating and track events can arrive before onCreateView has created the adapter, so a
        // null adapter is skipped.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean usesToolbarOffset() {
        // Ends an active selection and returns true; with no action mode open it changes nothing
        // and returns false.
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }
        return false;
    }

    /**
     * The play order changed (a track added, moved or played): the list is read again.
     */
    public void onEvent(UpdatePlayOrderEvent event) {
        // An onEvent handler runs on the thread that posted the event, so the restart is moved to
        // the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                restartLoader2();
            }
        });
    }

    public void onEvent(final UpdateRatingEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A row is updated if it is one of the event's items or if its track's path is
                // among the event's keys; either list may be null.
                for (int i = 0; i < adapter.getCount(); i++) {
                    RecyclerItem item = adapter.getRecyclerItem(i);
                    Track track = (Track) item.getItem();
                    if ((event.getItems() != null && event.getItems().contains(item))
                            || (event.getKeys() != null && event.getKeys().contains(track.getPath()))) {
                        track.setRating(event.getRating());
                    }
                }
                // Redraws the rows once, after all the matching tracks have their new rating.
                onTrackUpdated();
            }
        });
    }

    /**
     * Writes the list order as the play order (f_index from 1), after the given operations, and
     * has the player read it again.
     */
    void commitPlayOrder(ArrayList<ContentProviderOperation> ops) {
        // Appended after the caller's operations, and applyBatch runs them in order, so deletes
        // happen before renumbering; for rows A, B, C the updates set f_index to 1, 2, 3.
        for (int i = 0; i < adapter.getCount(); i++) {
            Track track = (Track) adapter.getRecyclerItem(i).getItem();
            ops.add(ContentProviderOperation
                    .newUpdate(ContentUris.withAppendedId(PlayOrderContentProvider.playOrderUri, track.getId()))
                    .withValue("f_index", i + 1).build());
        }
        // A failed batch is only printed, and the service is still told to reorder.
        try {
            getActivity().getContentResolver().applyBatch(
                    "jp.co.melvovo.android.localplayer.playorder", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(getActivity(), MediaPlayerService.class);
        // Unlike a tap, this "reorder" intent carries no index.
        intent.setAction("reorder");
        getActivity().startService(intent);
    }

    void removeItems(List<RecyclerItem> items) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (RecyclerItem item : items) {
            // Rows are taken out of the adapter before commitPlayOrder runs, so only the remaining
            // ones are renumbered; removing B from A, B, C deletes B and sets A to 1 and C to 2.
            adapter.remove(item);
            ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                    PlayOrderContentProvider.playOrderUri, ((Track) item.getItem()).getId())).build());
        }
        commitPlayOrder(ops);
        Toast.makeText(getActivity(), getString(R.string.msg_removed_count,
                Integer.toString(items.size())), Toast.LENGTH_SHORT).show();
    }

    List<RecyclerItem> getCheckedItems() {
        List<RecyclerItem> items = new ArrayList<RecyclerItem>();
        for (int i = 0; i < adapter.getCount(); i++) {
            RecyclerItem item = adapter.getRecyclerItem(i);
            // Reads the adapter's own selected flag, which onItemCheckedStateChanged keeps in step
            // with the list's checks.
            if (item.isSelected()) {
                items.add(item);
            }
        }
        return items;
    }

    private MultiChoiceModeListener choiceModeListener = new MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            // The adapter's flags mirror the list's check state, and getCheckedItems reads those
            // flags.
            if (checked) {
                adapter.setItemChecked(position, true);
            } else {
                adapter.clearItemChecked(position);
            }
            // The count comes from the list view and picks the plural form of the str_numselect
            // title.
            int count = absListView.getCheckedItemCount();
            mode.setTitle(getResources().getQuantityString(R.plurals.str_numselect, count, count));
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            getActivity().getMenuInflater().inflate(R.menu.playorder_selection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Collected before mode.finish, because onDestroyActionMode clears every check and
            // getCheckedItems would then return nothing.
            List<RecyclerItem> items = getCheckedItems();
            if (item.getItemId() == R.id.playorder_context_rating) {
                new RatingDialog(getActivity(), items).show();
            } else if (item.getItemId() == R.id.remove_playlist) {
                removeItems(items);
            }
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            // Clears the adapter's flags so that no row stays marked after the selection ends.
            adapter.clearAllChecked();
        }
    };
}
