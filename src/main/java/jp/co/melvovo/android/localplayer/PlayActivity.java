/*
 * Runs the now-playing screen. It takes an album key and a lock flag from saved state or launch
 * extras, binds to the media player service on resume and unbinds on pause, and forwards service
 * callbacks to the control, album-art and song-list fragments on the UI thread. Content observers
 * on the media and album URIs are registered in onCreate and unregistered in onDestroy; on a media
 * change they set the service's contents key to "changed" and reload the song list. playAlbum
 * queries the album's tracks and passes them to the service unless that album key is already
 * loaded. A static weak-reference handler processes a clear-and-finish message.
 */
package jp.co.melvovo.android.localplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

import jp.co.melvovo.android.localplayer.consts.MediaConsts;
import jp.co.melvovo.android.localplayer.core.ContentManager;
import jp.co.melvovo.android.localplayer.provider.ContentsUtils;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerService;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerServiceCallback;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.ui.ControlFragment;
import jp.co.melvovo.android.localplayer.ui.plugin.AlbumArtFragment;
import jp.co.melvovo.android.localplayer.ui.plugin.SongsFragment;
import jp.co.melvovo.android.localplayer.util.Logger;
import jp.co.melvovo.android.localplayer.util.StrictHelper;
import jp.co.melvovo.android.localplayer.util.ThemeHelper;
import jp.co.melvovo.android.localplayer.util.ViewCache;

/**
 * 再生中画面アクティビティ
 */
public class PlayActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, ContentManager {
    /**
     * Default shared preferences, held so the data-source menu can pass them to
     * ContentsUtils.selectSource.
     */
    SharedPreferences pref;
    AlbumArtFragment mAlbumArtFrgment;
    SongsFragment mSongsFragment;
    ViewCache mViewCache;
    /**
     * Album whose tracks playAlbum queries and whose art the album-art menu opens; null when
     * neither saved state nor launch extras carried "play.albumkey".
     */
    String mAlbumKey;
    /**
     * Carried across recreation under "play.playlock" together with the album key.
     */
    boolean mLock = false;
    /**
     * Created during construction on the main thread, so runnables posted from service callbacks
     * run on the UI thread.
     */
    Handler mHandler = new MyHandler(this);

    public SongsFragment getSongFragment() {
        return mSongsFragment;
    }

    public String getAlbumKey() {
        return mAlbumKey;
    }

    @Override
    public void setActionBarSubTitle(int stat) {
        // Only when the lowest bit of stat is set is the subtitle built from the current track;
        // otherwise it reverts to the default string.
        if ((stat & 1) > 0) {
            IMediaPlayerService binder = getBinder();
            try {
                long media_id =binder.getMediaId();
                // A positive media id means a provider row exists. Otherwise the service's own
                // data at the current position is used, with index 0 as title and index 2 as
                // artist, so title "A" and artist "B" give "A - B".
                if(media_id > 0){
                    Hashtable<String, String> mediaTbl = ContentsUtils.getMedia(this, new String[]{
                            "album",
                            "album_key",
                            "artist",
                            "title"}, media_id);
                    String title = mediaTbl.get("title");
                    String artist = mediaTbl.get("artist");

                    getSupportActionBar().setSubtitle(title + " - " + artist);
                }else{
                    int pos = binder.getPosition();
                    String[] values = binder.getMediaD(pos);
                    // A null array, or a RemoteException above, leaves the subtitle as it was.
                    if(values != null){
                        String title = values[0];
                        String artist = values[2];

                        getSupportActionBar().setSubtitle(title + " - " + artist);
                    }
                }
            } catch (RemoteException e) {
                // N/A
            }
        } else {
            getSupportActionBar().setSubtitle(getString(R.string.hello));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only results for request code 4 reload the song list; other request codes, such as 2
        // from the config screen, fall through without a reload.
        if (requestCode == 4 && mSongsFragment != null) {
            mSongsFragment.reload();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that inflated views
        // pick it up. requestWindowFeature must also run before content is set.
        new ThemeHelper().selectTheme(this);
        StrictHelper.registStrictMode();

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        hideProgressBar();

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.main_play);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        hideProgressBar();

        getSupportActionBar().setSubtitle(getString(R.string.hello));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Each observer registered here is unregistered in onDestroy, so the two calls stay
        // paired.
        getContentResolver().registerContentObserver(
                MediaConsts.MEDIA_CONTENT_URI, true, mMediaContentObserver);
        getContentResolver().registerContentObserver(
                MediaConsts.ALBUM_CONTENT_URI, true, mAlbumContentObserver);

        // Fragments are looked up by tag and may be null. The album-art and song-list fields are
        // null-checked at every later use.
        mViewCache = (ViewCache)getSupportFragmentManager().findFragmentByTag("tag_cache");
        mAlbumArtFrgment = (AlbumArtFragment) getSupportFragmentManager().findFragmentByTag("ALBUMART");
        mSongsFragment = (SongsFragment) getSupportFragmentManager().findFragmentByTag("SONGLIST");

        // Saved state takes precedence over launch extras, so a recreated activity keeps its own
        // key and flag instead of rereading the original intent.
        if(savedInstanceState != null){
            mAlbumKey = savedInstanceState.getString("play.albumkey");
            mLock = savedInstanceState.getBoolean("play.playlock");
        }else {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle params = intent.getExtras();
                if (params != null) {
                    mAlbumKey = params.getString("play.albumkey");
                    mLock = params.getBoolean("play.playlock");
                }
            }
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreate.
        outState.putString("play.albumkey", mAlbumKey);
        outState.putBoolean("play.playlock", mLock);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();

        getContentResolver().unregisterContentObserver(mMediaContentObserver);
        getContentResolver().unregisterContentObserver(mAlbumContentObserver);
        ViewCache.clearImage();
	}

    @Override
	protected void onPause() {
		super.onPause();
        Logger.d("PlayActivity.Pause");
        // The callback is unregistered before the binder is dropped so the service stops calling
        // into a paused activity. Nulling mBinder makes onResume bind again, and unbindService
        // runs even when the unregister call throws.
        if(mBinder != null){
            try {
                mBinder.unregisterCallback(mCallback);
                mBinder = null;
            } catch (RemoteException e) {
                // N/A
            }
            unbindService(mConnection);
        }
	}

    @Override
	protected void onResume() {
		super.onResume();
        Logger.d("PlayActivity.Resume");
        // Binds only when no binder is held. BIND_AUTO_CREATE starts the service if it is not
        // already running.
        if(mBinder == null) {
            // Activity のところへサービスの起動と、サービスへバインドする
            Intent service = new Intent(this, MediaPlayerService.class);
            bindService(service, mConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.play_menu_items, menu);
        return true;
    }
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        MenuItem menuItem1 = menu.findItem(R.id.mnu_equalizer);
        if(menuItem1 != null){
            // The equalizer item is shown and enabled only on API level 9 (Gingerbread) or later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
                menuItem1.setVisible(true).setEnabled(true);
            }else{
                menuItem1.setVisible(false).setEnabled(false);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
            switch (item.getItemId()) {
		    // Home finishes the activity and, like the other cases that break, falls through to
		    // the superclass return value; search and share return true directly.
		    case android.R.id.home:
		        finish();
		        break;
		    case R.id.mnu_search:{
		        onSearchRequested();
                return true;
		    }
            case R.id.mnu_playlist:{
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction("showplaylist");
                startActivity(intent);
                break;
            }
			case R.id.mnu_equalizer:{
                Intent intent = new Intent(this, EqualizerActivity.class);
                startActivity(intent);
				break;
			}
            case R.id.mnu_share:{
                // Sharing is delegated to the control fragment found under "tag_control" and
                // silently skipped when that fragment is absent.
                ControlFragment control = (ControlFragment)getSupportFragmentManager().findFragmentByTag("tag_control");
                if(control != null){
                    control.share();
                }
                return true;
            }
			case R.id.mnu_ds: {
                // Receives mHandler, which MyHandler processes for message 1015.
                ContentsUtils.selectSource(this, pref, mHandler);
                break;
			}
			case R.id.mnu_config: {
				Intent intent = new Intent(this, ConfigActivity.class);
				startActivityForResult(intent, 2);
				break;
			}
		    case R.id.mnu_albumart:{
                Intent albumIntent = new Intent(this, AlbumartActivity.class);
                albumIntent.putExtra("album_key",mAlbumKey);
                startActivity(albumIntent);
                break;
		    }
			}
		} catch (Throwable t) {
			throw t;
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
    public IMediaPlayerService getBinder() {
        return mBinder;
    }

    @Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
	}

    @Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

    /**
     * Loads the album's tracks into the service and starts playback. Rows match album_key and are
     * ordered by track, then title. It returns true whenever at least one row exists, even if no
     * binder is bound or a remote call fails, and false when mAlbumKey is null or no rows match.
     * The cursor is closed in finally on every path.
     */
    public boolean playAlbum(){
        Cursor cur = null;
        try {
            if (mAlbumKey != null) {
                cur = getContentResolver().query(
                        MediaConsts.MEDIA_CONTENT_URI,
                        new String[] { "_id",
                                "album_key",
                                "album",
                                "artist",
                                "title",
                                "duration",
                                "_data",
                                "track" }, "album_key = ?",
                        new String[] { mAlbumKey }, "track,title");
                if (cur != null
                        && cur.moveToFirst()) {

                    // Service contents are identified by this prefixed key, so album "xyz" becomes
                    // "Album.xyz" and is compared with the service's current key.
                    String key = "Album." + mAlbumKey;
                    IMediaPlayerService binder = getBinder();
                    if(binder != null) {
                        try {
                            // A different key means the service holds other contents, so the queue
                            // is replaced using the _id, duration and _data columns starting at
                            // index 0, and play is called when playMediaReplace returns false.
                            if(!key.equals(binder.getContentsKey())){

                                if (!ContentsUtils.playMediaReplace(key, getBinder(), cur,
                                        "_id",
                                        "duration",
                                        "_data", 0)) {
                                    binder.play();
                                }
                            }else{
                                // The same album is already loaded, so play is requested only when
                                // the lowest status bit is clear.
                                int stat = binder.stat();
                                if((stat & 1) == 0){
                                    binder.play();
                                }
                            }
                        } catch (RemoteException e) {
                            // N/A
                        }
                    }
                    return true;
                }
            }
        } catch (Throwable t) {
            throw t;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return false;
    }


    /**
     * Returns the wrapper frame's height minus the control bar's height, for example 800 - 120 =
     * 680. Both are 0 before layout, so early callers get 0.
     */
    public int getMainPlayHeight(){
        LinearLayout mainplayWrapper = (LinearLayout) findViewById(R.id.mainPlayWrapperFrame);
        View control1 = findViewById(R.id.controlLinearLayout01);
        return mainplayWrapper.getHeight() - control1.getHeight();
    }

    /**
     * Resolves the theme's albumBackground attribute with references followed and returns its
     * resource id, which is 0 when the attribute does not resolve to a resource.
     */
    public int getThemeBackground(){
        TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.albumBackground, typedValue, true);
        return typedValue.resourceId;
    }

    @Override
    IMediaPlayerServiceCallback getCallBack(){
        return mCallback;
    }

    @Override
    ContentManager getNeedReloadView(){
        return this;
    }

    @Override
    ViewCache getViewCache(){
        return mViewCache;
    }

    @Override
    Handler getHandler(){
        return mHandler;
    }

    @Override
    public void reload() {
        if(mBinder != null) {
            try {
                mViewCache.setPosition(mBinder.getPosition(), mBinder.getMediaId(), mBinder.getPrefetchId());

            } catch (RemoteException e) {}
        }
        if (mAlbumArtFrgment != null) {
            mAlbumArtFrgment.reload();
        }
        if (mSongsFragment != null) {
            mSongsFragment.reload();
        }
    }

    @Override
    public void release(){
    }

    @Override
    public void changedMedia() {
        if(mSongsFragment != null){
            mSongsFragment.changedMedia();
        }
    }

    /*
     * イベントハンドラ
     */
    ContentObserver mMediaContentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if(getBinder() != null){ try {
                    getBinder().setContentsKey("changed");
                } catch (RemoteException e) {
                }
            }

            if(mSongsFragment != null){
                mSongsFragment.reload();
            }
        }
    };


    /**
     * The album row is looked up only to confirm it still exists; when it does, the album-art
     * fragment redraws its image, and a null result does nothing.
     */
    ContentObserver mAlbumContentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (mAlbumKey != null) {
                Hashtable<String, String> tbl = ContentsUtils.getAlbum(PlayActivity.this,
                        new String[] { "album",
                                "album_key",
                                "artist" }, mAlbumKey);
                if(tbl == null){
                }else {
                    if (mAlbumArtFrgment != null) {
                        mAlbumArtFrgment.setAlbumImage();
                    }
                }
            }
        }
    };

    /**
     * Static, holding only a weak reference, so queued messages do not keep a destroyed activity
     * alive; messages that arrive after collection are dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<PlayActivity> ref;

        MyHandler(PlayActivity activity){
            ref = new WeakReference<PlayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayActivity main = ref.get();

            if(main != null){
                switch (msg.what) {
                    // Message 1015 clears the service's contents key and queue, sets result code 4
                    // and closes this screen. With a null key, the next playAlbum comparison
                    // always fails, so the album is reloaded.
                    case 1015: {
                        try {
                            if(main.getBinder() != null){
                                main.getBinder().setContentsKey(null);
                                main.getBinder().clear();
                            }
                        } catch (RemoteException e) {
                        }
                        main.setResult(4);
                        main.finish();
                        break;
                    }
                }
            }
        }
    }

    /*
     * サービスからの通知イベントをうけるインターフェース。別スレッドからの通知なので UIスレッドで反映すること
     */
    IMediaPlayerServiceCallback.Stub mCallback = new IMediaPlayerServiceCallback.Stub(){
        // Cached after the first successful lookup; while the fragment is not attached,
        // getControll returns null and retries on the next call.
        ControlFragment control;

        /**
         * ControlFragmentオブジェクト取得
         *
         * @return ControlFragmentオブジェクト
         */
        ControlFragment getControll() {
            if (control == null) {
                control = (ControlFragment) getSupportFragmentManager().findFragmentByTag("tag_control");
            }
            return control;
        }

        @Override
        public void updateView(boolean updatelist) throws RemoteException {
            Logger.d("updateView="+updatelist);
            if (PlayActivity.this.mHandler != null) {
                PlayActivity.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ControlFragment control = getControll();
                        if(mBinder != null){
                            try {
                                mViewCache.setPosition(mBinder.getPosition(),mBinder.getMediaId(), mBinder.getPrefetchId());
                            } catch (RemoteException e) {}
                        }
                        if(control != null){
                            control.updateView();
                        }
                        if(updatelist){
                            if (mAlbumArtFrgment != null) {
                                mAlbumArtFrgment.reload();
                            }
                            if(mSongsFragment != null){
                                mSongsFragment.reload();
                            }
                        }else{
                            if (mAlbumArtFrgment != null) {
                                mAlbumArtFrgment.changedMedia();
                            }
                            if(mSongsFragment != null){
                                mSongsFragment.changedMedia();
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
            // Forwards the buffering percent directly to the control fragment, if one is found.
            ControlFragment f = getControll();
            if (f != null) {
                f.onBufferingUpdate(percent);
            }
        }

        @Override
        public void startProgress(long max) throws RemoteException {
            // The view cache is updated from the service's current position before the song list
            // starts its progress display, so it highlights the right track.
            long media_id = mBinder.getMediaId();
            int pos = mBinder.getPosition();
            long pref_id = mBinder.getPrefetchId();
            mViewCache.setPosition(pos, media_id, pref_id);
            if(mSongsFragment != null){
                mSongsFragment.startProgress(max);
            }
        }

        @Override
        public void stopProgress() throws RemoteException {
            if(mSongsFragment != null){
                mSongsFragment.stopProgress();
            }
        }

        @Override
        public void progress(long pos, long max) throws RemoteException {
            if(mSongsFragment != null){
                mSongsFragment.progress(pos, max);
            }
        }
    };

}
