/*
 * Shows the device's albums in a grid, loading them with a CursorLoader from the album content URI
 * in a sort order kept in preferences. When the no-cache preference is on, each finished load is
 * copied into an in-memory MatrixCursor. Further pages of 20 rows are then fetched on a background
 * task whenever the grid is scrolled to its last item, and each row is posted to the shared
 * handler as message 2002; addRow appends a row to that same cursor. A long press opens an action
 * mode, and messageHandle acts on a numeric code for the album at the chosen position. Scroll
 * state also hides the control fragment during a touch scroll and shows it again after a
 * preference-set delay. The fields mcur, getall, loadtask and mTask carry state between the loader
 * callbacks, the scroll listener and the background task.
 */
package jp.co.melvovo.android.localplayer.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.AlbumartActivity;
import jp.co.melvovo.android.localplayer.BaseActivity;
import jp.co.melvovo.android.localplayer.PlayActivity;
import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.SubListActivity;
import jp.co.melvovo.android.localplayer.TabFragment;
import jp.co.melvovo.android.localplayer.TagEditActivity;
import jp.co.melvovo.android.localplayer.consts.MediaConsts;
import jp.co.melvovo.android.localplayer.core.ContentManager;
import jp.co.melvovo.android.localplayer.core.ContextMenuFragment;
import jp.co.melvovo.android.localplayer.core.FastOnTouchListener;
import jp.co.melvovo.android.localplayer.core.ForceSizeChangeGridView;
import jp.co.melvovo.android.localplayer.core.GridFragment;
import jp.co.melvovo.android.localplayer.core.ServiceBinderHolder;
import jp.co.melvovo.android.localplayer.provider.ContentsUtils;
import jp.co.melvovo.android.localplayer.provider.DownloadHelper;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerService;
import jp.co.melvovo.android.localplayer.ui.dialog.RatingDialog;
import jp.co.melvovo.android.localplayer.util.FragmentUtil;
import jp.co.melvovo.android.localplayer.util.Funcs;
import jp.co.melvovo.android.localplayer.util.Logger;
import jp.co.melvovo.android.localplayer.util.ViewCache;

public class AlbumGridViewFragment extends GridFragment implements
        ContentManager, AdapterView.OnItemLongClickListener, TabFragment,
        LoaderCallbacks<Cursor>, ContextMenuFragment, OnScrollListener {
    /**
     * Key under which onPause saves the grid's scroll state.
     */
    private final String RESTOREKEY = "AlbumGridViewFragment";
    /**
     * Preference key for the sort mode: 0 sorts by album, 1 (the default) by artist, 2 by year;
     * selectSort cycles it and getSort turns it into a query order.
     */
    private final String SORTKEY = "albumview.sort";
    AlbumGridViewAdapter mAdapter;

    private ViewCache viewcache;
    private ActionMode mMode;
    private String mTitle;
    ForceSizeChangeGridView mListView;
    SharedPreferences mPref;
    /**
     * In-memory copy of the loaded albums, used only in no-cache mode; later pages are appended to
     * it through addRow, and it is set to null on loader reset so later appends are dropped.
     */
    MatrixCursor mcur;
    /**
     * Read once in onCreateView from the no-cache preference; onScroll fetches more pages only
     * while it is true.
     */
    boolean isReadFooter;
    /**
     * Pending delayed runnable that shows the control fragment again; kept so the next scroll can
     * cancel it before it runs.
     */
    Runnable mTask = null;
    /**
     * Non-null while a page fetch is running, so onScroll never starts a second one; the task's
     * finally block sets it back to null.
     */
    AsyncTask<Void, Void, Void> loadtask = null;
    /**
     * True once no further page can be read; saved and restored with the instance state and reset
     * to false each time a loader is created.
     */
    boolean getall = false;

    /**
     * Projection for the paged queries in onScroll; values are matched to mcur's columns by name,
     * so the index comments are only a guide.
     */
    public static final String[] fetchcols = { "_id", //0
            "album", //1
            "album_key", //2
            "album_art", //3
            "minyear", //4
            "maxyear", //5
            "numsongs", //6
            "artist", //7
            "date_added", //8
            "date_modified", //9
    };

    /**
     * Column name chosen by getSort when the loader is created, and handed to the adapter when the
     * load finishes.
     */
    String sort_cname;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        FragmentManager fm = getFragmentManager();

        // The cache is the fragment tagged "tag_cache"; this is null if no such fragment has been
        // added, and it is passed as is to the adapter.
        viewcache = (ViewCache) fm.findFragmentByTag("tag_cache");

        // Restores getall so a recreated fragment does not resume paging after all rows have
        // already been read.
        if (savedInstanceState != null) {
            getall = savedInstanceState.getBoolean("getall");
        }

    }
    
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("getall", getall);
    }

    /**
     * Returns null when the host activity is not a ServiceBinderHolder, or when the fragment is
     * detached and getActivity gives null; the playback calls below receive that null as is.
     */
    private IMediaPlayerService getBinder() {
        if (this.getActivity() instanceof ServiceBinderHolder) {
            return ((ServiceBinderHolder) this.getActivity()).getBinder();
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.albumart_grid_view, container,
                false);
        // The layout's android.R.id.list view must be a ForceSizeChangeGridView, or this cast
        // throws.
        mListView = (ForceSizeChangeGridView) root
                .findViewById(android.R.id.list);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnScrollListener(this);
        // Plain item clicks are forwarded to onListItemClick together with the fragment's grid.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                onListItemClick(getGridView(), arg1, arg2, arg3);
            }
        });
        // The no-cache preference is read only when the view is created, so paging keeps this
        // value until the view is recreated, although onLoadFinished checks the preference again
        // on each load.
        isReadFooter = ContentsUtils.isNoCacheAction(mPref);
        
        return root;
    }

    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);
        // The loader id is the layout resource id from getFragmentId, the same id that reload,
        // selectSort and onDestroy use.
        getLoaderManager().initLoader(this.getFragmentId(), null, this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // Request code 4 is the tag-edit request; it calls changedMedia, which does nothing in
        // this class.
        if (requestCode == 4) {
            changedMedia();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the grid's scroll state under RESTOREKEY.
        FragmentUtil.saveState(getActivity(), getGridView(), RESTOREKEY);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(this.getFragmentId());
    }

    /**
     * Opens the action mode only when a row exists at the position, passing that position and
     * mHandler to the callback; returning true consumes the long press so no click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
        Cursor cur = (Cursor) mAdapter.getItem(position);
        boolean bret = false;
        if (cur != null) {
            BaseActivity act = (BaseActivity) this.getActivity();
            mMode = act
                    .startActionMode(new AnActionModeOfEpicProportions(getActivity(), position, mHandler));
            mTitle = cur.getString(cur
                    .getColumnIndex("album"));
            mMode.setTitle(mTitle);
            mMode.setSubtitle(getString(R.string.lb_tab_albums));
            bret = true;
        }
        return bret;
    }
    
    
    /**
     * Reads the album again from the adapter at the given position, then acts on the code; unknown
     * codes and positions with no row do nothing.
     */
    @Override
    protected void messageHandle(int msg, int position) {
        Cursor cur = (Cursor) mAdapter.getItem(position);
        if (cur != null) {
            long album_id = cur.getLong(cur
                    .getColumnIndex("_id"));
            String album_key = cur.getString(cur
                    .getColumnIndex("album_key"));
            switch (msg) {
            // Code 1000 opens a rating dialog for this album's _id.
            case 1000: {
                RatingDialog dlg = new RatingDialog(
                        getActivity(),
                        "album",
                        album_id, mHandler);
                dlg.show();
            }
                break;
            // Code 1001 starts playing the album through the service binder; it shows the same
            // toast text as 1002.
            case 1001: {
                ContentsUtils.playAlbum(getBinder(), (BaseActivity)getActivity(),
                        album_key);
                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.txt_action_addalbum),
                        Toast.LENGTH_SHORT).show();
            }
                break;
            // Code 1002 adds the album to the play order instead of replacing what is playing.
            case 1002: {
                ContentsUtils.addOrderAlbum(getBinder(), getActivity(),
                        album_key);
                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.txt_action_addalbum),
                        Toast.LENGTH_SHORT).show();
            }
                break;
            // Code 1003 opens the info dialog for the album's artist, and skips it when the artist
            // is null.
            case 1003: {
                String artist = cur.getString(cur
                        .getColumnIndex("artist"));
                if (artist != null) {
                    showInfoDialog(null, artist, null);
                }
            }
                break;
            // Code 1004 opens the album art screen for this album_key.
            case 1004: {
                Intent intent = new Intent(getActivity(),
                        AlbumartActivity.class);
                intent.putExtra("album_key", album_key);
                getActivity().startActivity(intent);
            }
                break;
            // Code 1005 clears the album's cache, then sets init_flg to 0 on the album row; reload
            // runs in finally, so the grid is reloaded even if the update throws.
            case 1005: {
                Cursor curtmp = null;
                try {
                    ContentsUtils.clearAlbumCache(getActivity(), album_key);
                    ContentValues values = new ContentValues();
                    values.put("init_flg", 0);
                    Uri uri = ContentUris.withAppendedId(MediaConsts.ALBUM_CONTENT_URI,
                            album_id);
                    getActivity().getContentResolver().update(uri, values, null, null);
                } finally {
                    if (curtmp != null) {
                        curtmp.close();
                    }
                    reload();
                }
            }
            break;
            // Code 1006 queues every track of the album for download in track order; the toast
            // counter only counts tracks that enqueueMusic accepted, so with three tracks where
            // the second returns -1 the toasts read (1) and (2).
            case 1006: {
                DownloadHelper dlhelp = new DownloadHelper(getActivity());
                Cursor curtmp = null;
                try {
                    try {
                        curtmp = getActivity().getContentResolver()
                                .query(MediaConsts.MEDIA_CONTENT_URI, null, "album_key = ?", new String[]{album_key}, "track");
                        if (curtmp != null && curtmp.moveToFirst()) {
                            int count = 0;
                            do {
                                long id = curtmp.getLong(curtmp.getColumnIndex("_id"));
                                String file = curtmp.getString(curtmp.getColumnIndex("_data"));
                                String title = curtmp.getString(curtmp.getColumnIndex("title"));
                                long ret = dlhelp.enqueueMusic(id, title, file);
                                if (ret != -1) {
                                    Toast.makeText(getActivity(),
                                            getActivity().getString(R.string.txt_action_download) + "(" + (++count) + ")",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } while (curtmp.moveToNext());
                        }
                    } catch (MalformedURLException e) {
                        // A MalformedURLException stops the loop, so the tracks after the failing
                        // one are not queued; the cursor is still closed in the outer finally.
                        Logger.e("Create Uri failed.", e);
                    }
                } finally {
                    if (curtmp != null) {
                        curtmp.close();
                    }
                }
            }
                break;
            // Code 1013 opens the artist list titled with the album's artist, with list.max set to
            // -1.
            case 1013:
                String artist = cur.getString(cur.getColumnIndex("artist"));
                Intent intent = new Intent(getActivity(),
                        SubListActivity.class);
                intent.putExtra("list.subtype",
                        "artistlist");
                intent.putExtra("list.title",
                        artist);
                intent.putExtra("list.max", -1);
                startActivity(intent);
                break;
            // Code 1014 opens the tag editor for the album (edit type 0) with request code 4,
            // started through the activity.
            case 1014: {
                Intent iedit = new Intent(getActivity(), TagEditActivity.class);
                iedit.putExtra("key.edittype", 0);
                iedit.putExtra("key.editkey", album_key);
                getActivity().startActivityForResult(iedit, 4);
            }
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * When key.autoPlay is on, the album first replaces the current play queue; the play screen is
     * then opened for the album in either case, with request code 5.
     */
    @Override
    public void onListItemClick(GridView l, View v, int position, long id) {
        Cursor cur = (Cursor) this.getListAdapter().getItem(position);
        if (cur != null) {
            String album_key = cur.getString(cur
                    .getColumnIndex("album_key"));
            if (mPref.getBoolean("key.autoPlay", false)) {
                ContentsUtils.playAlbumReplace(getBinder(), (BaseActivity)getActivity(),
                        album_key);
            }
            Intent intent = new Intent(getActivity(),
                    PlayActivity.class);
            intent.putExtra("play.playlock", true);
            intent.putExtra("play.albumkey", album_key);
            getActivity().startActivityForResult(intent,
                    5);
        }
    }

    @Override
    public void reload() {
        getLoaderManager().restartLoader(getFragmentId(), null, this);
    }

    @Override
    public void changedMedia() {
    }

    @Override
    public void release() {
    }

    @Override
    public int getFragmentId() {
        return R.layout.albumart_grid_view;
    }

    /**
     * Advances the sort mode by one and wraps it after 2: stored 1 becomes 2 (year), and stored 2
     * becomes 3, which is reset to 0 (album).
     */
    @Override
    public void selectSort() {
        int sort = mPref.getInt(SORTKEY, 1);
        sort++;
        if (sort > 2) {
            sort = 0;
        }

        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(SORTKEY, sort);
        // The new value is committed before the restart, so getSort in onCreateLoader already
        // reads it.
        editor.commit();

        getLoaderManager().restartLoader(getFragmentId(), null, this);

        String msg = "";
        if (sort == 0) {
            msg = getString(R.string.lb_sort_album);
        } else if (sort == 1) {
            msg = getString(R.string.lb_sort_artist);
        } else {
            msg = getString(R.string.lb_sort_year);
        }
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    // ---LOADER

    private String[] getSort() {
        // Returns {column name for the adapter, ORDER BY clause}; mode 1 gives
        // "artist,minyear,album" with column artist, and any value outside 0 to 2 gives a null
        // order with column album.
        int sort = mPref.getInt(SORTKEY, 1);
        String sortorder = null;
        String cname = "album";
        if (sort == 0) {
            sortorder = "album";
        } else if (sort == 1) {
            sortorder = "artist";
            sortorder += "," + "minyear";
            sortorder += "," + "album";
            cname = "artist";
        } else if (sort == 2) {
            sortorder = "minyear";
        }
        return new String[] { cname, sortorder };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The first call creates the adapter, the fast touch listener and the handler's adapter
        // link; later calls detach the adapter's current cursor and close it before the new query.
        String[] sortname = getSort();
        if (mAdapter == null) {
            mAdapter = new AlbumGridViewAdapter(
                    getActivity(), null,
                    viewcache, sortname[0]);
            this.getGridView().setOnTouchListener(
                    new FastOnTouchListener(new Handler(), mAdapter));
            setListAdapter(mAdapter);
            mHandler.setAdapter(mAdapter);
        } else {
            Cursor cur = mAdapter.swapCursor(null);
            if (cur != null) {
                cur.close();
            }
        }
        sort_cname = sortname[0];
        getall = false;
        showProgressBar();
        // A null projection and selection fetch every column of every album, in the order from
        // getSort.
        return new CursorLoader(getActivity(), MediaConsts.ALBUM_CONTENT_URI, null,
                null, null, sortname[1]);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            hideProgressBar();
            if (mAdapter != null) {
                mAdapter.setCname(sort_cname);
                if (ContentsUtils.isNoCacheAction(mPref)) {
                    if (data != null && !data.isClosed()) {
                        int count = data.getCount();
                        try {
                            mcur = new MatrixCursor(
                                    data.getColumnNames(), data.getCount());
                            if (count > 0) {
                                data.moveToFirst();
                                do {
                                    ArrayList<Object> row = new ArrayList<Object>();
                                    for (int i = 0; i < mcur.getColumnCount(); i++) {
                                        if ("numsongs".equals(mcur
                                                .getColumnName(i))) {
                                            // numsongs is the only column kept as an int; every
                                            // other column is copied as a string.
                                            row.add(data.getInt(i));
                                        } else {
                                            row.add(data.getString(i));
                                        }
                                    }
                                    mcur.addRow(row.toArray(new Object[row
                                            .size()]));
                                } while (data.moveToNext());
                                // The swap happens only when rows were copied; with zero rows the
                                // adapter keeps the null cursor set in onCreateLoader, while mcur
                                // still holds the empty copy.
                                mAdapter.swapCursor(mcur);
                            }
                        } finally {
                            // Fewer than 20 rows means there is nothing more to page, so getall is
                            // set; with 35 rows getall stays false and the next page starts at
                            // offset 35.
                            if (count < 20) {
                                invisibleProgressBar();
                            }
                            if (data != null) {
                                data.close();
                            }
                        }
                    }
                } else {
                    mAdapter.swapCursor(data);
                    invisibleProgressBar();
                }
            }
        } finally {
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        hideProgressBar();
        mcur = null;
    }

    /**
     * Marks every row as read so onScroll stops paging, and sends message 2004 to the handler.
     */
    private void invisibleProgressBar() {
        getall = true;
        mHandler.sendEmptyMessage(2004);
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Fetches more rows only when an adapter exists, no fetch is running, paging is enabled
        // and not everything is read yet.
        if (mAdapter != null && loadtask == null && isReadFooter && !getall) {
            // True when the last item is on screen: with 40 items, 32 as the first visible and 8
            // visible, 32 + 8 = 40 starts a fetch.
            if (totalItemCount > 0
                    && (totalItemCount == firstVisibleItem + visibleItemCount)) {
                // The adapter's current row count is used as the offset of the next page.
                final int current = mAdapter.getCount();
                if (current > 0) {
                    loadtask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Cursor cur = null;
                            try {
                                mHandler.sendEmptyMessage(2003);
                                
                                // The selection and its two arguments carry the page size 20 and
                                // the offset; how they limit the result depends on the provider
                                // behind ALBUM_CONTENT_URI.
                                cur = (Cursor) getActivity().getContentResolver().query(
                                        MediaConsts.ALBUM_CONTENT_URI,
                                        fetchcols, "LIMIT ? AND OFFSET ?",
                                        new String[] { Integer.toString(20), Long.toString(current) } , null);
                                if (cur == null) {
                                    return null;
                                }
                                int count = cur.getCount();
                                // Each value is looked up by mcur's column name, and columns the
                                // result lacks are skipped; nothing is read when mcur is null.
                                if (mcur != null && count > 0) {
                                    cur.moveToFirst();
                                    do {
                                        ArrayList<Object> row = new ArrayList<Object>();
                                        for (int i = 0; i < mcur.getColumnCount(); i++) {
                                            String colname = mcur.getColumnName(i);
                                            int colidx = cur.getColumnIndex(colname);
                                            if (colidx != -1) {
                                                if ("numsongs".equals(colname)) {
                                                    row.add(cur.getInt(colidx));
                                                } else {
                                                    row.add(cur.getString(colidx));
                                                }
                                            }
                                        }
                                        // Each row is posted as message 2002 with the row array as
                                        // its object, instead of being added to mcur from this
                                        // background thread.
                                        mHandler.sendMessage(mHandler.obtainMessage(
                                                2002, row
                                                    .toArray(new Object[row
                                                            .size()])));
                                    } while (cur.moveToNext());
                                    // A short page (fewer than 20 rows) or an empty one means the
                                    // end was reached, so paging is switched off.
                                    if (count < 20) {
                                        invisibleProgressBar();
                                    }
                                    
                                } else if (count < 1) {
                                    invisibleProgressBar();
                                    
                                }
                            } finally {
                                mHandler.sendEmptyMessage(2004);
                                if (cur != null) {
                                    cur.close();
                                }
                                mHandler.sendEmptyMessage(2001);
                                loadtask = null;
                            }
                            return null;
                        }
                    };
                    loadtask.execute((Void) null);
                }
            }
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Logger.d("onScrollStateChanged:" + scrollState);
        // A hide time of zero or less turns this behaviour off; otherwise it is the delay, in
        // milliseconds, before the control is shown again.
        long hidetime = Funcs.getHideTime(mPref);
        if (hidetime > 0) {
            // A touch scroll cancels any pending show and hides the control at once; fling scrolls
            // change nothing.
            if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                if (mTask != null) {
                    mHandler.removeCallbacks(mTask);
                    mTask = null;
                }
                FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    ControlFragment control = (ControlFragment) manager
                            .findFragmentByTag("tag_control");
                    if (control != null) {
                        control.hideControl(false);
                    }
                }
            } else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                if (mTask != null) {
                    mHandler.removeCallbacks(mTask);
                    mTask = null;
                }
                mTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FragmentManager manager = getFragmentManager();
                            if (manager != null) {
                                ControlFragment control = (ControlFragment) manager
                                        .findFragmentByTag("tag_control");
                                if (control != null) {
                                    control.showControl(false);
                                }
                            }
                        } finally {
                            // The runnable clears mTask itself, so a later scroll does not try to
                            // cancel a task that has already run.
                            mTask = null;
                        }
                    }
                };
                mHandler.postDelayed(mTask, hidetime);
            }
        }
    }
    
    @Override
    public boolean onBackPressed() {
        boolean rc = false;
        if (mMode != null) {
            mMode.finish();
            mMode = null;
            rc = true;
        }
        return rc;
    }

    @Override
    protected void datasetChanged() {
        mAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void addRow(Object[] row) {
        if (mcur != null) {
            mcur.addRow(row);
        }
    }
    
    @Override
    protected void hideMenu() {
        if (mMode != null) {
            mMode.finish();
            mMode = null;
        }
    }

    /** アクションメニュー */
    private final class AnActionModeOfEpicProportions extends MediaContentActionCallback {
        public AnActionModeOfEpicProportions(Context context, int selectIndex, Handler handler) {
            super(context, selectIndex, handler);
        }

        /**
         * Clears mMode so that onBackPressed and hideMenu do not finish a mode that has already
         * ended.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(getString(R.string.sub_mnu_order)).setIcon(
                    R.drawable.ic_menu_btn_add).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(getString(R.string.sub_mnu_artist)).setIcon(
                    R.drawable.ic_menu_btn_artist).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(getString(R.string.sub_mnu_rating)).setIcon(
                    R.drawable.ic_menu_star).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(getString(R.string.txt_web_more)).setIcon(
                    R.drawable.ic_menu_wikipedia).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(getString(R.string.sub_mnu_edit)).setIcon(
                    R.drawable.ic_menu_strenc).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (!ContentsUtils.isSDCard(mPref)) {
                menu.add(getString(R.string.sub_mnu_clearcache)).setIcon(
                        R.drawable.ic_menu_delete).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            return true;
        }
    }

}
