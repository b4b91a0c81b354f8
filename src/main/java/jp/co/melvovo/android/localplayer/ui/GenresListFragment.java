/*
 * Shows the tracks of one genre in a list and turns taps, long presses and action-menu picks into
 * playback, queue, dialog and editing requests. A CursorLoader queries the genre's member rows; in
 * no-cache mode the result is copied into a MatrixCursor, and scrolling to the footer starts a
 * background query that posts further rows to mHandler in pages of 50. The getall flag, the footer
 * spinner and the loadtask field together decide whether another page may be fetched. Long presses
 * open an action mode whose item codes come back through messageHandle, and the progress callbacks
 * repaint rows from the shared ViewCache.
 */
package jp.co.melvovo.android.localplayer.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import jp.co.melvovo.android.localplayer.BaseActivity;
import jp.co.melvovo.android.localplayer.BaseListFragment;
import jp.co.melvovo.android.localplayer.PlayActivity;
import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.SubListActivity;
import jp.co.melvovo.android.localplayer.TagEditActivity;
import jp.co.melvovo.android.localplayer.consts.MediaConsts;
import jp.co.melvovo.android.localplayer.core.ContentManager;
import jp.co.melvovo.android.localplayer.core.ContextMenuFragment;
import jp.co.melvovo.android.localplayer.core.ForceSizeChangeListView;
import jp.co.melvovo.android.localplayer.core.ServiceBinderHolder;
import jp.co.melvovo.android.localplayer.provider.ContentsUtils;
import jp.co.melvovo.android.localplayer.provider.DownloadHelper;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerService;
import jp.co.melvovo.android.localplayer.ui.dialog.LyricsDialog;
import jp.co.melvovo.android.localplayer.ui.dialog.RatingDialog;
import jp.co.melvovo.android.localplayer.ui.dialog.YoutubeSearchDialog;
import jp.co.melvovo.android.localplayer.util.Funcs;
import jp.co.melvovo.android.localplayer.util.Logger;
import jp.co.melvovo.android.localplayer.util.ViewCache;

public class GenresListFragment extends BaseListFragment implements
		ContentManager, AdapterView.OnItemLongClickListener, ContextMenuFragment,
		LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, IProgressView {
	/**
	 * Genre key taken from the "selectedkey" argument; it fills the "genre_id = ?" selection for
	 * both the loader and the paging query.
	 */
	private String genres_id;
	String genrestitle;
	private GenresListAdapter mAdapter;
	private ActionMode mMode;
	private ViewCache viewcache;
	SharedPreferences mPref;
	/**
	 * True only in no-cache mode, the only mode in which scrolling to the footer fetches more
	 * rows.
	 */
	boolean isReadFooter;
	/**
	 * Set once no more rows are expected, which stops onScroll from starting further page loads;
	 * onCreateLoader clears it for each new load.
	 */
	boolean getall = false;
	/**
	 * Time of the last finished load in milliseconds, used in the list name passed to
	 * playMediaReplace so each load yields a new name.
	 */
	long lastQueryTime = 0;
	/**
	 * Pending delayed task that shows the control again after scrolling stops; kept so a new
	 * scroll can cancel it.
	 */
	Runnable runner = null;
	View mFooter = null;
	/**
	 * Non-null while a page load runs, so at most one background query is started at a time.
	 */
	AsyncTask<Void, Void, Void> loadtask = null;
	/**
	 * In-memory copy of the loaded rows in no-cache mode; its column names decide which columns
	 * paged rows take, and null stops paging.
	 */
	MatrixCursor mcur;

	/**
	 * Picks the column that holds the track ID: "audio_id" when the cursor has it, otherwise
	 * "_id".
	 */
	private String getAudioIdCol(Cursor cursor) {
		String ret = "_id";
		if (cursor.getColumnIndex("audio_id") != -1) {
			ret = "audio_id";
		}
		return ret;
	}

	/**
	 * Inflates the footer once and hands out the same view on later calls, with its spinner hidden
	 * at first.
	 */
	private View getFooter() {
		if (mFooter == null) {
			mFooter = getActivity().getLayoutInflater().inflate(
					R.layout.listview_footer, null);
			mFooter.findViewById(R.id.progress1).setVisibility(View.GONE);
		}
		return mFooter;
	}

	private void showFooter() {
		getFooter().findViewById(R.id.progress1).setVisibility(View.VISIBLE);
	}

	private void hideFooter() {
		getFooter().findViewById(R.id.progress1).setVisibility(View.GONE);
	}

	/**
	 * Posts the hide to mHandler because this runs from the background page task as well as from
	 * onLoadFinished.
	 */
	private void invisibleFooter() {
		getall = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				hideFooter();
			}
		});
	}

	/**
	 * Returns null when the hosting activity is not a ServiceBinderHolder, so callers must accept
	 * a null binder.
	 */
	private IMediaPlayerService getBinder() {
		if (getActivity() instanceof ServiceBinderHolder) {
			return ((ServiceBinderHolder) getActivity()).getBinder();
		}
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The same loader ID is used by reload and onDestroy, so all three refer to one loader.
		getLoaderManager().initLoader(getLoaderID(), null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			CharSequence id = args
					.getCharSequence("selectedkey");
			if (id != null) {
				genres_id = id.toString();
			}
			CharSequence title = args
					.getCharSequence("selectedtitle");
			if (title != null) {
				genrestitle = title.toString();
			}
		}
		// Restores the end-of-list flag after a restart; onCreateLoader still resets it when a
		// load begins.
		if(savedInstanceState != null){
			getall = savedInstanceState.getBoolean("getall");
		}

		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The cache fragment is found by tag; it is passed to the adapter and to every progress
		// callback.
		viewcache = (ViewCache) getFragmentManager().findFragmentByTag(
				"tag_cache");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("getall", getall);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.genres_list_view, container,
				false);

		ForceSizeChangeListView list = (ForceSizeChangeListView) root
				.findViewById(android.R.id.list);
		list.setOnItemLongClickListener(this);
		list.setOnScrollListener(this);
		// The footer is added as a non-selectable row, so ListView counts it in totalItemCount,
		// which onScroll relies on.
		list.addFooterView(getFooter(), null, false);
		
		//キャッシュを使わないモード時はフッター有効
		isReadFooter = ContentsUtils.isNoCacheAction(mPref); 
		return root;
	}

	private int getLoaderID() {
		return R.layout.listview_body;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(getLoaderID());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returns false when there is no row at that position, so no action mode starts and the
		// press is not consumed.
		boolean result = false;
		Cursor cur = (Cursor) mAdapter
				.getItem(position);
		if (cur != null) {
			BaseActivity act = ((BaseActivity)getActivity());
			// The callback gets the row position and mHandler, so the chosen menu code comes back
			// later with this position.
			mMode = act.startActionMode(new AnActionModeOfEpicProportions(getActivity(), position, mHandler));
			mMode.setTitle(cur.getString(cur.getColumnIndex("title")));
			mMode.setSubtitle(getString(R.string.lb_tab_media));
			result = true;
		}

		return result;
	}

	/**
	 * Acts on the menu codes that MediaContentActionCallback sends, reading the track fields from
	 * the row at selectedPosition first; unknown codes do nothing.
	 */
	@Override
	protected void messageHandle(int message, int selectedPosition) {
		Cursor cur = (Cursor) mAdapter
				.getItem(selectedPosition);
		if (cur != null) {
			long _id = cur.getLong(cur.getColumnIndex(getAudioIdCol(cur)));
			String title = cur.getString(cur.getColumnIndex("title"));
			String album = cur.getString(cur.getColumnIndex("album"));
			String artist = cur.getString(cur.getColumnIndex("artist"));
			String data = cur.getString(cur.getColumnIndex("_data"));
			long duration = cur.getLong(cur.getColumnIndex("duration"));

			switch (message) {
			case 1000: {
				RatingDialog dlg = new RatingDialog(getActivity(), "song", _id, mHandler);
				dlg.show();
				break;
			}
			case 1001: {
				ContentsUtils.playMedia(getBinder(),_id, duration, data);
				Toast.makeText(getActivity(), getString(R.string.txt_action_addartist), Toast.LENGTH_SHORT).show();
				break;
			}
			case 1002: {
				ContentsUtils.addOrderMediaList(getBinder(), _id, duration, data);
				Toast.makeText(getActivity(), getString(R.string.txt_action_addsong), Toast.LENGTH_SHORT).show();
				break;
			}
			case 1003: {
				showInfoDialog(album, artist, title);
				break;
			}
			// Deletes the cached file, clears its "cache_file" column in the media table, then
			// redraws the rows.
			case 1005: {
				ContentsUtils.clearMediaCache(getActivity(), data);
				ContentValues values = new ContentValues();
				values.put("cache_file", (String) null);
				getActivity().getContentResolver().update(
						ContentUris.withAppendedId(MediaConsts.MEDIA_CONTENT_URI, _id),
						values, null, null);
				datasetChanged();
				break;
			}
			case 1006: {
				DownloadHelper helper = new DownloadHelper(getActivity());
				try {
					long id = helper.enqueueMusic(_id, title, data);
					// The toast appears only when the download helper returns an ID other than -1.
					if (id != -1) {
						Toast.makeText(getActivity(),
								getString(R.string.txt_action_download),
								Toast.LENGTH_SHORT).show();
					}
				} catch (MalformedURLException e) {
					Logger.e("Create Uri failed.", e);
				}
				break;
			}
			case 1007: {
				LyricsDialog dlg = new LyricsDialog();
				Bundle b = new Bundle();
				b.putString("title", title);
				b.putString("artist", artist);
				dlg.setArguments(b);
				dlg.show(getFragmentManager(), "tag_wikipedia_dlg");
				break;
			}
			case 1008: {
				YoutubeSearchDialog dlg = new YoutubeSearchDialog();
				Bundle b = new Bundle();
				b.putString("title", title);
				b.putString("artist", artist);
				dlg.setArguments(b);
				dlg.show(getFragmentManager(), "tag_youtube_dlg");
				break;
			}
			case 1009: {
				ContentsUtils.lastfmLove(getActivity(), title, artist, album, Long.toString(duration));
				break;
			}
			case 1010: {
				ContentsUtils.lastfmBan(getActivity(), title, artist, album, Long.toString(duration));
				break;
			}
			case 1012: {
				String[] projection = { "album_key" };
				// Looks up the track's album key; the album screen opens only when a key is found.
				Hashtable<String, String> tbl = ContentsUtils.getMedia(getActivity(), projection, _id);
				String album_key = tbl.get("album_key");
				if (album_key != null) {
					Intent intent = new Intent(getActivity(), PlayActivity.class);
					intent.putExtra("play.playlock", true);
					intent.putExtra("play.albumkey", album_key);
					getActivity().startActivityForResult(intent,
							8);
				}
				break;
			}
			case 1013:{
				Intent intent = new Intent(getActivity(), SubListActivity.class);
				intent.putExtra("list.subtype", "artistlist");
				intent.putExtra("list.title", artist);
				// A max of -1 is passed through unchanged as the list limit extra.
				intent.putExtra("list.max", -1);
				startActivity(intent);
				break;
			}
			case 1014:{
		    	Intent intent = new Intent(getActivity(), TagEditActivity.class);
		    	intent.putExtra("key.edittype", 2);
		    	// The track ID travels as a string, with edit type 2.
		    	intent.putExtra("key.editkey", Long.toString(_id));
		    	getActivity().startActivityForResult(intent, 4);
				break;
			}
			}
		}		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cur = (Cursor) mAdapter.getItem(position);
		if (cur != null) {
			String audio_id_colname = getAudioIdCol(cur);
			// Replaces the queue with the whole cursor and starts at the tapped position, reading
			// ID, duration and path by column name.
			ContentsUtils.playMediaReplace("Genres." + lastQueryTime, getBinder(),
					cur, audio_id_colname,
					"duration",
					"_data",
					position);
		}
	}

	@Override
	public void reload() {
		getLoaderManager().restartLoader(getLoaderID(), null, this);
	}

	@Override
	public void changedMedia() {
		getBinder();
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void release() {
	}

	@Override
	public void selectSort() {
	}

	public void play(MenuItem item) {
		ContentsUtils.playGenres(getBinder(),
				(BaseActivity) getActivity(), genres_id);
		Toast.makeText(getActivity(),
				getString(R.string.txt_action_addgenres),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The first load creates the adapter; a restarted load detaches and closes the previous
		// cursor before querying again.
		if (mAdapter == null) {
			mAdapter = new GenresListAdapter(getActivity(), null, viewcache);
			setListAdapter(mAdapter);
		} else {
			Cursor cur = mAdapter.swapCursor(null);
			if (cur != null) {
				cur.close();
			}
		}
		// A new load makes paging possible again and hides the spinner until rows arrive.
		getall = false;
		hideFooter();
		return new CursorLoader(getActivity(),
				MediaConsts.GENRES_MEMBER_CONTENT_URI, null,
				"genre_id = ?", new String[]{genres_id},
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The spinner is shown first and is hidden again only when the direct path below calls
		// invisibleFooter.
		showFooter();
		lastQueryTime = Calendar.getInstance().getTimeInMillis();

		if(mAdapter!=null){
			// In no-cache mode every row is copied into mcur, duration as a long and all other
			// columns as strings; the adapter gets mcur only when at least one row was copied.
			if(ContentsUtils.isNoCacheAction(mPref)){
				if(data != null && !data.isClosed()){
					try{
						mcur = new MatrixCursor(data.getColumnNames(), data.getCount());
						if(data.getCount() > 0){
							data.moveToFirst();
							do {
								ArrayList<Object> values = new ArrayList<Object>();
	
								for(int i=0;i<mcur.getColumnCount();i++){
									if("duration".equals(mcur.getColumnName(i))) {
										values.add(data.getLong(i));
									}else{
										values.add(data.getString(i));
									}
								}
								mcur.addRow(values.toArray(new Object[values.size()]));
							}while(data.moveToNext());
							mAdapter.swapCursor(mcur);
						}
					}finally{
						// data belongs to the loader, which closes it itself.
					}
				}			
			}else{
				// With caching on, the loader's cursor is shown as is and paging is turned off at
				// once.
				mAdapter.swapCursor(data);
				invisibleFooter();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		showFooter();
		// Dropping mcur makes a page task that is still running end paging instead of adding rows.
		mcur = null;
	}

	/**
	 * Each progress callback posts its work to mHandler, so the cache and the adapter are updated
	 * on the handler's thread whatever thread calls it.
	 */
	@Override
	public void startProgress(final long max) {
		if (mAdapter != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					viewcache.startProgress(max);
					IMediaPlayerService binder = getBinder();
					if(binder != null){
						try {
							// The prefetch ID is read from the service when one is bound; a failed
							// remote call leaves the old ID in place.
							viewcache.setPrefetchId(binder.getPrefetchId());
						} catch (RemoteException e) {	
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void stopProgress() {
		if (mAdapter != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					viewcache.stopProgress();
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void progress(final long pos, final long max) {
		if (mAdapter != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					viewcache.progress(pos, max);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mAdapter != null) {
			// A page load starts only when none is running, paging is on, and rows exist.
			if (loadtask == null && isReadFooter && getall == false && totalItemCount > 0) {
				// The last row is visible when first plus visible equals the total, e.g. first 10,
				// visible 8, total 18.
				if (totalItemCount == firstVisibleItem + visibleItemCount) {
					// The adapter's row count is the offset of the next page, so with 50 rows
					// loaded the next page starts at 50.
					final int current = mAdapter.getCount();
					if (current > 0) {
						final Context appContext = getActivity().getApplicationContext();
						loadtask = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								Cursor cursor = null;
								try {
									cursor = appContext
											.getContentResolver()
											.query(MediaConsts.GENRES_MEMBER_CONTENT_URI,
												null,
												"genre_id = ? AND LIMIT ? AND OFFSET ?",
												new String[] {
														genres_id,
														Integer.toString(50),
														Long.toString(current) },
												null);
									// Each result row is matched to mcur by column name, duration
									// as a long, and sent to mHandler as message 2002; an empty
									// result or a null mcur turns paging off.
									if(mcur != null && cursor != null && cursor.getCount() > 0){
										cursor.moveToFirst();
										do{
											ArrayList<Object> values = new ArrayList<Object>();
											for(int i=0;i<mcur.getColumnCount();i++){
												String colname = mcur.getColumnName(i);
												int colid = cursor.getColumnIndex(colname);
												if(colid != -1){
													if("duration".equals(colname)) {
														values.add(cursor.getLong(colid));
													}else{
														values.add(cursor.getString(colid));
													}
												}
											}

											mHandler.sendMessage(mHandler.obtainMessage(2002, values.toArray(new Object[values.size()])));
										}while(cursor.moveToNext());
									}else{
										invisibleFooter();
									}
								} finally {
									if(cursor != null){
										cursor.close();
									}
									mHandler.sendEmptyMessage(2001);
									loadtask = null;
								}
								return null;
							}
						};
						loadtask.execute((Void)null);
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Logger.d("onScrollStateChanged:"+scrollState);
		// A hide time of zero or less turns off hiding the control while scrolling.
		long time = Funcs.getHideTime(mPref);
		if (time > 0) {
			// Starting a touch scroll cancels any pending show and hides the control at once.
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				if(runner != null){
					mHandler.removeCallbacks(runner);
					runner = null;
				}
				if(getFragmentManager()!=null){
					ControlFragment control = (ControlFragment) getFragmentManager()
							.findFragmentByTag("tag_control");
					if (control != null) {
						control.hideControl(false);
					}
				}
			} else if (scrollState == SCROLL_STATE_IDLE) {
				if(runner != null){
					mHandler.removeCallbacks(runner);
					runner = null;
				}
				runner = new Runnable() {
					@Override
					public void run() {
						try{
							// The fragment may be detached by the time the delay ends, so a null
							// fragment manager skips the show.
							if(getFragmentManager() != null){
								ControlFragment control = (ControlFragment) getFragmentManager()
										.findFragmentByTag("tag_control");
								if (control != null) {
									control.showControl(false);
								}
							}
						}finally{
							runner = null;
						}
					}
				};
				mHandler.postDelayed(runner, time);
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// Consumes the back press only when an action mode was open, closing it.
		boolean ret = false;
		if (mMode != null) {
			mMode.finish();
			ret = true;
			mMode = null;
		}
		return ret;
	}
	
    /**
     * Builds the action menu for a long-pressed track; item titles must equal the strings the base
     * callback compares to, or the pick sends no known code. Love and ban are added only when
     * Last.fm is on in the preferences, and clear cache only when not in SD card mode. Closing the
     * mode clears mMode so onBackPressed and hideMenu do not finish it a second time.
     */
    private final class AnActionModeOfEpicProportions extends MediaContentActionCallback{

		public AnActionModeOfEpicProportions(Context context, int selectedIndex, Handler handler) {
			super(context, selectedIndex, handler);
		}

		@Override
        public void onDestroyActionMode(ActionMode mode) {
            mMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	MenuItem item = null;
        	item = menu.add(getString(R.string.sub_mnu_order));
        	item.setIcon(R.drawable.ic_menu_btn_add);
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
        	boolean b = mPref.getBoolean("key.useLastFM", false);
        	if(b){
               	item = menu.add(getString(R.string.sub_mnu_love));
               	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
               	item = menu.add(getString(R.string.sub_mnu_ban));
               	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        	}
        	if(!ContentsUtils.isSDCard(mPref)){
        		item = menu.add(getString(R.string.sub_mnu_clearcache));
        		item.setIcon(R.drawable.ic_menu_refresh);
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        	}
            return true;
        }
    }

	
	@Override
	protected void datasetChanged() {
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void addRow(Object[] values) {
	}

	/**
	 * Closes an open action mode, which lets code outside the menu end it.
	 */
	@Override
	protected void hideMenu() {
		if (mMode != null) {
			mMode.finish();
			mMode = null;
		}
	}
}
