/*
 * Searches the device media library for a typed query and shows matching albums, artists and songs
 * in one list. A search intent's query text goes to SearchItemLoader, which runs three substring
 * queries off the main thread and flattens the results into header rows followed by their items.
 * onLoadFinished copies that list into SearchItemAdapter, which draws header rows differently and
 * disables them. Tapping a row either hands it to the bound media player service through
 * ContentsUtils or opens another screen. The service is started and bound in onCreate and unbound
 * in onDestroy when mBinder is set.
 */
package jp.co.melvovo.android.localplayer;

import static jp.co.melvovo.android.localplayer.util.bean.SearchItem.ITEM_TYPE.ALBUM;
import static jp.co.melvovo.android.localplayer.util.bean.SearchItem.ITEM_TYPE.ARTIST;
import static jp.co.melvovo.android.localplayer.util.bean.SearchItem.ITEM_TYPE.GROUP;
import static jp.co.melvovo.android.localplayer.util.bean.SearchItem.ITEM_TYPE.SONG;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.melvovo.android.localplayer.consts.MediaConsts;
import jp.co.melvovo.android.localplayer.core.ContentManager;
import jp.co.melvovo.android.localplayer.provider.ContentsUtils;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerServiceCallback;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.SdCardAccessHelper;
import jp.co.melvovo.android.localplayer.util.ThemeHelper;
import jp.co.melvovo.android.localplayer.util.ViewCache;
import jp.co.melvovo.android.localplayer.util.bean.SearchItem;

/**
 * Acts as its own loader callback and list click listener, so loading, display and click handling
 * all share mAdapter and mBinder.
 */
public class SearchActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<List<SearchItem>>,
        AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener {
    private ListView mListView;
    /**
     * Holds its own copy of the rows last delivered by the loader; onItemClick reads rows back
     * from it by position.
     */
    private SearchItemAdapter mAdapter;
    private SharedPreferences mPref;

    /**
     * Last query received, written by both onCreate and onNewIntent.
     */
    private String mSearchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme
        new ThemeHelper().selectTheme(this);

        // Theme selection runs before super.onCreate and setContentView, so it is in place before
        // the layout is inflated.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_list_view);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Starts empty; rows appear only after onLoadFinished, and stay empty if the activity was
        // not opened with a search intent.
        mAdapter = new SearchItemAdapter(this, new ArrayList<SearchItem>());

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);

        // Only ACTION_SEARCH starts a load; any other launch shows an empty list.
        if (getIntent() != null
                && Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            mSearchText = getIntent().getStringExtra(SearchManager.QUERY);
            Bundle arg = new Bundle();
            arg.putString("filterText", mSearchText);
            // The layout id doubles as the loader id. initLoader reuses an existing loader with
            // this id, for example after a rotation, and then ignores the new args.
            getSupportLoaderManager().initLoader(R.layout.search_list_view, arg, this);
        }

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Starting the service before binding keeps it running as a started service even after
        // this activity unbinds.
        Intent intent = new Intent(this, MediaPlayerService.class);
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // サービスのバインド解除
        if (mBinder != null) {
            unbindService(mConnection);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A second search delivered to this instance uses restartLoader, which drops the old
        // loader and its cached list and queries again with the new text.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            mSearchText = intent.getStringExtra(SearchManager.QUERY);
            Bundle arg = new Bundle();
            arg.putString("filterText", mSearchText);
            getSupportLoaderManager().restartLoader(R.layout.search_list_view, arg, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Header rows cannot arrive here because isEnabled returns false for them, so item is
        // always an album, artist or song.
        SearchItem item = mAdapter.getItem(position);

        if (item.type == SearchItem.ITEM_TYPE.ALBUM) {
            // With the "key.autoPlay" preference on (default off), the album plays at once and the
            // search screen closes. Otherwise PlayActivity opens with the album key and the play
            // lock flag set.
            if (mPref.getBoolean("key.autoPlay", false)) {
                ContentsUtils.playAlbum(mBinder, this, item.albumKey);
                finish();
            } else {
                Intent intent = new Intent(this, PlayActivity.class);
                intent.putExtra("play.playlock", true);
                intent.putExtra("play.albumkey", item.albumKey);
                startActivity(intent);
            }

        } else if (item.type == SearchItem.ITEM_TYPE.ARTIST) {
            // Same choice as for albums. The browse path passes the artist name, track count and
            // artist key to SubListActivity as a title, a maximum and a position key.
            if (mPref.getBoolean("key.autoPlay", false)) {
                ContentsUtils.playArtist(mBinder, this, item.artistKey);
                finish();
            } else {
                Intent intent = new Intent(this, SubListActivity.class);
                intent.putExtra("list.subtype", "artistlist");
                intent.putExtra("list.title", item.artist);
                intent.putExtra("list.max", item.number_of_tracks);
                intent.putExtra("list.positionkey", item.artistKey);
                startActivity(intent);
            }

        } else if (item.type == SearchItem.ITEM_TYPE.SONG) {
            // Songs always play immediately, whatever the autoPlay setting, using the id, duration
            // and file path copied from the media cursor.
            ContentsUtils.playMedia(mBinder, item.id, item.duration, item.data);
            finish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
            long arg3) {
        // Returning false leaves the long press unconsumed, so it has no effect of its own.
        return false;
    }

    /**
     * Static nested class, so it holds no reference to the activity; the Context it gets is used
     * only through getContext().
     */
    private static class SearchItemLoader extends
            AsyncTaskLoader<List<SearchItem>> {
        private String mFilterText;
        /**
         * Cached result reused across loads. onStartLoading delivers it again instead of querying
         * when it already exists.
         */
        private ArrayList<SearchItem> mList;

        public SearchItemLoader(Context context, String filter) {
            super(context);
            mFilterText = filter;
        }

        @Override
        public List<SearchItem> loadInBackground() {
            return makeList();
        }

        /**
         * Runs on the loader's background thread. It fills mList with up to three sections in a
         * fixed order: albums, artists, then songs. Each section is one GROUP header followed by
         * its items. A section with no matches gets no header, so an empty result is an empty
         * list.
         */
        private List<SearchItem> makeList() {
            if (mList == null) {
                mList = new ArrayList<SearchItem>();
            } else {
                mList.clear();
            }

            // Albums and artists are kept in HashMaps keyed by their key column, so one entry per
            // key survives. Their order in the list follows the map, not the query's sort order.
            // Songs keep the title order from their query.
            Map<String, SearchItem> albums = new HashMap<String, SearchItem>();
            Map<String, SearchItem> artists = new HashMap<String, SearchItem>();
            ArrayList<SearchItem> songs = new ArrayList<SearchItem>();

            makeListSongs(songs);
            makeListAlbums(albums);
            makeListArtist(artists);

            if (albums.size() > 0) {
                // Header title is the section label with the count appended, e.g. 3 matching
                // albums gives the album label followed by "(3)".
                SearchItem grp = new SearchItem();
                grp.type = GROUP;
                grp.title = getContext().getString(R.string.lb_tab_albums)
                        .concat("(").concat(Integer.toString(albums.size()))
                        .concat(")");
                mList.add(grp);
                mList.addAll(albums.values());
            }

            if (artists.size() > 0) {
                SearchItem grp = new SearchItem();
                grp.type = GROUP;
                grp.title = getContext().getString(R.string.lb_tab_artist)
                        .concat("(").concat(Integer.toString(artists.size()))
                        .concat(")");
                mList.add(grp);
                mList.addAll(artists.values());
            }

            if (songs.size() > 0) {
                SearchItem grp = new SearchItem();
                grp.type = GROUP;
                grp.title = getContext().getString(R.string.lb_tab_media)
                        .concat("(").concat(Integer.toString(songs.size()))
                        .concat(")");
                mList.add(grp);
                mList.addAll(songs);
            }

            return mList;
        }

        /**
         * Queries the media table for songs whose title contains the filter and appends one SONG
         * item per row in title order. The key, name, duration and path fields are later read by
         * the adapter and onItemClick.
         */
        void makeListSongs(ArrayList<SearchItem> songs) {
            StringBuilder where = new StringBuilder();
            ArrayList<String> whereArgs = new ArrayList<String>();

            // テキストフィルタ
            if (mFilterText != null && mFilterText.length() > 0) {
                where.append(Media.TITLE).append(" like ");
                where.append("'%' || ? || '%'");
                // The text is bound as an argument and wrapped in % signs in SQL, so "love"
                // matches any title containing it. A % or _ typed by the user still acts as a LIKE
                // wildcard. With null or empty filter text the selection stays empty and no
                // argument is bound.
                whereArgs.add(mFilterText);
            }

            Cursor cur = null;
            try {
                // A null projection requests every column, which the getColumnIndex lookups below
                // rely on.
                cur = getContext().getContentResolver().query(
                        MediaConsts.MEDIA_CONTENT_URI, null, where.toString(),
                        whereArgs.toArray(new String[whereArgs.size()]),
                        Media.TITLE);

                // moveToFirst returns false for an empty result, so the loop is skipped. A null
                // cursor is skipped the same way.
                if (cur != null && cur.moveToFirst()) {
                    do {
                        String albumKey = cur.getString(cur
                                .getColumnIndex(Media.ALBUM_KEY));
                        String artistKey = cur.getString(cur
                                .getColumnIndex(Media.ARTIST_KEY));
                        String album = cur.getString(cur
                                .getColumnIndex(Media.ALBUM));
                        String artist = cur.getString(cur
                                .getColumnIndex(Media.ARTIST));
                        String title = cur.getString(cur
                                .getColumnIndex(Media.TITLE));

                        SearchItem item = new SearchItem();
                        item.id = cur.getLong(cur.getColumnIndex(Media._ID));
                        item.type = SONG;
                        item.albumKey = albumKey;
                        item.artistKey = artistKey;
                        item.album = album;
                        item.artist = artist;
                        item.title = title;
                        item.duration = cur.getLong(cur
                                .getColumnIndex(Media.DURATION));
                        item.data = cur.getString(cur.getColumnIndex(Media.DATA));
                        songs.add(item);

                    } while (cur.moveToNext());
                }
            } finally {
                // The cursor is closed in finally, so a failing getColumnIndex or getString still
                // releases it before the exception propagates.
                if (cur != null) {
                    cur.close();
                }
            }
        }

        /**
         * Same filter pattern as songs, applied to the album name. Only the three columns read
         * below are projected.
         */
        void makeListAlbums(Map<String, SearchItem> albums) {
            StringBuilder where = new StringBuilder();
            ArrayList<String> whereArgs = new ArrayList<String>();

            // テキストフィルタ
            if (mFilterText != null && mFilterText.length() > 0) {
                where.append(Albums.ALBUM).append(" like ");
                where.append("'%' || ? || '%'");
                whereArgs.add(mFilterText);
            }

            Cursor cur = null;
            try {
                cur = getContext()
                        .getContentResolver()
                        .query(MediaConsts.ALBUM_CONTENT_URI,
                                new String[] { Albums.ALBUM_KEY,
                                        Albums.ALBUM, Albums.ARTIST },
                                where.toString(),
                                whereArgs.toArray(new String[whereArgs.size()]),
                                Albums.ALBUM);

                if (cur != null && cur.moveToFirst()) {
                    do {
                        String albumKey = cur.getString(cur
                                .getColumnIndex(Albums.ALBUM_KEY));
                        String album = cur.getString(cur
                                .getColumnIndex(Albums.ALBUM));
                        String artist = cur.getString(cur
                                .getColumnIndex(Albums.ARTIST));

                        SearchItem item = new SearchItem();
                        item.type = ALBUM;
                        item.albumKey = albumKey;
                        item.album = album;
                        item.artist = artist;

                        // A repeated album key replaces the earlier entry, so each key appears
                        // once.
                        albums.put(item.albumKey, item);
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        /**
         * Artist-name version of the same query. It also reads the track count that onItemClick
         * passes on as "list.max".
         */
        void makeListArtist(Map<String, SearchItem> artists) {
            StringBuilder where = new StringBuilder();
            ArrayList<String> whereArgs = new ArrayList<String>();

            // テキストフィルタ
            if (mFilterText != null && mFilterText.length() > 0) {
                where.append(Artists.ARTIST).append(" like ");
                where.append("'%' || ? || '%'");
                whereArgs.add(mFilterText);
            }

            Cursor cur = null;
            try {
                cur = getContext()
                        .getContentResolver()
                        .query(MediaConsts.ARTIST_CONTENT_URI,
                                new String[] { Artists.ARTIST_KEY,
                                        Artists.ARTIST,
                                        Artists.NUMBER_OF_TRACKS },
                                where.toString(),
                                whereArgs.toArray(new String[whereArgs.size()]),
                                Artists.ARTIST);

                if (cur != null && cur.moveToFirst()) {
                    do {
                        String artistKey = cur.getString(cur
                                .getColumnIndex(Artists.ARTIST_KEY));
                        String artist = cur.getString(cur
                                .getColumnIndex(Artists.ARTIST));
                        int max = cur.getInt(cur
                                .getColumnIndex(Artists.NUMBER_OF_TRACKS));

                        SearchItem item = new SearchItem();
                        item.type = ARTIST;
                        item.artistKey = artistKey;
                        item.artist = artist;
                        item.number_of_tracks = max;

                        // Keyed by artist key, so duplicates collapse to the last row read.
                        artists.put(item.artistKey, item);

                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            // forceLoad triggers loadInBackground. A loader that already has data, such as after a
            // configuration change, redelivers mList without querying again.
            super.onStartLoading();
            if (mList == null) {
                // If we currently have no data, begin loading it.
                // This actually triggers a call to loadInBackground.
                forceLoad();
            } else {
                // If we have data, go ahead and deliver it.
                deliverResult(mList);
            }
        }
    }

    /**
     * Renders all four row types with one inflated layout, toggling its sub-views by item type.
     */
    private static class SearchItemAdapter extends ArrayAdapter<SearchItem> {
        LayoutInflater inflater;
        boolean isSdCard;

        public SearchItemAdapter(Context context, List<SearchItem> list) {
            // The -1 resource id is never used for inflation, because getView is overridden.
            super(context, -1, list);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Read once at construction, so every song row in this adapter's life uses the same
            // value.
            isSdCard = ContentsUtils.isSDCard(context);
        }

        /**
         * Caches the view lookups on each inflated row through setTag, so recycled rows skip
         * findViewById.
         */
        class ViewHolder {
            View layoutGroup;
            View layoutItem;
            TextView text0;
            TextView text1;
            TextView text2;
            TextView text3;
            ImageView imgCache;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Only a fresh row is inflated and has its holder filled. A recycled row already
            // carries its holder as its tag.
            if (view == null) {
                holder = new ViewHolder();
                // Inflated without a parent, so the list assigns the row's layout params.
                view = inflater.inflate(R.layout.search_list_item, null, false);
                view.setTag(holder);
                holder.layoutGroup = view.findViewById(R.id.layoutGroup);
                holder.layoutItem = view.findViewById(R.id.layoutItem);
                holder.text0 = (TextView) view.findViewById(R.id.text0);
                holder.text1 = (TextView) view.findViewById(R.id.text1);
                holder.text2 = (TextView) view.findViewById(R.id.text2);
                holder.text3 = (TextView) view.findViewById(R.id.text3);
                holder.imgCache = (ImageView) view.findViewById(R.id.imgCache);

            } else {
                holder = (ViewHolder) view.getTag();

            }

            SearchItem item = getItem(position);
            // Headers show only the group layout and their title. Every other type hides it and
            // shows the item layout, and each branch resets the visibility of text2, text3 and
            // imgCache, since a recycled row may keep a previous type's settings.
            if (item.type == GROUP) {
                holder.layoutGroup.setVisibility(View.VISIBLE);
                holder.layoutItem.setVisibility(View.GONE);
                holder.text0.setText(item.title);

            } else {
                holder.layoutGroup.setVisibility(View.GONE);
                holder.layoutItem.setVisibility(View.VISIBLE);

                if (item.type == ALBUM) {
                    holder.text2.setVisibility(View.VISIBLE);
                    holder.text3.setVisibility(View.GONE);
                    holder.imgCache.setVisibility(View.GONE);
                    holder.text1.setText(item.album);
                    holder.text2.setText(item.artist);

                } else if (item.type == ARTIST) {
                    holder.text2.setVisibility(View.GONE);
                    holder.text3.setVisibility(View.GONE);
                    holder.imgCache.setVisibility(View.GONE);
                    holder.text1.setText(item.artist);

                } else if (item.type == SONG) {
                    holder.text2.setVisibility(View.VISIBLE);
                    holder.text3.setVisibility(View.VISIBLE);
                    // This visibility is provisional; the check below sets imgCache's final state.
                    holder.imgCache.setVisibility(View.VISIBLE);
                    holder.text1.setText(item.title);
                    holder.text2.setText(item.album);
                    holder.text3.setText(item.artist);

                    // The cache icon shows only when isSdCard is false and SdCardAccessHelper
                    // reports an entry for the song's file path.
                    if (!isSdCard
                            && SdCardAccessHelper.existCachFile(item.data)) {
                        holder.imgCache.setVisibility(View.VISIBLE);
                    } else {
                        holder.imgCache.setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling GROUP rows keeps them from being clicked or selected, which is what lets
            // onItemClick assume a real item.
            SearchItem item = getItem(position);
            return (item.type != GROUP);
        }

        /**
         * Replaces the adapter's contents with the given list, copying its elements. A null list
         * just leaves the adapter empty.
         */
        public void setData(List<SearchItem> data) {
            clear();
            if (data != null) {
                // ArrayAdapter.addAll exists only from Honeycomb. Older versions add elements one
                // by one, which can notify the list once per element.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    addAll(data);
                } else {
                    for (SearchItem i : data) {
                        add(i);
                    }
                }
            }
        }
    }

    /**
     * 検索処理のローダ
     */
    @Override
    public Loader<List<SearchItem>> onCreateLoader(int id, Bundle args) {
        // Both call sites pass a bundle carrying "filterText", so args is non-null here. The
        // filter text itself may be null if the intent had no query extra.
        String filterText = args.getString("filterText");
        return new SearchItemLoader(this, filterText);
    }

    /**
     * リストにセット
     */
    @Override
    public void onLoadFinished(Loader<List<SearchItem>> loader,
            List<SearchItem> data) {
        // Copies the loader's list into the adapter, which redraws with the new rows.
        mAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<SearchItem>> arg0) {
        // Empties the adapter when the loader is reset.
        mAdapter.setData(null);
    }

    @Override
    IMediaPlayerServiceCallback getCallBack() {
        // BaseActivity hook; this screen returns null and so supplies no callback, reload target
        // or view cache in these three hooks.
        return null;
    }

    @Override
    ContentManager getNeedReloadView() {
        return null;
    }

    @Override
    ViewCache getViewCache() {
        return null;
    }

    @Override
    Handler getHandler() {
        // Each call creates a new Handler bound to the calling thread's Looper, so callers do not
        // share one instance.
        return new Handler();
    }
}
