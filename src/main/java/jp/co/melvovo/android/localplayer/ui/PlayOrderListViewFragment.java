/*
 * Shows the player service's current play queue as a draggable list and sends the user's edits
 * (drag, remove, clear) back to that service. The service binder comes from the host activity when
 * it implements ServiceBinderHolder, and OrderInfoLoader reads the queue's id list from it on a
 * background thread. A long press opens an action mode built with the row's position and mHandler,
 * and messageHandle acts on a numeric menu code plus that position. Progress callbacks post to
 * mHandler, update the shared ViewCache and repaint the adapter. Scrolling hides the control
 * fragment, which is shown again after a preference-defined idle delay.
 */
package jp.co.melvovo.android.localplayer.ui;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.co.melvovo.android.localplayer.BaseActivity;
import jp.co.melvovo.android.localplayer.BaseListFragment;
import jp.co.melvovo.android.localplayer.MainActivity;
import jp.co.melvovo.android.localplayer.PlayActivity;
import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.SubListActivity;
import jp.co.melvovo.android.localplayer.TabFragment;
import jp.co.melvovo.android.localplayer.TagEditActivity;
import jp.co.melvovo.android.localplayer.consts.MediaConsts;
import jp.co.melvovo.android.localplayer.core.ContentManager;
import jp.co.melvovo.android.localplayer.core.ContextMenuFragment;
import jp.co.melvovo.android.localplayer.core.DragListView;
import jp.co.melvovo.android.localplayer.core.ServiceBinderHolder;
import jp.co.melvovo.android.localplayer.provider.ContentsUtils;
import jp.co.melvovo.android.localplayer.provider.DownloadHelper;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerService;
import jp.co.melvovo.android.localplayer.ui.dialog.DeletePlaylistDialog;
import jp.co.melvovo.android.localplayer.ui.dialog.LyricsDialog;
import jp.co.melvovo.android.localplayer.ui.dialog.OpenPlaylistDialog;
import jp.co.melvovo.android.localplayer.ui.dialog.RatingDialog;
import jp.co.melvovo.android.localplayer.ui.dialog.SavePlaylistDialog;
import jp.co.melvovo.android.localplayer.ui.dialog.YoutubeSearchDialog;
import jp.co.melvovo.android.localplayer.util.Funcs;
import jp.co.melvovo.android.localplayer.util.Logger;
import jp.co.melvovo.android.localplayer.util.ViewCache;
import jp.co.melvovo.android.localplayer.util.bean.OrderInfo;

public class PlayOrderListViewFragment extends BaseListFragment implements
        ContentManager, ContextMenuFragment, DragListView.DropListener,
        AdapterView.OnItemLongClickListener, TabFragment,
        LoaderManager.LoaderCallbacks<List<OrderInfo>>, AbsListView.OnScrollListener, IProgressView,
        View.OnClickListener, View.OnLongClickListener {
    /**
     * Created once, on the first onCreateLoader; until then it is null, which is why most
     * callbacks check it before use.
     */
    PlayOrderListViewAdapter mAdapter;
    SharedPreferences mPref;
    /**
     * The action mode that is open now, or null. It is cleared by onDestroyActionMode,
     * onBackPressed and hideMenu so a finished mode is never finished twice.
     */
    private ActionMode mMode;
    /**
     * The one pending delayed task that shows the control fragment again; it is removed before a
     * new one is posted, so at most one is queued.
     */
    Runnable mTask = null;
    /**
     * Shared per-row playback state (current position and id, progress, prefetch id), also passed
     * to the adapter so it can draw rows from it.
     */
    private ViewCache mViewcache;

    /**
     * Gives null when the fragment is detached (getActivity() is null, so instanceof fails) or
     * when the host does not implement ServiceBinderHolder.
     */
    private IMediaPlayerService getBinder() {
        if (getActivity() instanceof ServiceBinderHolder) {
            return ((ServiceBinderHolder) getActivity()).getBinder();
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Looked up once here, so the fragment tagged "tag_cache" must already be registered when
        // this fragment is created.
        mViewcache = (ViewCache)getFragmentManager().findFragmentByTag("tag_cache");
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.playorder_grid_view, container,
                false);
        DragListView list = (DragListView) root.findViewById(android.R.id.list);
        // Drops from the drag list come back through drop(from, to), which moves the row both
        // locally and in the service.
        list.setDropListener(this);
        list.setOnItemLongClickListener(this);
        // Scroll state changes drive the hiding and delayed re-showing of the control fragment.
        list.setOnScrollListener(this);

        root.findViewById(R.id.btnPlaylistOpen).setOnClickListener(this);
        root.findViewById(R.id.btnPlaylistSave).setOnClickListener(this);
        root.findViewById(R.id.btnPlaylistDelete).setOnClickListener(this);
        root.findViewById(R.id.btnPlaylistClear).setOnClickListener(this);

        // A long press on a toolbar button only shows a toast naming its action, as a tooltip.
        root.findViewById(R.id.btnPlaylistOpen).setOnLongClickListener(this);
        root.findViewById(R.id.btnPlaylistSave).setOnLongClickListener(this);
        root.findViewById(R.id.btnPlaylistDelete).setOnLongClickListener(this);
        root.findViewById(R.id.btnPlaylistClear).setOnLongClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout resource id doubles as the loader id; reload and getFragmentId use the same
        // value, so they stay tied to this one loader.
        getLoaderManager().initLoader(R.layout.playorder_grid_view, null,
                this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("PlayOrder.onResume");
        ((MainActivity) getActivity()).mPlayList = this;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void reload() {
        // Only restarts the loader once the adapter exists. Before the first onCreateLoader it
        // does nothing, and the first load comes from onActivityCreated.
        if (getActivity() != null) {
            if (mAdapter != null) {
                getLoaderManager().restartLoader(R.layout.playorder_grid_view,
                        null, this);
            }
        }
    }

    @Override
    public void changedMedia() {
        // Repaints the rows with their current data without reloading the queue from the service.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        OrderInfo oi = mAdapter.getItem(position);
        boolean ret = false;
        if (oi != null) {
            BaseActivity act = (BaseActivity) getActivity();
            // The callback is given the row position and mHandler, so a menu choice reaches
            // messageHandle with that position. The title shows the song and the subtitle the
            // playlist tab.
            mMode = act.startActionMode(new AnActionModeOfEpicProportions(
                    getActivity(), position, mHandler));
            mMode.setTitle(oi.title);
            mMode.setSubtitle(getString(R.string.lb_tab_playlist));
            // Returning true consumes the long press, so no item click follows it.
            ret = true;
        }
        return ret;
    }

    @Override
    protected void messageHandle(int what, final int selectedPosition) {
        OrderInfo oi = null;
        // The position was captured when the menu opened and the list may have shrunk since.
        // Positions past the end leave oi null, and then nothing happens.
        if (mAdapter.getCount() > selectedPosition) {
            oi = mAdapter.getItem(selectedPosition);
        }
        if (oi != null) {
            long mediaId = oi.id;
            final String title = oi.title;
            final String album = oi.album;
            final String artist = oi.artist;
            final String data = oi.data;
            final long duration = oi.duration;

            switch (what) {
            case 1000: { // rating
                // Entries whose id is negative have no rating dialog.
                if (mediaId >= 0) {
                    RatingDialog dlg = new RatingDialog(getActivity(), "song",
                            mediaId, mHandler);
                    dlg.show();
                }
                break;
            }
            case 1001: { // add artist
                // Passes the media id, duration and data path to ContentsUtils.playMedia along
                // with the service binder, then confirms with a toast.
                ContentsUtils.playMedia(getBinder(), mediaId, duration, data);
                Toast.makeText(getActivity(),
                        getString(R.string.txt_action_addartist),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 1003: { // info
                showInfoDialog(album, artist, title);
                break;
            }
            case 1005: { // delete cache
                // Removes the cached file for this data path, then sets the media row's cache_file
                // column to null so the row no longer points at it.
                ContentsUtils.clearMediaCache(getActivity(), data);
                ContentValues values = new ContentValues();
                values.put("cache_file", (String) null);
                getActivity()
                        .getContentResolver()
                        .update(ContentUris.withAppendedId(
                                MediaConsts.MEDIA_CONTENT_URI, mediaId),
                                values, null, null);
                // Repaints so the row drops any cached-file indication.
                datasetChanged();
                break;
            }
            case 1006: { // download
                DownloadHelper helper = new DownloadHelper(getActivity());
                try {
                    long downloadId = helper.enqueueMusic(mediaId, title, data);
                    // The toast appears only when enqueueMusic returns an id other than -1. A URL
                    // that cannot be built is logged and the action is dropped.
                    if (downloadId != -1) {
                        Toast.makeText(getActivity(),
                                getString(R.string.txt_action_download),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (MalformedURLException e) {
                    Logger.e("Create Uri failed.", e);
                }
                break;
            }
            case 1007: { // lyrics / detail
                LyricsDialog dlg = new LyricsDialog();
                Bundle b = new Bundle();
                // Both dialogs take the song title and artist as arguments and are shown under
                // their own fragment tags.
                b.putString("title", title);
                b.putString("artist", artist);
                dlg.setArguments(b);
                dlg.show(getFragmentManager(), "tag_wikipedia_dlg");
                break;
            }
            case 1008: { // youtube
                YoutubeSearchDialog dlg = new YoutubeSearchDialog();
                Bundle b = new Bundle();
                b.putString("title", title);
                b.putString("artist", artist);
                dlg.setArguments(b);
                dlg.show(getFragmentManager(), "tag_youtube_dlg");
                break;
            }
            case 1009: { // last.fm love
                // Duration is sent as its decimal string. For example, 215000 becomes "215000".
                ContentsUtils.lastfmLove(getActivity(), title, artist, album,
                        Long.toString(duration));
                break;
            }
            case 1010: { // last.fm ban
                ContentsUtils.lastfmBan(getActivity(), title, artist, album,
                        Long.toString(duration));
                break;
            }
            case 1011: { // remove from order list
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle(R.string.lb_confirm);
                builder.setMessage(String.format(
                        getString(R.string.fmt_remove_orderlist), title));
                // Copies oi into a final local so the dialog listener can refer to it.
                final OrderInfo info = oi;
                builder.setPositiveButton(R.string.lb_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The row is removed from the adapter at once. The service then
                                // removes the same position, after its contents key is cleared, as
                                // every queue edit in this class does first.
                                mAdapter.remove(info);
                                try {
                                    getBinder().setContentsKey(null);
                                    getBinder().remove(selectedPosition);
                                } catch (RemoteException e1) {
                                }
                            }
                        });
                builder.setNegativeButton(R.string.lb_cancel, null);
                builder.show();
                break;
            }
            case 1012: { // go to album
                // The album key is read from the media record by id. PlayActivity opens with
                // request code 10 only when a key is found.
                Hashtable<String, String> tbl = ContentsUtils.getMedia(
                        getActivity(), new String[] { "album_key" }, oi.id);
                String album_key = tbl.get("album_key");
                if (album_key != null) {
                    Intent intent = new Intent(getActivity(),
                            PlayActivity.class);
                    intent.putExtra("play.playlock", true);
                    intent.putExtra("play.albumkey", album_key);
                    getActivity().startActivityForResult(
                            intent,
                            10);
                }
                break;
            }
            case 1013: { // go to artist
                Intent intent = new Intent(getActivity(), SubListActivity.class);
                // Opens the artist list titled with this row's artist, with list.max set to -1.
                intent.putExtra("list.subtype",
                        "artistlist");
                intent.putExtra("list.title", artist);
                intent.putExtra("list.max", -1);
                startActivity(intent);
                break;
            }
            case 1014: { // tag edit
                Intent intent = new Intent(getActivity(), TagEditActivity.class);
                // Opens the tag editor with edit type 2 and the media id as a decimal string, with
                // request code 4 so the result comes back to the activity.
                intent.putExtra("key.edittype",
                        2);
                intent.putExtra("key.editkey",
                        Long.toString(mediaId));
                getActivity()
                        .startActivityForResult(intent, 4);
                break;
            }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        OrderInfo item = (OrderInfo) getListAdapter().getItem(position);
        if (item != null) {
            try {
                // Stops the player, moves the service to the tapped queue position and plays it.
                // The view cache then records the new position and media id so the rows can mark
                // the current song. Remote failures are ignored.
                getBinder().stop();
                getBinder().setPosition(position);
                getBinder().play();
                mViewcache.setCurrentPos(position);
                mViewcache.setCurrentId(item.id);
            } catch (RemoteException e) {
            }
        }
    }

    /** {@inheritDoc} */
    public void drop(int from, int to) {
        // A drop onto the same row, or with a negative index, is ignored.
        if (from != to && from >= 0 && to >= 0) {
            @SuppressWarnings("unchecked")
            ArrayAdapter<OrderInfo> adapter = (ArrayAdapter<OrderInfo>) getListAdapter();

            OrderInfo item = adapter.getItem(from);

            // Remove-then-insert treats `to` as an index in the shortened list. In [A,B,C,D,E],
            // moving from 1 to 3 removes B to give [A,C,D,E], then inserts at 3 to give
            // [A,C,D,B,E].
            adapter.remove(item);
            adapter.insert(item, to);

            try {
                // The local list is already updated. The service then gets the same from/to pair
                // so its queue keeps the same order.
                getBinder().setContentsKey(null);
                getBinder().drop(from, to);
            } catch (RemoteException e) {
            }
        }
    }

    public void release() {
    }

    @Override
    public int getFragmentId() {
        return R.layout.playorder_grid_view;
    }

    @Override
    public Loader<List<OrderInfo>> onCreateLoader(int id, Bundle args) {
        // The adapter starts with an empty list and is attached only once. Its touch listener
        // pauses row loading while a finger is down.
        if (mAdapter == null && getListView() != null) {
            mAdapter = new PlayOrderListViewAdapter(getActivity(),
                    new ArrayList<OrderInfo>(), mViewcache);
            setListAdapter(mAdapter);
            getListView().setOnTouchListener(
                    new FastOnTouchListener(new Handler(), mAdapter));
        }
        // The progress bar stays up until onLoadFinished or onLoaderReset hides it.
        showProgressBar();
        OrderInfoLoader l = new OrderInfoLoader(this);
        return l;
    }

    @Override
    public void onLoadFinished(Loader<List<OrderInfo>> loader,
            List<OrderInfo> data) {
        hideProgressBar();

        if (mAdapter != null) {
            // Replaces the whole list with the freshly loaded queue.
            mAdapter.setData(data);

            IMediaPlayerService binder = getBinder();
            if (binder != null) {
                try {
                    // Scrolls so the service's current queue position is the top row, but only
                    // while the fragment is visible.
                    int position = binder.getPosition();
                    if (isVisible()) {
                        getListView().setSelectionFromTop(position, 0);
                    }
                } catch (RemoteException e) {
                }
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<List<OrderInfo>> loader) {
        hideProgressBar();
        if (mAdapter != null) {
            // Empties the adapter when the loader's data is no longer valid.
            mAdapter.setData(null);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void startProgress(final long max) {
        if (mAdapter != null) {
            // The work is posted to mHandler, so the view cache update and repaint run on that
            // handler's thread after this call returns.
            mHandler.post(new Runnable() {
                public void run() {
                    mViewcache.startProgress(max);

                    IMediaPlayerService binder = getBinder();
                    if (binder != null) {
                        try {
                            // Records which media the service is fetching ahead, so the adapter
                            // can show it. A remote failure leaves the old value.
                            mViewcache.setPrefetchId(binder.getPrefetchId());
                        } catch (RemoteException e) {
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /** {@inheritDoc} */
    @Override
    public void stopProgress() {
        if (mAdapter != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mViewcache.stopProgress();

                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /** {@inheritDoc} */
    @Override
    public void progress(final long pos, final long max) {
        if (mAdapter != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mViewcache.progress(pos, max);

                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Logger.d("onScrollStateChanged:" + scrollState);
        // A hide time of zero or less turns off the hide/show behaviour entirely.
        long time = Funcs.getHideTime(mPref);
        if (time > 0) {
            // When a finger starts a scroll, any pending re-show is cancelled and the controls are
            // hidden at once.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                if (mTask != null) {
                    mHandler.removeCallbacks(mTask);
                    mTask = null;
                }
                if (getFragmentManager() != null) {
                    ControlFragment control = (ControlFragment) getFragmentManager()
                            .findFragmentByTag("tag_control");
                    if (control != null) {
                        control.hideControl(false);
                    }
                }
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (mTask != null) {
                    mHandler.removeCallbacks(mTask);
                    mTask = null;
                }
                mTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (getFragmentManager() != null) {
                                ControlFragment control = (ControlFragment) getFragmentManager()
                                        .findFragmentByTag(
                                                "tag_control");
                                if (control != null) {
                                    control.showControl(false);
                                }
                            }
                        } finally {
                            // Cleared in finally so a later scroll never tries to remove a task
                            // that has already run.
                            mTask = null;
                        }
                    }
                };
                mHandler.postDelayed(mTask, time);
            }
        }
    }

    /**
     * The long-press action mode for one queue row, built on the shared media content callback
     * with the row index and handler.
     */
    private final class AnActionModeOfEpicProportions extends
            MediaContentActionCallback {
        public AnActionModeOfEpicProportions(Context context,
                int selectedIndex, Handler handler) {
            super(context, selectedIndex, handler);
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Forgets the mode once it closes, so onBackPressed and hideMenu see no open mode.
            mMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Six items (remove, artist, album, rating, web, edit) are always added. Last.fm
            // love/ban and clear cache are added only when their conditions hold below.
            MenuItem item = menu.add(getString(R.string.sub_mnu_remove));
            item.setIcon(R.drawable.ic_menu_delete);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(getString(R.string.sub_mnu_artist));
            item.setIcon(R.drawable.ic_menu_btn_artist);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(getString(R.string.sub_mnu_album));
            item.setIcon(R.drawable.ic_menu_album);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(getString(R.string.sub_mnu_rating));
            item.setIcon(R.drawable.ic_menu_star);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(getString(R.string.txt_web_more));
            item.setIcon(R.drawable.ic_menu_wikipedia);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(getString(R.string.sub_mnu_edit));
            item.setIcon(R.drawable.ic_menu_strenc);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // Love and ban appear only when the key.useLastFM preference is on.
            boolean b = mPref.getBoolean("key.useLastFM", false);
            if (b) {
                item = menu.add(getString(R.string.sub_mnu_love));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                item = menu.add(getString(R.string.sub_mnu_ban));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            // The clear-cache item appears only when ContentsUtils.isSDCard reports false for
            // these preferences.
            if (!ContentsUtils.isSDCard(mPref)) {
                item = menu.add(getString(R.string.sub_mnu_clearcache));
                item.setIcon(R.drawable.ic_menu_refresh);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            return true;
        }
    }

    /**
     * Builds the list of queue entries from the service off the UI thread. It keeps a reference to
     * the fragment so it can reach the host activity's binder.
     */
    static class OrderInfoLoader extends AsyncTaskLoader<List<OrderInfo>> {
        ArrayList<OrderInfo> mFiles;
        PlayOrderListViewFragment fargment;

        public OrderInfoLoader(PlayOrderListViewFragment fargment) {
            super(fargment.getActivity());
            this.fargment = fargment;
        }

        private IMediaPlayerService getBinder() {
            if (fargment.getActivity() instanceof ServiceBinderHolder) {
                return ((ServiceBinderHolder) fargment.getActivity())
                        .getBinder();
            }
            return null;
        }

        @Override
        public List<OrderInfo> loadInBackground() {
            IMediaPlayerService binder = getBinder();
            mFiles = new ArrayList<OrderInfo>();
            if (binder != null) {
                try {
                    long[] ids = binder.getList();
                    OrderInfo inf = null;
                    // index records each entry's queue position, and the service is later
                    // addressed by that position.
                    for (int i = 0; i < ids.length; i++) {
                        inf = new OrderInfo();
                        inf.id = ids[i];
                        inf.index = i;
                        // For ids of zero or below, title, album, artist and duration are read
                        // from the service by queue index. Other entries stay with only id and
                        // index, with loaded left unset.
                        if (inf.id <= 0) {
                            String[] values = binder.getMediaD(inf.index);
                            if (values != null) {
                                inf.title = values[0];
                                inf.album = values[1];
                                inf.artist = values[2];
                                // values[3] is duration text and is turned into a long by
                                // Funcs.parseLong.
                                inf.duration = Funcs.parseLong(values[3]);
                                inf.loaded = true;
                            }
                        }
                        mFiles.add(inf);
                    }
                } catch (RemoteException e) {
                }
            }

            // With no binder the list is empty. If a remote call fails mid-loop, only the entries
            // added before the failure are returned.
            return mFiles;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Forces a new load on every start, so the queue is never served from an earlier
            // result.
            forceLoad();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean ret = false;
        // Returns true, consuming Back, only when it had an action mode to close.
        if (mMode != null) {
            mMode.finish();
            mMode = null;
            ret = true;
        }
        return ret;
    }

    @Override
    public void selectSort() {
    }

    @Override
    protected void hideMenu() {
        if (mMode != null) {
            mMode.finish();
            mMode = null;
        }
    }

    @Override
    protected void addRow(Object[] values) {

    }

    @Override
    protected void datasetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pauses the adapter's row loading while a finger is on the list, then resumes it and repaints
     * once the touch ends.
     */
    public class FastOnTouchListener implements View.OnTouchListener {
        Handler handler;
        PlayOrderListViewAdapter adapter;

        public FastOnTouchListener(Handler handler,
                PlayOrderListViewAdapter adapter) {
            this.handler = handler;
            this.adapter = adapter;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                adapter.setLoadSkip(true);
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                // On release or cancel, loading is turned back on and a repaint is posted, so rows
                // skipped during the touch get filled in.
                adapter.setLoadSkip(false);
                handler.post(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            // Returning false lets the list still handle its own scrolling, clicks and drags.
            return false;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnPlaylistOpen: {
            procPlaylistOpen();
            break;
        }
        case R.id.btnPlaylistSave: {
            procPlaylistSave();
            break;
        }
        case R.id.btnPlaylistDelete: {
            procPlaylistDelete();
            break;
        }
        case R.id.btnPlaylistClear: {
            procPlaylistClear();
            break;
        }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Each of the four toolbar buttons consumes the long press. Any other view returns false.
        boolean ret = true;
        switch (v.getId()) {
        case R.id.btnPlaylistOpen: {
            Toast.makeText(getActivity(),
                    getString(R.string.playlist_btn_open), Toast.LENGTH_SHORT)
                    .show();
            break;
        }
        case R.id.btnPlaylistSave: {
            Toast.makeText(getActivity(),
                    getString(R.string.playlist_btn_save), Toast.LENGTH_SHORT)
                    .show();
            break;
        }
        case R.id.btnPlaylistDelete: {
            Toast.makeText(getActivity(),
                    getString(R.string.playlist_btn_delete), Toast.LENGTH_SHORT)
                    .show();
            break;
        }
        case R.id.btnPlaylistClear: {
            Toast.makeText(getActivity(),
                    getString(R.string.playlist_btn_clear), Toast.LENGTH_SHORT)
                    .show();
            break;
        }
        default:
            ret = false;
            break;
        }
        return ret;
    }

    private void procPlaylistOpen() {
        OpenPlaylistDialog dlg = new OpenPlaylistDialog();
        dlg.show(getFragmentManager(), "playlist.dlg");
    }

    private void procPlaylistSave() {
        IMediaPlayerService binder = getBinder();
        if (binder != null) {
            try {
                // Hands the service's current id list to the save dialog under the "playlist"
                // argument. A remote failure is logged and no dialog appears.
                long[] ids = binder.getList();
                SavePlaylistDialog dlg = new SavePlaylistDialog();
                Bundle b = new Bundle();
                b.putLongArray("playlist", ids);
                dlg.setArguments(b);
                dlg.show(getFragmentManager(), "tag_rating_dlg");
            } catch (RemoteException e) {
                Logger.e("mnu_save_playlist", e);
            }
        }
    }

    private void procPlaylistDelete() {
        DeletePlaylistDialog dlg = new DeletePlaylistDialog();
        dlg.show(getFragmentManager(), "playlist.dlg");
    }

    private void procPlaylistClear() {
        IMediaPlayerService binder = getBinder();
        // Does nothing when no binder is available. Otherwise the contents key is cleared and the
        // service queue is emptied; the visible list is not reloaded here.
        if (binder != null) {
            try {
                getBinder().setContentsKey(null);
                getBinder().clear();
            } catch (RemoteException e) {
            }
        }
    }
}
