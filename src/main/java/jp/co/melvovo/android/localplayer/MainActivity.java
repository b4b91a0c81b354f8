/*
 * Hosts the player's main screen: a tab pager built from preferences, with the play order tab
 * always last, bound to MediaPlayerService through the base activity. Service callbacks, three
 * media content observers and config or source-selection results all refresh the tab fragments.
 * Each one walks the adapter's tabs and looks up each fragment by its tag. NFC intents whose list
 * can't be queued yet, because no binder is connected, are kept in oneIntent and retried in
 * onServiceConnected. On first launch it also restores billing transactions and registers for GCM,
 * each guarded by a preference flag cleared before the work starts.
 */
package jp.co.melvovo.android.localplayer;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.TabsAdapter.TabInfo;
import jp.co.melvovo.android.localplayer.consts.MediaConsts;
import jp.co.melvovo.android.localplayer.core.ContentManager;
import jp.co.melvovo.android.localplayer.core.ContextMenuFragment;
import jp.co.melvovo.android.localplayer.provider.ContentsUtils;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerService;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerServiceCallback;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.ui.AlbumGridViewFragment;
import jp.co.melvovo.android.localplayer.ui.AlbumListViewFragment;
import jp.co.melvovo.android.localplayer.ui.ArtistListViewFragment;
import jp.co.melvovo.android.localplayer.ui.ControlFragment;
import jp.co.melvovo.android.localplayer.ui.FileListViewFragment;
import jp.co.melvovo.android.localplayer.ui.GenresListViewFragment;
import jp.co.melvovo.android.localplayer.ui.IProgressView;
import jp.co.melvovo.android.localplayer.ui.MediaListViewFragment;
import jp.co.melvovo.android.localplayer.ui.PlayOrderListViewFragment;
import jp.co.melvovo.android.localplayer.ui.VideoListViewFragment;
import jp.co.melvovo.android.localplayer.util.Funcs;
import jp.co.melvovo.android.localplayer.util.Logger;
import jp.co.melvovo.android.localplayer.util.NfcHelper;
import jp.co.melvovo.android.localplayer.util.StrictHelper;
import jp.co.melvovo.android.localplayer.util.ThemeHelper;
import jp.co.melvovo.android.localplayer.util.ViewCache;

public class MainActivity extends BaseActivity {
	/**
	 * Stays null unless this launch ran the first-launch purchase restore; onDestroy only unbinds
	 * it when set.
	 */
	private BillingService mBillingService = null;
	SharedPreferences mPref;
	TabsAdapter mTabsAdapter;
	ViewPager mViewPager;
	DungeonsPurchaseObserver mDungeonsPurchaseObserver;
	private ViewCache mViewCache;
	/**
	 * Created with the activity, so posted work runs on the thread that built the activity; it is
	 * also handed to ContentsUtils.selectSource from the menu.
	 */
	Handler mHandler = new MyHandler(this);

	/**
	 * Returned by getNeedReloadView for the base activity.
	 */
	public PlayOrderListViewFragment mPlayList;

	/**
	 * NFC intent that could not be turned into a playlist yet; onServiceConnected hands it back to
	 * revieveNdef.
	 */
	private Intent oneIntent;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
		super.onActivityResult(requestCode, resultCode, arg2);
		// Request code 2 is what the config menu item starts ConfigActivity with; codes 2 and 4
		// reload every tab fragment whatever the result code.
		if(requestCode == 4 || requestCode == 2){
			//Configからの復帰
			
			for (TabInfo tabinfo : mTabsAdapter.getTabs()) {
				if(tabinfo.fragment_tag!=null){
					ContentManager cntmgr = (ContentManager)getSupportFragmentManager().findFragmentByTag(tabinfo.fragment_tag);
					if(cntmgr != null){
						cntmgr.reload();
					}
				}
			}
		}else if(requestCode >= 5 && requestCode <=  10
				&& resultCode == 4){
			//ソースフォルダー選択からの復帰
			reloadAllFragment();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is chosen before super.onCreate so it is in place before any view is inflated.
		ThemeHelper th = new ThemeHelper();
		th.selectTheme(this);

		StrictHelper.registStrictMode();
		
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		// メイン設定(デフォルトの設定情報を読み込む)
		mPref = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.main_tab);
		
		this.hideProgressBar();

		// タブ形式のナビゲーションにする
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_TABS);
		// サブタイトルを設定する
		getSupportActionBar().setSubtitle(getString(R.string.hello));

		// ソフトキーボードを非表示にする
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		
		//SDカードチェック
		Funcs.checkSDCard(this);
		
		//音量ボタン制御させる
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//キャッシュロード
		mViewCache = (ViewCache) getSupportFragmentManager().findFragmentByTag("tag_cache");
		
		// タブページフラグメントの場所
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// タブページの初期化
		mTabsAdapter = new TabsAdapter(this, getSupportActionBar(),
				mViewPager);

		// Album tab defaults to visible; a type of "0" shows the grid fragment and any other value
		// the list fragment.
		if (mPref.getBoolean("visible.tag_album", true)) {
			String type = mPref.getString("key.type_album", "0");
			if("0".equals(type)){
				ActionBar.Tab newtab = getSupportActionBar().newTab().setText(
						getString(R.string.lb_tab_albums));
				newtab.setTag("tag_album");
				mTabsAdapter.addTab(newtab, AlbumGridViewFragment.class, null);
			}else{
				ActionBar.Tab newtab = getSupportActionBar().newTab().setText(
						getString(R.string.lb_tab_albums));
				newtab.setTag("tag_album");
				mTabsAdapter.addTab(newtab, AlbumListViewFragment.class, null);
			}
		}
		if (mPref.getBoolean("visible.tag_artist", false)) {
			ActionBar.Tab newtab = getSupportActionBar().newTab().setText(
					getString(R.string.lb_tab_artist));
			newtab.setTag("tag_artist");
			mTabsAdapter.addTab(newtab, ArtistListViewFragment.class, null);
		}
		if (mPref.getBoolean("visible.tag_media", false)) {
			ActionBar.Tab newtab = getSupportActionBar().newTab().setText(
					getString(R.string.lb_tab_media));
			newtab.setTag("tag_media");
			mTabsAdapter.addTab(newtab, MediaListViewFragment.class, null);
		}
		if (mPref.getBoolean("visible.tag_genres", false)) {
			ActionBar.Tab newtab = getSupportActionBar().newTab().setText(
					getString(R.string.lb_tab_genres));
			newtab.setTag("tag_genres");
			mTabsAdapter.addTab(newtab, GenresListViewFragment.class, null);
		}
		if (mPref.getBoolean("visible.tag_folder", false)) {
			ActionBar.Tab newtab = getSupportActionBar().newTab().setText(
					getString(R.string.lb_tab_folder));
			newtab.setTag("tag_folder");
			mTabsAdapter.addTab(newtab, FileListViewFragment.class, null);
		}
		if (mPref.getBoolean("visible.tag_video", false)) {
			ActionBar.Tab newtab = getSupportActionBar().newTab().setText(
					getString(R.string.lb_tab_videos));
			newtab.setTag("tag_video");
			mTabsAdapter.addTab(newtab, VideoListViewFragment.class, null);
		}
		// 常に表示
		{
			// Added last so that getTabCount() - 1, used by the NFC, "showplaylist" and
			// playlist-menu paths, always selects this tab.
			ActionBar.Tab newtab = getSupportActionBar().newTab().setText(
					getString(R.string.lb_tab_order));
			newtab.setTag("tag_order");
			mTabsAdapter.addTab(newtab, PlayOrderListViewFragment.class, null);
		}

		// With every optional tab turned off only the play order tab remains (count 1), so the tab
		// strip is hidden.
		if (mTabsAdapter.getCount() < 2) {
			findViewById(android.R.id.tabs).setVisibility(View.GONE);
		}

		// DBの変更を監視する
		getContentResolver().registerContentObserver(MediaConsts.ALBUM_CONTENT_URI, true, mAlbumContentObserver);
		getContentResolver().registerContentObserver(MediaConsts.ARTIST_CONTENT_URI, true, mArtistContentObserver);
		getContentResolver().registerContentObserver(MediaConsts.MEDIA_CONTENT_URI, true, mMediaContentObserver);

		// サービスとの接続
		Intent service = new Intent(this, MediaPlayerService.class);
		// Started as well as bound, so the service keeps running after onDestroy unbinds it.
		startService(service);
		bindService(service, mConnection, Service.BIND_AUTO_CREATE);
		
		Intent intent = this.getIntent();
		// A "showhome" launch skips the first-launch check entirely, so the flag stays set until a
		// launch with another action.
		if(intent != null && intent.getAction() != null && intent.getAction().equals("showhome")){
			
		}else{
			// 最初の起動かどうかを判定する
			boolean isFirst = mPref.getBoolean("is_first", true);
			// The flag is committed before the restore starts, so the restore runs at most once
			// even if it fails.
			if (isFirst) {
				Editor editor = mPref.edit();
				editor.putBoolean("is_first", false);
				editor.commit();
	
				// 購入履歴を復元する
				mBillingService = new BillingService();
				mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(this, mBillingService,new Handler());
				// The observer is registered with ResponseHandler before restoreTransactions is
				// called, and both are released in onDestroy.
				ResponseHandler.register(mDungeonsPurchaseObserver);
				mBillingService.setContext(this);
				mBillingService.restoreTransactions();
			}
		}

		// GCMの最初の起動かどうかを判定する
		boolean isGcmFirst = mPref.getBoolean("is_gcmfirst", true);
		// Cleared before registering, so a failed registration is not tried again on later
		// launches.
		if (isGcmFirst) {
			Editor editor = mPref.edit();
			editor.putBoolean("is_gcmfirst", false);
			editor.commit();

			// GCM
			if (GCMRegistrar.isRegistered(this)) {
				// Server registration runs on a new thread so the call does not block onCreate.
				new Thread(new Runnable() {					
					@Override
					public void run() {
						ServerUtilities.register(MainActivity.this, GCMRegistrar.getRegistrationId(MainActivity.this));
					}
				}).start();
			} else {
				GCMRegistrar.register(this, "GCM Sender ID");
			}
		}
		
		if(savedInstanceState != null){
			int index = savedInstanceState.getInt("index");
			// The saved index is only applied if that many tabs still exist, since the tab prefs
			// may have changed; for example, saved index 5 with 3 tabs now is ignored.
			if(getSupportActionBar().getTabCount()>index){
				getSupportActionBar().setSelectedNavigationItem(index);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = this.getIntent();
		// onStart reruns procIntent on the launch intent; once an NDEF intent is handled its
		// action is cleared, so it matches nothing the next time.
		if (!procIntent(intent)) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		procIntent(intent);
	}

	@Override
	public void onServiceConnected(IMediaPlayerService binder) {
		// Retries an NFC intent that arrived before the binder existed.
		if(oneIntent != null){
			revieveNdef(oneIntent);
		}
	}

	/**
	 * Returns true only when it switched to the play order tab, either after an NDEF list was
	 * queued or on a "showplaylist" action.
	 */
	private boolean procIntent(Intent intent) {
		if (intent != null) {
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
				if(revieveNdef(intent)){
					getSupportActionBar().setSelectedNavigationItem(
							getSupportActionBar().getTabCount() - 1);
					return true;
				}
			} else if ("showplaylist".equals(intent
					.getAction())) {
				getSupportActionBar().setSelectedNavigationItem(
						getSupportActionBar().getTabCount() - 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when the beamed list was queued and played; otherwise stores the intent in
	 * oneIntent and returns false, including when there is no NFC helper, no binder or no readable
	 * list.
	 */
	public boolean revieveNdef(Intent intent){
		boolean flg = true;
		if(getNFCHelper() != null){
			IMediaPlayerService binder = getBinder();
			if(binder != null){
				// A binder is present, so any earlier pending intent is dropped before this one is
				// read.
				oneIntent = null;
				ArrayList<NfcHelper.BeamMessage> list = getNFCHelper().getNdefMessage(
						intent);
				if (list != null) {
					// The handled intent loses its action, so a later onStart does not queue the
					// list again.
					intent.setAction(null);
					try {
						// The current time in the key makes each beamed playlist a new content
						// key, e.g. "Playlist.1700000000000".
						String cntkey = "Playlist."
								+ System.currentTimeMillis();
						try {
							binder.setContentsKey(cntkey);
							binder.lockUpdateToPlay();
							binder.clearcut();
							for (int i = 0; i < list.size(); i++) {
								NfcHelper.BeamMessage msg = list.get(i);
								try {
									// A failure on one entry is swallowed so the remaining entries
									// are still added.
									binder.addMediaD(0, msg.duration,
											msg.title, msg.album,
											msg.artist, msg.url);
								} catch (RemoteException e) {
									// IGNORE
								}
							}
						} finally {
							// Runs even if setContentsKey or the adds throw, so whatever was
							// queued is played and the intent counts as handled.
							flg = false;
							binder.play();
						}
					} catch (RemoteException e) {
						// IGNORE
					}
				}else{
					// A null list keeps the intent pending, so it is retried when the service next
					// connects.
					flg = true;
				}
			}
		}
		
		if(flg){
			oneIntent = intent;
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Tabs whose fragment has not been created yet have no tag or no fragment and are skipped.
	 */
	public void reloadAllFragment() {
		for (TabInfo tabinfo : mTabsAdapter.getTabs()) {
			if (tabinfo.fragment_tag != null) {
				ContentManager cntmgr = (ContentManager) getSupportFragmentManager()
						.findFragmentByTag(tabinfo.fragment_tag);
				if (cntmgr != null) {
					cntmgr.reload();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//戻り番号
		outState.putInt("index", getSupportActionBar().getSelectedNavigationIndex());
	}

	/**
	 * 現在のフラグメントを返す
	 * @return
	 */
	public Fragment getCurrentFragment(){
		// Expects the selected tab's tag to hold the TabInfo whose fragment_tag names the fragment
		// in the fragment manager.
		Tab tab = getSupportActionBar().getSelectedTab();
		TabInfo info = (TabInfo)tab.getTag();
		if(info != null){
			return getSupportFragmentManager().findFragmentByTag(info.fragment_tag);
		}
		return null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// サービスを解放する
		if (mBinder != null) {
			try {
				mBinder.release();
				mBinder.unregisterCallback(getCallBack());
				mBinder = null;
			} catch (RemoteException e) {
			}
		}
		if (mConnection != null) {
			unbindService(mConnection);
		}

		getContentResolver().unregisterContentObserver(
				mAlbumContentObserver);
		getContentResolver().unregisterContentObserver(
				mArtistContentObserver);
		getContentResolver().unregisterContentObserver(
				mMediaContentObserver);
		
		if (mDungeonsPurchaseObserver != null) {
			ResponseHandler.unregister(mDungeonsPurchaseObserver);
		}
		if (mBillingService != null) {
			mBillingService.unbind();
		}
		
		ViewCache.clearImage();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only back key presses are intercepted; the current fragment gets the first chance to
		// consume them, such as closing its own menu.
		if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			Fragment fragment = getCurrentFragment(); 
			if(fragment != null && fragment instanceof ContextMenuFragment){
				ContextMenuFragment f = (ContextMenuFragment)fragment;
				if(f.onBackPressed()){
					return true;
				}
			}

			boolean exitcheck =
					PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key.exitcheck", false);
			// With "key.exitcheck" on, the activity only finishes when Yes is pressed; No just
			// closes the dialog.
			if (exitcheck) {
				//終了チェック
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setMessage(getString(R.string.alert_exit_msg));
				ad.setPositiveButton(getString(R.string.lb_yes),
				        new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				      finish();				        
				    }
				});
				ad.setNegativeButton(getString(R.string.lb_no),
				        new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    }
				});
				ad.create();
				ad.show();
			} else {
				return super.dispatchKeyEvent(event);
			}
		}else{
			return super.dispatchKeyEvent(event);
		}
		// Reached only after the dialog is shown, so the back press is consumed and the default
		// finish is not triggered.
		return true;
	}
	
	// オプションメニューを表示する
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.main_menu_items, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu == null) {
			return super.onPrepareOptionsMenu(menu);
		}
		MenuItem item = menu.findItem(R.id.mnu_equalizer);
		if(item != null){
			// Below SDK 9 the equalizer item is both hidden and disabled.
			item.setVisible(Build.VERSION.SDK_INT >= 9);
			item.setEnabled(Build.VERSION.SDK_INT >= 9);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// オプションメニューのクリック処理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnu_search:
			onSearchRequested();
			break;
		case R.id.mnu_playlist:
			getSupportActionBar().setSelectedNavigationItem(
					getSupportActionBar().getTabCount() - 1);
			break;
		case R.id.mnu_equalizer:{
			Intent intent = new Intent(this,	EqualizerActivity.class);
			startActivity(intent);
			break;
		}
		// Sort and share return true directly, so the superclass never sees these items.
		case R.id.mnu_sort:{
			// フラグメントに送る
			Fragment f = getCurrentFragment();
			if(f instanceof ContextMenuFragment){
				((ContextMenuFragment)f).selectSort();
			}
			return true;
		}
		case R.id.mnu_share: {
			// フラグメントに送る
			ControlFragment control = (ControlFragment) getSupportFragmentManager().findFragmentByTag("tag_control");
			if (control != null) {
				control.share();
			}
			return true;
		}
		case R.id.mnu_ds:
			// mHandler is passed so the source-selection flow can reach MyHandler.
			ContentsUtils.selectSource(this, mPref, mHandler);
			break;
		case R.id.mnu_config: {
			Intent intent = new Intent(this,	ConfigActivity.class);
			startActivityForResult(intent, 2);
			break;
		}
		default:
			break;
		}
		// Every other case, including the handled ones that break, still falls through to the
		// superclass.
		boolean rtn = super.onOptionsItemSelected(item);
		return rtn;
	}

	// サービスからのコールバック
	IMediaPlayerServiceCallback.Stub mCallback = new IMediaPlayerServiceCallback.Stub() {
		ControlFragment control;

		// Finds the control fragment once and caches it for later callbacks.
		ControlFragment getControll(){
			if (control == null) {
				control = (ControlFragment) getSupportFragmentManager()
						.findFragmentByTag("tag_control");
			}
			return control;
		}
		
		@Override
		public void updateView(final boolean updatelist) throws RemoteException {
			Logger.d("updateView="+updatelist);
			if(mHandler != null){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						ControlFragment control = getControll();
						if (mBinder != null) {
							try {
								// The view cache is updated first so fragments redrawn below read
								// the current position, media id and prefetch id.
								mViewCache.setPosition(mBinder.getPosition(), mBinder.getMediaId(), mBinder.getPrefetchId());
							} catch (RemoteException e) {
								
							}
						}
						
						if (control != null) {
							control.updateView();
						}
						
						for (TabInfo tabinfo : mTabsAdapter.getTabs()) {
							if (tabinfo.fragment_tag != null) {
								ContentManager cntmgr = (ContentManager) getSupportFragmentManager()
										.findFragmentByTag(tabinfo.fragment_tag);
								if (cntmgr != null) {
									// The play order list reloads fully only when the service
									// reports its list changed; other tabs just refresh the
									// highlighted media.
									if(!(cntmgr instanceof PlayOrderListViewFragment)){
										cntmgr.changedMedia();
									}else{
										//再生リストの場合
										if(updatelist){
											cntmgr.reload();
										}else{
											cntmgr.changedMedia();
										}
									}
								}
							}
						}
					}
				});
			}
		}
		
		@Override
		public void updateList() throws RemoteException {
		}
		
		@Override
		public void onBufferingUpdate(int percent) throws RemoteException {
    		// Runs without a null check on the fragment beyond this one and without posting to the
    		// handler.
    		ControlFragment f = getControll();
    		if(f != null){
    			f.onBufferingUpdate(percent);
    		}
		}

		// 指定したタイトルのプログレスバーを表示する
		@Override
		public void startProgress(long max) throws RemoteException {
    		// Position and ids are read from the service and stored in the view cache before the
    		// current tab starts its progress display.
    		long media_id = mBinder.getMediaId();
    		int pos = mBinder.getPosition();
    		long pref_id = mBinder.getPrefetchId();
    		mViewCache.setPosition(pos, media_id, pref_id);
			Fragment current = getCurrentFragment();
			// Only the selected tab's fragment gets progress updates, and only if it implements
			// IProgressView.
			if(current != null && current instanceof IProgressView){
				((IProgressView)current).startProgress(max);
			}
		}

		// プログレスバーを非表示にする
		@Override
		public void stopProgress() throws RemoteException {
			Fragment current = getCurrentFragment();
			if(current != null && current instanceof IProgressView){
				((IProgressView)current).stopProgress();
			}
		}

		@Override
		public void progress(long pos, long dur) throws RemoteException {
			Fragment current = getCurrentFragment();
			if(current != null && current instanceof IProgressView){
				((IProgressView)current).progress(pos, dur);
			}
		}
	};

	/**
	 * Album changes reload only album fragments, whether shown as grid or list.
	 */
	ContentObserver mAlbumContentObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			for (TabInfo tabinfo : mTabsAdapter.getTabs()) {
				if (tabinfo.fragment_tag != null) {
					ContentManager cntmgr = (ContentManager) getSupportFragmentManager()
							.findFragmentByTag(tabinfo.fragment_tag);
					if(cntmgr != null &&
							(cntmgr instanceof AlbumListViewFragment ||
							cntmgr instanceof AlbumGridViewFragment)){
						cntmgr.reload();
					}
				}
			}
		}
	};

	ContentObserver mArtistContentObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			for (TabInfo tabinfo : mTabsAdapter.getTabs()) {
				if (tabinfo.fragment_tag != null) {
					ContentManager cntmgr = (ContentManager) getSupportFragmentManager()
							.findFragmentByTag(tabinfo.fragment_tag);
					if(cntmgr != null && cntmgr instanceof ArtistListViewFragment){
						cntmgr.reload();
					}
				}
			}
		}
	};

	ContentObserver mMediaContentObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			for (TabInfo tabinfo : mTabsAdapter.getTabs()) {
				if (tabinfo.fragment_tag != null) {
					ContentManager cntmgr = (ContentManager) getSupportFragmentManager()
							.findFragmentByTag(tabinfo.fragment_tag);
					if(cntmgr != null ){
						if(cntmgr instanceof MediaListViewFragment){
							// Media changes reload both the media list and the play order list,
							// since the play order list also holds media entries.
							cntmgr.reload();
						}else if(cntmgr instanceof PlayOrderListViewFragment){
							cntmgr.reload();
						}
					}
				}
			}
		}
	};
	
	@Override
	IMediaPlayerServiceCallback getCallBack() {
		return mCallback;
	}

	@Override
	ContentManager getNeedReloadView() {
		return mPlayList;
	}

	@Override
	ViewCache getViewCache() {
		return mViewCache;
	}

	@Override
	Handler getHandler() {
		return mHandler;
	}

	/**
	 * Keeps only a weak reference, so a pending message does not keep a destroyed activity alive;
	 * messages arriving after collection are dropped.
	 */
	private static class MyHandler extends Handler{
		WeakReference<MainActivity> ref;
		
		MyHandler(MainActivity r){
			ref = new WeakReference<MainActivity>(r);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MainActivity main = ref.get();
			if(main != null){
				// ソース選択後の再読み込み
				if(msg.what == 1015){
					try {
						IMediaPlayerService binder = main.getBinder();
						if(binder != null){
							binder.setContentsKey(null);
							binder.clear();
						}
					} catch (RemoteException e) {
					}
					main.reloadAllFragment();
				}
			}

		}
	}
}
