/*
 * Shows an Ampache server's library as a browsable list on one pager page. A background loader
 * fills the list through `handler`, and tapping an album, artist, playlist or tag drills into it,
 * while a header row or a back press returns to the top list. `currentItem` and `searchQuery`
 * decide what the loader fetches, so drilling in, going back, search text, date picks and sort
 * changes each update them and then call `restartLoaderIfStale`. Playback and queue actions run as
 * tasks that are given `itemSelector`, which turns albums, artists and playlists into songs by
 * paging the server, caching the songs in the play order provider and, for albums and artists,
 * reading them back. Long clicks, the select menu or an index row start a multi-choice action
 * mode, and the checked positions feed the replace, add and select actions.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.kayosystem.android.quickaction.ActionItem;
import com.kayosystem.android.quickaction.QuickAction;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity.SaveStateFragment;
import jp.co.melvovo.android.localplayer.activity.MainActivity.ViewPagerDragListener;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.activity.clouds.ampache.AmpacheAuthActivity;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchHint;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.dialog.IndexFileSelectDialog;
import jp.co.melvovo.android.localplayer.core.dialog.RatingDialog;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.IndexableRecylerView;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheArtist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpachePlaylist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheTag;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheVideo;
import jp.co.melvovo.android.localplayer.fragment.playorder.UpdateRatingEvent;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.MediaSelectActionTask;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterPlaylistTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;
import org.lucasr.twowayview.ItemSelectionSupport.ChoiceMode;

public class AmpacheFragment extends BaseFragment implements SaveStateFragment, ViewPagerDragListener {
    static final String logTag = AmpacheFragment.class.getSimpleName();

    private View rootView;
    View progressView;
    /**
     * The album, artist, playlist or tag the list has drilled into. Null means the top-level
     * category list, and `initLoader2` hands it to each new loader.
     */
    RecyclerItem currentItem;
    /**
     * Scroll position of the top-level list, captured just before drilling into an item and
     * applied once by `restoreScrollState` after returning to the top.
     */
    Parcelable savedLayoutState;
    RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    AmpacheAdapter adapter;
    ItemSelectionSupport selectionSupport;
    AmpacheService service;
    ActionMode actionMode;
    QuickAction quickAction;
    /**
     * The loader currently running, if any. `initLoader2` only creates one when this is null, and
     * `destoryLoader2` cancels it and clears it so the next start uses fresh state.
     */
    private AmpacheLoader loader;
    /**
     * Expands a tapped or selected row into the songs that the registration tasks act on. A song
     * row yields itself, and album, artist and playlist rows yield their songs. Any other row
     * yields an empty list.
     */
    ItemSelector itemSelector = new ItemSelector() {
        @Override
        public List<RecyclerItem> selectItems(RecyclerItem item) {
            // A fresh list per call, so for playlists `tracks.size()` also counts the songs
            // fetched so far in this call.
            List<RecyclerItem> tracks = new ArrayList<RecyclerItem>();
            if (item.getItem() instanceof AmpacheAlbum) {
                AmpacheAlbum album = (AmpacheAlbum) item.getItem();
                AmpacheSearchHint hint = new AmpacheSearchHint();
                hint.hintId = "album_songs";
                hint.hintLabel = album.id;

                addHintTracks(tracks, hint);
            } else if (item.getItem() instanceof AmpacheArtist) {
                AmpacheArtist artist = (AmpacheArtist) item.getItem();
                AmpacheSearchHint hint = new AmpacheSearchHint();
                hint.hintId = "artist_songs";
                hint.hintLabel = artist.id;

                addHintTracks(tracks, hint);
            } else if (item.getItem() instanceof AmpacheSong) {
                tracks.add(item);
            } else if (item.getItem() instanceof AmpachePlaylist) {
                AmpachePlaylist playlist = (AmpachePlaylist) item.getItem();
                AmpacheSearchHint hint = new AmpacheSearchHint();
                hint.hintId = "playlist_songs";
                hint.hintLabel = playlist.id;

                addHintTracks(tracks, hint);
            }
            return tracks;
        }

        // Pages through the server for one hint until a short or null page arrives. It writes
        // every received song into the play order provider in one batch per page, then adds tracks
        // to the list: playlists in server order, albums and artists by reading the cache back. An
        // error stops the work and is posted as message 1103, so `tracks` may hold only part of a
        // playlist.
        public void addHintTracks(List<RecyclerItem> tracks, SearchHint serarchHint) {
            AmpacheSearchHint hint = (AmpacheSearchHint) serarchHint;
            LogUtil.d(logTag, "OnOrderMedia:" + hint.hintId + ":" + hint.hintLabel);
            try {
                // Worked example with a limit of 100 and an album of 250 songs: requests go out at
                // offsets 0, 100 and 200. The third page returns 50 songs, which is under the
                // limit, so the loop ends. With exactly 200 songs a third request still goes out
                // at offset 200 and returns nothing.
                boolean repeat = true;
                int fetched = 0;
                while (repeat) {
                    // The offset is the number of songs already received from the server in this
                    // run, so each pass asks the server for the next page; a playlist counts the
                    // songs already taken from it.
                    int offset = 0;
                    if (hint.hintId.equals("album_songs")) {
                        offset = fetched;
                    } else if (hint.hintId.equals("playlist_songs")) {
                        offset = tracks.size();
                    } else {
                        offset = fetched;
                    }

                    // A null response is treated as the end of the data, not as an error.
                    AmpacheService.AmpacheHandler handler2 = service.request(hint.hintId, hint.hintLabel, offset, service.getLimit());
                    if (handler2 != null) {
                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                        LogUtil.d(logTag, "get count="+handler2.items.size());
                        fetched += handler2.items.size();
                        for (AmpacheObject obj : handler2.items) {
                            AmpacheSong song = (AmpacheSong) obj;
                            // The stream URL joins the stream cache key, the server URL and the
                            // song id. With server URL s and song id 42 it is the key followed by
                            // ://s/42.
                            song.setStreamUrl(StreamCacheClient.ampacheKey + "://" + service.getServerUrl() + "/" + song.id);
                            PlayOrderHelper.upsertSong(getActivity(), ops, service.getServerUrl(), song);
                            if (hint.hintId.equals("playlist_songs")) {
                                // in the playlist's own order, as its list shows them
                                tracks.add(new RecyclerItem(song));
                            }
                        }
                        // An empty page would give an empty batch, so the provider call is skipped
                        // for it.
                        if (ops.size() > 0) {
                            getActivity().getContentResolver()
                                    .applyBatch("jp.co.melvovo.android.localplayer.playorder", ops);
                        }

                        // A page shorter than the limit is the last one. A full page always
                        // triggers one more request.
                        if (handler2.items.size() < service.getLimit()) {
                            repeat = false;
                        }
                    } else {
                        repeat = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The error goes through `handler` so that the toast in the 1103 branch runs on
                // the handler's looper thread, and only while the fragment is visible.
                handler.sendMessage(handler.obtainMessage(1103, e));
                return;
            }
            // Playlist tracks were already collected in server order above, so the cache read-back
            // below applies only to albums and artists.
            if (hint.hintId.equals("playlist_songs")) {
                return;
            }
            Cursor c = null;
            try {
                // Album songs are ordered by track number; artist songs are ordered by album and
                // then track. This query does not filter on f_dbid.
                if (hint.hintId.equals("album_songs")) {
                    c = getActivity().getContentResolver().query(
                            PlayOrderContentProvider.ampacheSongUri,
                            new String[]{"f_id","f_name","f_artist","f_album","f_art","f_duration", "f_album_id"},
                            "f_album_id= ?", new String[]{hint.hintLabel},
                            "f_track");
                } else {
                    c = getActivity().getContentResolver().query(
                            PlayOrderContentProvider.ampacheSongUri,
                            new String[]{"f_id","f_name","f_artist","f_album","f_art","f_duration", "f_album_id"},
                            "f_artist_id= ?", new String[]{hint.hintLabel},
                            "f_album,f_track");
                }
                // The resolver may return a null cursor, in which case no tracks are added.
                if (c != null) {
                    while (c.moveToNext()) {
                        Track track = new Track();
                        long id = c.getLong(0);
                        long artid = c.getLong(6);
                        track.setUri(StreamCacheClient.ampacheKey + "://" + service.getServerUrl() + "/" + id);
                        track.setTitle(c.getString(1));
                        track.setArtist(c.getString(2));
                        track.setAlbum(c.getString(3));
                        track.setPath(c.getString(4));
                        // Every read-back track is typed as MP3 audio, and its rating starts at 0
                        // regardless of what the server reported.
                        track.setMime("audio/mpeg");
                        track.setId(c.getLong(5));
                        track.setRating(0);
                        track.setPath(StreamCacheClient.ampacheKey + "://" + service.getServerUrl() + "/" + artid);
                        tracks.add(new RecyclerItem(track));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(1103, e));
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    };
    /**
     * Receives loader and error messages on the looper of the thread that constructed the
     * fragment. Code 1100 shows the progress view, 1101 hides it, 1102 delivers a result, 1103
     * reports an exception and 103 only redraws. Returning false lets the plain Handler's own
     * `handleMessage` run too.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // A result swaps the adapter's items and the fast-scroll index together, then puts
            // back any saved scroll position. Results that arrive while the fragment is hidden or
            // detached are dropped.
            if (message.what == 1102) {
                if (adapter != null) {
                    if (getActivity() != null && isVisible()) {
                        SearchResult result = (SearchResult) message.obj;
                        adapter.setItems(result.extras);
                        ((IndexableRecylerView) recyclerView).setIndexAdapter(result);
                        adapter.notifyDataSetChanged();
                        restoreScrollState();
                    }
                }
            } else if (message.what == 1103) {
                if (getActivity() != null && isVisible()) {
                    Exception result = (Exception) message.obj;
                    // Exceptions with a null or empty message are ignored without a toast.
                    if (!MiscUtils.isEmpty(result.getMessage())) {
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (message.what == 1100) {
                if (getActivity() != null && isVisible()) {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                    progressView.setVisibility(View.VISIBLE);
                }
            } else if (message.what == 1101) {
                if (getActivity() != null && isVisible()) {
                    getActivity().setProgressBarIndeterminateVisibility(false);
                    progressView.setVisibility(View.GONE);
                    // An empty list is not redrawn when loading ends.
                    if (adapter != null && adapter.getItems() != null && adapter.getItems().size() > 0) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (message.what == 103) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            return false;
        }
    });
    /**
     * Menu callbacks for the selection mode started on the toolbar. Each action reads the checked
     * rows, runs only if at least one is checked, and always finishes the mode afterwards.
     */
    AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater mi = getActivity().getMenuInflater();
            mi.inflate(R.menu.context_ampache, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.ampache_ec_play_replace:{
                    List<RecyclerItem> items = getSelectedItems();
                    if (items.size() > 0) {
                        replaceItems(items.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                }
                case R.id.ampache_ec_play_add:{
                    List<RecyclerItem> items = getSelectedItems();
                    if (items.size() > 0) {
                        showAddOptionsDialog(items.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                }
                case R.id.menu_add_ampache:{
                    List<RecyclerItem> items = getSelectedItems();
                    if (items.size() > 0) {
                        runMediaSelectAction(items.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Finishing the mode by any route, including the system's close button, clears the
            // checks and returns the list to no-choice mode.
            stopSelection();
        }
    };
    String searchQuery = null;
    boolean expandingSearch;
    boolean clearingQuery;
    private MenuItem searchMenuItem;
    SearchView searchView;

    /**
     * The page index is stored under the key "ARG_PAGE_POSITION" in the fragment arguments.
     */
    public static AmpacheFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", page);

        AmpacheFragment fragment = new AmpacheFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LogUtil.d(logTag, "onCreateView");
        // The root view is inflated once and reused. On re-creation, if it still has an old
        // parent, it must be detached from it before it is returned, or adding it to the new
        // container fails.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // First creation only: the list, adapter, selection support, click handlers and quick
            // actions are wired once and kept with `rootView` across view re-creation.
            rootView = inflater.inflate(getLayoutResId(), container, false);

            progressView = rootView.findViewById(R.id.progress_layout);
            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.main_list);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            itemDecoration = new DividerItemDecoration(getActivity(), 1);
            recyclerView.addItemDecoration(itemDecoration);
            // The selection support is shared by the adapter for drawing checked rows and by the
            // action mode code for reading and changing checks.
            selectionSupport = ItemSelectionSupport.addTo(recyclerView);

            adapter = new AmpacheAdapter(this);
            adapter.setItemSelectionSupport(selectionSupport);

            recyclerView.setAdapter(adapter);
            ((IndexableRecylerView) recyclerView).setFastScrollEnabled(true);
            ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
            itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView recyclerView, View view, int position, long id) {
                    Log.d(logTag, "onItemClick:" + position);
                    // While a selection is active, a tap only changes checks and never navigates.
                    if (actionMode != null) {
                        toggleItemChecked(position);
                    } else {
                        RecyclerItem item = adapter.getItem(position);
                        if (item != null) {
                            if (item.getItem() instanceof AmpacheAlbum) {
                                progressView.setVisibility(View.VISIBLE);
                                currentItem = item;
                                // Album, artist, playlist and tag rows all drill in the same way.
                                // The progress view shows at once, the new `currentItem` is set,
                                // and the current scroll position is saved for the way back before
                                // the loader restarts.
                                savedLayoutState = layoutManager.onSaveInstanceState();
                                restartLoaderIfStale();
                            } else if (item.getItem() instanceof AmpacheArtist) {
                                progressView.setVisibility(View.VISIBLE);
                                currentItem = item;
                                savedLayoutState = layoutManager.onSaveInstanceState();
                                restartLoaderIfStale();
                            } else if (item.getItem() instanceof AmpachePlaylist) {
                                progressView.setVisibility(View.VISIBLE);
                                currentItem = item;
                                savedLayoutState = layoutManager.onSaveInstanceState();
                                restartLoaderIfStale();
                            } else if (item.getItem() instanceof AmpacheTag) {
                                progressView.setVisibility(View.VISIBLE);
                                currentItem = item;
                                savedLayoutState = layoutManager.onSaveInstanceState();
                                restartLoaderIfStale();
                            } else if (item.getItem() instanceof AmpacheVideo) {
                                playVideo((AmpacheVideo) item.getItem());
                            } else if (item.getItem() instanceof AmpacheSong) {
                                // Tapping a single song registers it in the play order through
                                // `itemSelector`, which returns the song itself.
                                new RegisterPlayOrderTask(getActivity(), itemSelector).execute(item);
                            } else if (item.getItem() instanceof HeaderInfo) {
                                // A header row goes back to the top-level list.
                                currentItem = null;
                                restartLoaderIfStale();
                            } else if (item.getType() == RecyclerItem.RecyclerItemType.Index) {
                                // Tapping an index row starts a selection of the songs grouped
                                // under it.
                                startSelection(position);
                            }
                        }
                    }
                }
            });
            itemClick.setOnOptionClickListener(new ItemClickSupport.OnOptionClickListener() {
                @Override
                public boolean onOptionClick(RecyclerView recyclerView, View view, int position, long id) {
                    // The quick action popup remembers the row position so that its item listener
                    // can find the row again, and it is not offered during a selection.
                    if (actionMode == null) {
                        quickAction.setPosition(position);
                        quickAction.show(view);
                        return true;
                    }
                    return false;
                }
            });
            itemClick.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(RecyclerView recyclerView, View view, int position, long id) {
                    // Only media and file rows can start a selection by long press. The pressed
                    // row becomes the first checked item, and the title shows the count. Returning
                    // false does not mark the event as consumed.
                    if (actionMode == null) {
                        final RecyclerItem item = adapter.getItem(position);
                        if (item != null &&
                                (item.getType() == RecyclerItem.RecyclerItemType.MediaItem ||
                                        item.getType() == RecyclerItem.RecyclerItemType.FileItem)) {
                            actionMode = getToolbar().startActionMode(multiChoiceListener);
                            selectionSupport.setChoiceMode(ChoiceMode.MULTIPLE);
                            selectionSupport.setItemChecked(position, true);

                            int checks = selectionSupport.getCheckedItemCount();
                            actionMode.setTitle(getResources().getQuantityString(
                                    R.plurals.numberOfSelectedItems,
                                    checks,
                                    checks));
                        }
                    }
                    return false;
                }
            });

            setupQuickActions();
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        addDragListener(this);
        // The Ampache service comes from the application object, so every page and task share one
        // connection setup.
        this.service = ((MyApplication) activity.getApplication()).getAmpacheService();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        removeDragListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public int getLayoutResId() {
        return R.layout.fragment_base_list;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(logTag, "onPause");
        MyApplication.getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(logTag, "onResume");

        // The bus registered here is separate from the default bus registered in `onStart`. This
        // one is held only while the fragment is resumed.
        MyApplication.getEventBus().register(this);

        initLoaderOnce();

        // The base class's handler is separate from this class's handler; code 101 is interpreted there.
        super.handler.sendEmptyMessage(101);
    }

    @Override
    public void onDestroy() {
        LogUtil.d(logTag, "onDestroy");

        releaseLoader();

        super.onDestroy();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.label_ampache);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared first so that only the search menu defined here remains.
        // `expandingSearch` is reset in case a previous menu was dropped while it was set.
        menu.clear();
        inflater.inflate(R.menu.search, menu);

        expandingSearch = false;
        searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because each text change already restarts
                // the loader. Returning false leaves the default submit handling to the
                // SearchView.
                hideKeyboard();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Examples: old query "ab" emptied while `clearingQuery` is false is ignored, and
                // the list keeps its results. The same emptying while `clearingQuery` is true sets
                // the query to empty and reloads the top level. Old query "a" emptied is accepted,
                // since its length is not above 1.
                String oldQuery = searchQuery;

                // Don't care about a change in the query if...
                if (expandingSearch // the search view is being expanded by the app
                        || (!clearingQuery && oldQuery != null && oldQuery.length() > 1 && newText.isEmpty()) // the query was emptied without an explicit clear
                        || (oldQuery != null && oldQuery.equals(newText))) { // nothing has changed

                    return true;
                }

                // The new text becomes the loader's query only when the loader is restarted,
                // because `initLoader2` reads `searchQuery` at creation.
                searchQuery = newText;
                restartLoaderIfStale();

                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing the search view clears the text with `clearingQuery` set, so
                        // the emptying passes the filter in `onQueryTextChange` and the list
                        // reloads without a query.
                        clearingQuery = true;
                        searchView.setQuery("", false);
                        clearingQuery = false;
                        return true;
                    }
                });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus brings up the soft keyboard for the focused child. Losing focus
                // with no text collapses the search view.
                if (hasFocus) {
                    showKeyboard(v.findFocus());
                } else if (searchView.getQuery().length() == 0) {
                    collapseSearchView();
                }
            }
        });

        // Clear query button
        int searchCloseBtnId = searchView.getContext().getResources()
                .getIdentifier("jp.co.melvovo.android.localplayer:id/search_close_btn", null, null);
        // The close button is looked up by its resource name in the app's package. Its default
        // behaviour is replaced below.
        ImageView closeButton = (ImageView) searchView.findViewById(searchCloseBtnId);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear the text from the search view
                clearingQuery = true;
                // Clearing through the button is marked as an explicit clear, so the emptied query
                // is applied and the list reloads.
                searchView.setQuery("", false);
                clearingQuery = false;
                // Make sure that the SearchView has focus
                if (!searchView.hasFocus()) {
                    searchView.requestFocus();
                }
            }
        });
        // When the menu is rebuilt, the existing query is put back into the search view, which
        // expands it and submits the text.
        if (!MiscUtils.isEmpty(searchQuery)) {
            setSearchQuery(searchQuery);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // `isSearchMode` is true only at the top-level list with no query, so the sort group is
        // shown only there. The checked entry reflects the stored category setting.
        if (isSearchMode() == false) {
            menu.setGroupVisible(R.id.menu_action_group, false);
        } else {
            menu.setGroupVisible(R.id.menu_action_group, true);
            // Category codes are 0 albums, 1 artists, 2 playlists, 3 songs and 4 videos, as the
            // loader reads them, matching the menu handlers below.
            switch (setting.getAmpacheCategoryMode()) {
                case 0:
                    menu.findItem(R.id.menu_sort_title).setChecked(true);
                    break;
                case 1:
                    menu.findItem(R.id.menu_sort_artist).setChecked(true);
                    break;
                case 2:
                    menu.findItem(R.id.menu_sort_album).setChecked(true);
                    break;
                case 3:
                    menu.findItem(R.id.menu_sort_albumkey).setChecked(true);
                    break;
                case 4:
                    menu.findItem(R.id.menu_sort_date).setChecked(true);
                    break;
            }
        }
        // Inside the main activity the rescan and account items are hidden. They stay visible in
        // other activities.
        if (isMainActivity()) {
            MenuItem menuItem = menu.findItem(R.id.menu_rescan);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
            menuItem = menu.findItem(R.id.menu_account);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        int id = item.getItemId();

        if (id == R.id.menu_select) {
            if (actionMode == null) {
                // Select-all checks only rows of type MediaItem, unlike `startSelection` with an
                // invalid position, which also checks FileItem rows.
                actionMode = getToolbar().startActionMode(multiChoiceListener);
                selectionSupport.setChoiceMode(ChoiceMode.MULTIPLE);

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    RecyclerItem e = adapter.getItem(i);
                    if (e != null && e.getType() == RecyclerItem.RecyclerItemType.MediaItem) {
                        selectionSupport.setItemChecked(i, true);
                    }
                }
                int checks = selectionSupport.getCheckedItemCount();
                actionMode.setTitle(getResources().getQuantityString(
                        R.plurals.numberOfSelectedItems,
                        checks,
                        checks));
            }
            res = true;
        } else if (id == R.id.menu_clear) {
            showClearDatabaseDialog();
            res = true;
        } else if (id == R.id.menu_rescan) {
            // Makes Ampache (view 4) the start view and restarts the activity.
            setting.setSelectedMainFragment(4);
            restartActivity();
            res = true;
        } else if (id == R.id.menu_account) {
            // Opening the account screen leaves `res` false, so the item is not reported as
            // handled.
            startActivity(new Intent(getActivity(), AmpacheAuthActivity.class));
        } else if (item.getItemId() == R.id.menu_sort_title) {
            // Each category item stores its code and reloads. Note that the date item stores 4 and
            // the album-key item stores 3, matching the checks set in `onPrepareOptionsMenu`.
            setting.setAmpacheCategoryMode(0);
            restartLoaderIfStale();
            res = true;
        } else if (item.getItemId() == R.id.menu_sort_artist) {
            setting.setAmpacheCategoryMode(1);
            restartLoaderIfStale();
            res = true;
        } else if (item.getItemId() == R.id.menu_sort_album) {
            setting.setAmpacheCategoryMode(2);
            restartLoaderIfStale();
            res = true;
        } else if (item.getItemId() == R.id.menu_sort_date) {
            setting.setAmpacheCategoryMode(4);
            restartLoaderIfStale();
            res = true;
        } else if (item.getItemId() == R.id.menu_sort_albumkey) {
            setting.setAmpacheCategoryMode(3);
            restartLoaderIfStale();
            res = true;
        } else if (item.getItemId() == R.id.menu_sort_by_date) {
            // The date item does not change the category. It sets a date text as the search query
            // through the picker.
            showDatePicker();
            res = true;
        }
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK for request 1000 closes the hosting activity. Other
        // request codes only reach the base class.
        if (requestCode == 1000) {

            if (resultCode != Activity.RESULT_OK) {
                // 終了
                getActivity().finish();
            }
        }
    }

    @Override
    public void onScrollActive() {
        LogUtil.d(logTag, "onDragging #" + pageNumber);
        // When the pager starts dragging and this page is not the visible one, an open selection
        // is ended so its action mode does not stay on top of another page.
        if (isPageVisible() == false) {
            if (actionMode != null) {
                stopSelection();
            }
        }
    }

    @Override
    public void onPageChanged(int scrollState) {
        LogUtil.d(logTag, "onSettling");
    }

    @Override
    public void onScrollIdle() {
        LogUtil.d(logTag, "onPageIdle #" + pageNumber);
    }

    @Override
    public Bundle getSavedState() {
        // No state is saved for this page, so callers of `getSavedState` always get null.
        return null;
    }


    @Override
    public boolean consumesBackPress() {
        // A hidden page never consumes a back press.
        if (!isPageVisible()) {
            return false;
        }
        return usesToolbarOffset();
    }

    @Override
    public boolean usesToolbarOffset() {
        // Back handling in steps: first it ends a selection, then it leaves a drilled-in item for
        // the top list. Only when neither applies does it return false and let the press through.
        if (actionMode != null) {
            stopSelection();
        } else if (currentItem != null) {
            currentItem = null;
            restartLoaderIfStale();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Tapping an index row in selection mode flips every media or file row below it until the next
     * row of another type or a null row. If fewer than two rows stay checked afterwards, the whole
     * selection ends. For example, an index row with one song under it turns that song on, giving
     * one check, and the mode closes.
     */
    public void toggleItemChecked(int position) {
        RecyclerItem item = adapter.getItem(position);
        if (item.getType() == RecyclerItem.RecyclerItemType.Index) {
            for (int i = position + 1; i < adapter.getItemCount(); i++) {
                RecyclerItem e = adapter.getItem(i);
                if (e == null) break;
                if (e.getType() == RecyclerItem.RecyclerItemType.MediaItem ||
                        e.getType() == RecyclerItem.RecyclerItemType.FileItem) {
                    boolean checked = selectionSupport.isItemChecked(i);
                    selectionSupport.setItemChecked(i, !checked);
                } else {
                    break;
                }
            }
            int checks = selectionSupport.getCheckedItemCount();
            if (checks < 2) {
                selectionSupport.clearChoices();
                actionMode.finish();
                actionMode = null;
            } else {
                actionMode.setTitle(getResources().getQuantityString(
                        R.plurals.numberOfSelectedItems,
                        checks,
                        checks));
            }
        } else if (item.getType() == RecyclerItem.RecyclerItemType.MediaItem ||
                item.getType() == RecyclerItem.RecyclerItemType.FileItem) {
            // For a media or file row, this branch only logs the row's current check state and
            // refreshes the count shown in the title.
            boolean checked = selectionSupport.isItemChecked(position);
            Log.d(logTag, "setItemChecked:" + checked);
            int checks = selectionSupport.getCheckedItemCount();
            actionMode.setTitle(getResources().getQuantityString(
                    R.plurals.numberOfSelectedItems,
                    checks,
                    checks));
        }
    }

    /**
     * Does nothing if a selection is already open. Checks one row for a normal position, or the
     * run of media and file rows under an index row. With `ListView.INVALID_POSITION` it checks
     * every media and file row in the list.
     */
    public void startSelection(int position) {
        if (actionMode == null) {
            actionMode = getToolbar().startActionMode(multiChoiceListener);
            selectionSupport.setChoiceMode(ChoiceMode.MULTIPLE);
            if (position != ListView.INVALID_POSITION) {
                if (adapter.getItem(position).getType() == RecyclerItem.RecyclerItemType.Index) {
                    for (int i = position + 1; i < adapter.getItemCount(); i++) {
                        RecyclerItem e = adapter.getItem(i);
                        if (e == null) break;
                        if (e.getType() == RecyclerItem.RecyclerItemType.MediaItem ||
                                e.getType() == RecyclerItem.RecyclerItemType.FileItem) {
                            selectionSupport.setItemChecked(i, true);
                        } else {
                            break;
                        }
                    }
                } else {
                    selectionSupport.setItemChecked(position, true);
                }
            } else {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    RecyclerItem e = adapter.getItem(i);
                    if (e != null && (e.getType() == RecyclerItem.RecyclerItemType.MediaItem ||
                            e.getType() == RecyclerItem.RecyclerItemType.FileItem)) {
                        selectionSupport.setItemChecked(i, true);
                    }
                }
            }
            int checks = selectionSupport.getCheckedItemCount();
            actionMode.setTitle(getResources().getQuantityString(
                    R.plurals.numberOfSelectedItems,
                    checks,
                    checks));
        }
    }

    /**
     * Precondition: `actionMode` must not be null. The callers and the back handling check this
     * before calling.
     */
    public void stopSelection() {
        actionMode.finish();
        selectionSupport.clearChoices();
        selectionSupport.setChoiceMode(ChoiceMode.NONE);
        actionMode = null;
    }

    /**
     * Builds the per-row popup once per view creation. Only the replace, add and rating actions
     * are added to it. The listener reads the row position stored when the popup was shown.
     */
    private void setupQuickActions() {
        ActionItem ampache_ec_play_replace = new ActionItem(R.id.ampache_ec_play_replace,
                getString(R.string.ampache_ec_play_replace),
                getResources().getDrawable(R.drawable.ic_replay_white_24dp));
        ActionItem ampache_ec_play_add = new ActionItem(R.id.ampache_ec_play_add,
                getString(R.string.ampache_ec_play_add),
                getResources().getDrawable(R.drawable.ic_content_add_white_24dp));
        ActionItem ampache_rating = new ActionItem(R.id.ampache_rating,
                getString(R.string.ampache_rating),
                getResources().getDrawable(R.drawable.ic_star_white_48otherdp));
        ActionItem ampache_search = new ActionItem(R.id.menu_search,
                getString(R.string.ampache_search),
                getResources().getDrawable(R.drawable.ic_search_white_24dp));

        quickAction = new QuickAction(getActivity(), 0);
        quickAction.addActionItem(ampache_ec_play_replace);
        quickAction.addActionItem(ampache_ec_play_add);
        quickAction.addActionItem(ampache_rating);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int position, int aid) {
                int pos = quickAction.getPosition();
                RecyclerItem item = adapter.getItem(pos);
                if (item != null) {
                    if (aid == R.id.ampache_ec_play_replace) {
                        replaceItems(new RecyclerItem[]{item});
                    } else if (aid == R.id.ampache_ec_play_add) {
                        showAddOptionsDialog(new RecyclerItem[]{item});
                    } else if (aid == R.id.ampache_rating) {
                        List<RecyclerItem> items = new ArrayList<RecyclerItem>();
                        items.add(item);
                        showRatingDialog(items);
                    } else if (aid == R.id.menu_search) {
                        // Searching from a row puts the row's artist into the query. Album and
                        // artist names that start with "#" are skipped and leave the query
                        // unchanged.
                        if (item.getItem() instanceof AmpacheAlbum) {
                            AmpacheAlbum album = (AmpacheAlbum) item.getItem();
                            if (album.artistName != null && album.artistName.startsWith("#") == false) {
                                setSearchQuery(album.artistName);
                            }
                        } else if (item.getItem() instanceof AmpacheArtist) {
                            AmpacheArtist artist = (AmpacheArtist) item.getItem();
                            if (artist.name != null && artist.name.startsWith("#") == false) {
                                setSearchQuery(artist.name);
                            }
                        } else if (item.getItem() instanceof AmpacheSong) {
                            AmpacheSong song = (AmpacheSong) item.getItem();
                            setSearchQuery(song.getArtist());
                        }
                    }
                }
            }
        });
    }

    public void showRatingDialog(List<RecyclerItem> media) {
        RatingDialog dialog = new RatingDialog(getActivity(), media);
        dialog.show();
    }

    /**
     * Applies a rating change to matching rows, either by item identity or, for songs, by path
     * key. Matched entries are removed from the event's own list, so the loop can stop early once
     * the list is empty. For example, an event with two items stops right after the second match
     * instead of scanning the rest of the adapter.
     */
    public void onEvent(UpdateRatingEvent event) {
        if (adapter != null && adapter.getItems() != null) {
            if (event.getItems() != null) {
                for (RecyclerItem item : adapter.getItems()) {
                    if (event.getItems().contains(item)) {
                        if (item.getItem() instanceof AmpacheSong) {
                            AmpacheSong song = (AmpacheSong) item.getItem();
                            song.rating = event.getRating();
                        } else if (item.getItem() instanceof AmpacheAlbum) {
                            AmpacheAlbum album = (AmpacheAlbum) item.getItem();
                            album.rating = event.getRating();
                        } else if (item.getItem() instanceof AmpacheArtist) {
                            AmpacheArtist artist = (AmpacheArtist) item.getItem();
                            artist.rating = event.getRating();
                        }
                        event.getItems().remove(item);
                        if (event.getItems().size() == 0) {
                            break;
                        }
                    }
                }
            } else if (event.getKeys() != null) {
                for (RecyclerItem item : adapter.getItems()) {
                    if (item.getItem() instanceof AmpacheSong) {
                        AmpacheSong song = (AmpacheSong) item.getItem();
                        if (event.getKeys().contains(song.getPath())) {
                            song.rating = event.getRating();
                            event.getKeys().remove(song.getPath());
                            if (event.getKeys().size() == 0) {
                                break;
                            }
                        }
                    }
                }
            }
            // Refreshes through the base handler's code 103 instead of calling the adapter directly.
            super.handler.sendEmptyMessage(103);
        }
    }

    private void showClearDatabaseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.fragment_clear_database);
        builder.setMessage(R.string.msg_clear_database);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deleting with a null selection removes every row of the three Ampache tables.
                // The fragment then ends any selection and reloads the top level from the server.
                sendTrackerEvent("ampache fragment", "clear ampache database", "click");
                //  アルバムテーブル削除
                getActivity().getContentResolver().delete(PlayOrderContentProvider.ampacheAlbumUri, null, null);
                //  アーティストテーブル削除
                getActivity().getContentResolver().delete(PlayOrderContentProvider.ampacheArtistUri, null, null);
                //  楽曲削除
                getActivity().getContentResolver().delete(PlayOrderContentProvider.ampacheSongUri, null, null);
                //  データを読み込む
                if (actionMode != null) {
                    stopSelection();
                }
                currentItem = null;
                restartLoaderIfStale();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.create().show();
    }

    @Override
    public void onTrackUpdated() {
        // Called when track data changes, so the visible rows are redrawn.
        adapter.notifyDataSetChanged();
    }

    /**
     * Two sources can restore the scroll position in turn. Pending arguments holding a
     * "layoutManager" state are applied first. The position saved before drilling in is applied
     * only once the list is back at the top level, and it is then cleared so later results do not
     * jump back to it.
     */
    final void restoreScrollState() {
        LogUtil.d(logTag, "restoreSavedState #" + pageNumber);

        Bundle savedlState = takePendingArguments();
        if (savedlState != null && savedlState.containsKey("layoutManager")) {
            layoutManager.onRestoreInstanceState(savedlState.getParcelable("layoutManager"));
        }

        if (currentItem == null && savedLayoutState != null) {
            layoutManager.onRestoreInstanceState(savedLayoutState);
            savedLayoutState = null;
        }
    }

    /**
     * Expanding the action view is wrapped in `expandingSearch` so that text changes fired during
     * expansion are ignored. The query is then set and submitted, which triggers
     * `onQueryTextChange` with the new text and restarts the loader, and focus is dropped to hide
     * the cursor.
     */
    private void setSearchQuery(String query) {
        LogUtil.d(logTag, "closeSearchView");

        expandingSearch = true;
        LogUtil.d(logTag, "expandActionView=" + MenuItemCompat.expandActionView(searchMenuItem));
        expandingSearch = false;
        searchView.setQuery(query, true);
        searchView.clearFocus();
    }

    final void collapseSearchView() {
        LogUtil.d(logTag, "closeSearchView");

        // The flag lets the query emptied during collapse through the text-change filter, so the
        // list returns to the unfiltered view.
        clearingQuery = true;
        LogUtil.d(logTag, "collapseActionView=" + MenuItemCompat.collapseActionView(searchMenuItem));
        clearingQuery = false;
    }

    private void showKeyboard(View view) {
        InputMethodManager ipManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Only the search view is checked for null. The view passed in is used as given.
        if (searchView != null) {
            ipManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    final void hideKeyboard() {
        InputMethodManager ipManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (searchView != null) {
            ipManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    public boolean isSearchMode() {
        return (MiscUtils.isEmpty(searchQuery) && currentItem == null);
    }

    /**
     * The user's locale short date format. It is used both to write the picked date into the query
     * and to parse the query back, so a query in that format reopens the picker on the same day.
     */
    final DateFormat getDateFormat() {
        return android.text.format.DateFormat.getDateFormat(getActivity());
    }

    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        // If the query does not parse as a date, the exception is swallowed and the picker opens
        // on today.
        if (MiscUtils.isEmpty(searchQuery) == false) {
            try {
                c.setTime(getDateFormat().parse(searchQuery));
            } catch (Exception e) {
            }
        }
        int year = c.get(Calendar.YEAR);
        int monthOfYear = c.get(Calendar.MONTH);
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog d = new DatePickerDialog(getActivity(), android.R.style.Theme_Black_NoTitleBar, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The picked date becomes the search query text, and the list returns to the top
                // level before reloading with it.
                searchQuery = getDateFormat().format(calendar.getTime());
                currentItem = null;
                setSearchQuery(searchQuery);
                restartLoaderIfStale();
            }
        }, year, monthOfYear, dayOfMonth);

        d.show();
    }

    private void playVideo(AmpacheVideo video) {
        Intent intent = new Intent(getActivity(), MediaPlayerService.class);
        intent.setAction("stop");
        getActivity().startService(intent);

        intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse(video.mediaUrl);
        String type = "video/*";
        if (MiscUtils.isEmpty(video.title) == false) {
            if (video.title.endsWith("quicktime")) {
                type = "video/mp4";
            } else {
                type = video.title;
            }
        }
        intent.setDataAndType(uri, type);
        try {
            // If no app can handle the type, the error is reported in a toast that names the type.
            startActivity(intent);
        } catch (Exception e) {
            String msg = String.format(getString(R.string.msg_unmatch_media_actor), type);

            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void restartLoader2() {
        // A restart always cancels the running loader before creating a new one, so the new loader
        // picks up the current `currentItem` and `searchQuery`.
        destoryLoader2();
        initLoader2();
    }

    @Override
    public void initLoader2() {
        LogUtil.d(logTag, "startLoader:" + (loader != null));
        if (loader == null) {
            // An empty query is passed as null, so the loader receives either a non-empty query or
            // none.
            String query = null;
            if (MiscUtils.isEmpty(searchQuery) == false) {
                query = searchQuery;
            }
            loader = new AmpacheLoader(getActivity(), handler, service, currentItem, query, service.getLimit());
            // The loader runs on its own thread and reports back only through `handler`.
            new Thread(loader).start();
        }
    }

    @Override
    public void destoryLoader2() {
        LogUtil.d(logTag, "stopLoader:" + (loader != null));
        if (loader != null) {
            // Cancelling tells the running loader to stop. Clearing the field lets the next
            // `initLoader2` create a new one.
            loader.cancel();
            loader = null;
        }
    }

    /**
     * Maps checked positions back to adapter rows in key order, skipping entries whose value is
     * false. For example, {2:true, 5:false, 7:true} gives the rows at positions 2 and 7.
     */
    final List<RecyclerItem> getSelectedItems() {
        SparseBooleanArray array = selectionSupport.getCheckedItemPositions();
        List<RecyclerItem> selectitems = new ArrayList<RecyclerItem>();
        if (array != null && array.size() > 0) {
            int size = array.size();
            for (int i = 0; i < size; i++) {
                if (array.valueAt(i)) {
                    selectitems.add(adapter.getItem(array.keyAt(i)));
                }
            }
        }
        return selectitems;
    }

    private void replaceItems(RecyclerItem[] items) {
        // Replaces the play order with the expanded songs. On success inside SubMainActivity that
        // activity closes. In any other case, including an error, an active search is collapsed.
        new RegisterPlayOrderTask(getActivity(), itemSelector, null, RegisterType.Replace) {
            @Override
            protected void onPostExecute(String o) {
                showResult((String) o);
            }

            @Override
            protected void showResult(String errmsg) {
                super.showResult(errmsg);
                if (MiscUtils.isEmpty(errmsg) && getActivity() instanceof SubMainActivity) {
                    getActivity().finish();
                } else if (MiscUtils.isEmpty(searchQuery) == false) {
                    collapseSearchView();
                }
            }
        }.execute(items);
    }

    public void showAddOptionsDialog(final RecyclerItem[] items) {
        // The pattern gives 12 digits, so a new index file name is "playlist" (8 characters), 12
        // digits and ".index" (6 characters), 26 characters in all. hh is the 12-hour clock hour.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmm", Locale.US);
        final CharSequence[] addMode = {
                getString(R.string.addto_append),
                getString(R.string.addto_next),
                getString(R.string.addto_file)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(addMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choice 0 appends to the play order and choice 1 inserts after the current track.
                // Both use the same task and the same result handling as `replaceItems`.
                if (which == 0 || which == 1) {
                    new RegisterPlayOrderTask(getActivity(), itemSelector, null, which == 0 ? RegisterType.Add : RegisterType.Insert) {
                        @Override
                        protected void onPostExecute(String o) {
                            showResult((String) o);
                        }

                        @Override
                        protected void showResult(String errmsg) {
                            super.showResult(errmsg);
                            if (MiscUtils.isEmpty(errmsg) && getActivity() instanceof SubMainActivity) {
                                getActivity().finish();
                            } else if (MiscUtils.isEmpty(searchQuery) == false) {
                                collapseSearchView();
                            }
                        }
                    }.execute(items);
                } else if (which == 2) {
                    // Choice 2 writes the songs to an index file. The file is registered only
                    // after a location is chosen in the dialog, which opens in the playlist folder
                    // with the generated name filled in.
                    final String filename = "playlist" + sdf.format(new Date()) + ".index";

                    final IndexFileSelectDialog indexFileSelectDialog = IndexFileSelectDialog.newInstance(
                            Environments.getPlaylistDir(getActivity()).getAbsolutePath(),
                            filename);
                    indexFileSelectDialog.show(getFragmentManager(), "dialog");
                    indexFileSelectDialog.setCallback(new IndexFileSelectDialog.FolderSelectDialogCallback() {
                        @Override
                        public void onFolderSelected(File file) {
                            new RegisterPlaylistTask(getActivity(), itemSelector, null, file, RegisterType.Add) {
                                @Override
                                protected void onPostExecute(String o) {
                                    showResult((String) o);
                                }

                                @Override
                                protected void showResult(String errmsg) {
                                    super.showResult(errmsg);
                                    if (MiscUtils.isEmpty(errmsg) && getActivity() instanceof SubMainActivity) {
                                        getActivity().finish();
                                    } else if (MiscUtils.isEmpty(searchQuery) == false) {
                                        collapseSearchView();
                                    }
                                }
                            }.execute(items);
                        }
                    });
                }
            }
        });
        builder.create().show();
    }

    private void runMediaSelectAction(RecyclerItem[] items) {
        // The selected rows are expanded through `itemSelector` and passed to the media select
        // task.
        new MediaSelectActionTask(getActivity(), itemSelector, null).execute(items);
    }
}
