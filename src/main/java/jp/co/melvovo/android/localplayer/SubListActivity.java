/*
 * Hosts a secondary list screen that shows either an artist list or a genre list, picked from the
 * launching intent's extras and added once under the tag "tag_contents". While resumed, the
 * activity binds to MediaPlayerService, and in onPause it drops the binding. Playback events reach
 * mCallback, which refreshes the shared ViewCache, the "tag_control" fragment and the contents
 * fragment, and passes progress on to that fragment. A media-database observer reloads the same
 * fragment. The menu and the back key either forward to these fragments or open other screens.
 */
package jp.co.melvovo.android.localplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

import jp.co.melvovo.android.localplayer.consts.MediaConsts;
import jp.co.melvovo.android.localplayer.core.ContentManager;
import jp.co.melvovo.android.localplayer.core.ContextMenuFragment;
import jp.co.melvovo.android.localplayer.provider.ContentsUtils;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerService;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerServiceCallback;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.ui.ArtistListFragment;
import jp.co.melvovo.android.localplayer.ui.ControlFragment;
import jp.co.melvovo.android.localplayer.ui.GenresListFragment;
import jp.co.melvovo.android.localplayer.ui.IProgressView;
import jp.co.melvovo.android.localplayer.util.Logger;
import jp.co.melvovo.android.localplayer.util.StrictHelper;
import jp.co.melvovo.android.localplayer.util.ThemeHelper;
import jp.co.melvovo.android.localplayer.util.ViewCache;

public class SubListActivity extends BaseActivity {
    // インメモリキャッシュ
    ViewCache mViewCache;
    /**
     * Handles message 1015 from ContentsUtils.selectSource, and getHandler exposes it to the base
     * class; it lives for the whole activity.
     */
    Handler mHandler = new MyHandler(this);
    /**
     * Assigned in onCreate and read by onPrepareOptionsMenu and the data-source menu item, so it
     * is null only before onCreate runs.
     */
    SharedPreferences pref;

    /**
     * Service-side callback handed out through getCallBack; onPause unregisters it before
     * unbinding, so events stop while the activity is paused.
     */
    IMediaPlayerServiceCallback.Stub mCallback = new IMediaPlayerServiceCallback.Stub() {
        ControlFragment control = null;
        // If the control fragment is not attached yet the lookup returns null, which is not
        // cached, so the next call searches again.
        ControlFragment getControll() {
            // 遅延ロード
            if (control == null) {
                control = (ControlFragment) getSupportFragmentManager()
                        .findFragmentByTag("tag_control");
            }
            return control;
        }

        @Override
        public void updateView(boolean updatelist) throws RemoteException {
            Logger.d("updateView=" + updatelist);
            // Posting moves the refresh onto the handler's thread, because AIDL callbacks may
            // arrive on a binder thread where views must not be touched.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ControlFragment control = getControll();
                        // mBinder is read when the Runnable runs, not when it was posted, so a
                        // binding dropped by onPause in between just skips the cache update.
                        if (mBinder != null) {
                            try {
                                // Position, media id and prefetch id are read one after another
                                // and stored together, so ViewCache sees one consistent playback
                                // state.
                                long media_id = mBinder.getMediaId();
                                mViewCache.setPosition(mBinder.getPosition(),
                                        media_id, mBinder.getPrefetchId());
                            } catch (RemoteException e) {
                            }
                        }
                        if (control != null) {
                            control.updateView();
                        }
                        // The contents fragment is told about the media change after the control
                        // view is refreshed; a missing fragment is skipped.
                        ContentManager fragment = (ContentManager) getSupportFragmentManager()
                                .findFragmentByTag("tag_contents");
                        if (fragment != null) {
                            fragment.changedMedia();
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
            // パーセント単位で通知
            ControlFragment f = getControll();
            if (f != null) {
                f.onBufferingUpdate(percent);
            }
        }

        @Override
        public void startProgress(long max) throws RemoteException {
            // progress開始
            ContentManager current = (ContentManager) getSupportFragmentManager()
                    .findFragmentByTag("tag_contents");
            // Only contents fragments that implement IProgressView get progress events; other
            // fragment types silently ignore them.
            if (current != null && current instanceof IProgressView) {
                ((IProgressView) current).startProgress(max);
            }
        }

        @Override
        public void stopProgress() throws RemoteException {
            ContentManager current = (ContentManager) getSupportFragmentManager()
                    .findFragmentByTag("tag_contents");
            if (current != null && current instanceof IProgressView) {
                ((IProgressView) current).stopProgress();
            }
        }

        @Override
        public void progress(long pos, long max) throws RemoteException {
            ContentManager current = (ContentManager) getSupportFragmentManager()
                    .findFragmentByTag("tag_contents");
            if (current != null && current instanceof IProgressView) {
                ((IProgressView) current).progress(pos, max);
            }
        }

    };

    /**
     * The Handler is created while the activity is being constructed, so onChange is delivered on
     * that thread. It is registered in onCreate for MEDIA_CONTENT_URI and its descendants and
     * unregistered in onDestroy.
     */
    ContentObserver mMediaContentObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            ContentManager fragment = (ContentManager) getSupportFragmentManager()
                    .findFragmentByTag("tag_contents");
            if (fragment != null) {
                fragment.reload();
            }
        }
    };

    /**
     * Bit 0 of stat selects the track subtitle: stat 3 gives 3 & 1 = 1 and shows "title - artist",
     * while stat 2 gives 0 and shows the hello string.
     */
    @Override
    public void setActionBarSubTitle(int stat) {
        // アクションバーにタイトルとアーティストをセット
        if ((stat & 1) > 0) {
            IMediaPlayerService binder = getBinder();
            try {
                long media_id = binder.getMediaId();
                // A positive media id is looked up in the media store by its columns. Otherwise
                // the service's own entry at the current position is used, where index 0 holds the
                // title and index 2 the artist.
                if (media_id > 0) {
                    Hashtable<String, String> tbl1 = ContentsUtils.getMedia(
                            this,
                            new String[] { "album",
                                    "album_key",
                                    "artist",
                                    "title" }, media_id);
                    String title = tbl1.get("title");
                    String artist = tbl1.get("artist");
                    getSupportActionBar().setSubtitle(title + " - " + artist);
                } else {
                    int pos = binder.getPosition();
                    String[] values = binder.getMediaD(pos);
                    // A null array from getMediaD leaves the previous subtitle in place.
                    if (values != null) {
                        String title = values[0];
                        String artist = values[2];
                        getSupportActionBar().setSubtitle(title + " - " + artist);
                    }
                }
            } catch (RemoteException e) {
            }
        } else {
            getSupportActionBar().setSubtitle(getString(R.string.hello));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // テーマ選択
        ThemeHelper themeHelper = new ThemeHelper();
        // The theme is chosen before super.onCreate and setContentView, so the views are inflated
        // with it.
        themeHelper.selectTheme(this);

        StrictHelper.registStrictMode();

        // Window features must be requested before any content is set, hence before
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        Logger.d("SublistOnCreate");

        hideProgressBar();

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.main_sub);

        // アクションバーのセット
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Called again after setContentView, so the progress indicator stays hidden once the
        // layout is in place.
        hideProgressBar();

        // サブタイトルの初期値をセット
        getSupportActionBar().setSubtitle(getString(R.string.hello));

        // 音楽の音量を制御できるようにする
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ソフトキーボードが表示されないようにする
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 以下メディアDBの更新通知をトラップ
        getContentResolver().registerContentObserver(
                MediaConsts.MEDIA_CONTENT_URI, true, mMediaContentObserver);

        // キャッシュ
        mViewCache = (ViewCache) getSupportFragmentManager()
                .findFragmentByTag("tag_cache");

        // 引数
        Intent intent = getIntent();
        // The extras carry the list type, the selected title and key, and a count. getInt yields 0
        // when "list.max" is absent.
        if (intent != null) {
            Bundle params = intent.getExtras();
            if (params != null) {
                String subtype = params.getString("list.subtype");
                String selectedtitle = params.getString("list.title");
                String selectedkey = params.getString("list.positionkey");
                int max = params.getInt("list.max");

                // These values are copied under the fragment's own key names, "selectedkey",
                // "selectedtitle" and "listmax".
                Bundle args = new Bundle();
                args.putString("selectedkey", selectedkey);
                args.putString("selectedtitle", selectedtitle);
                args.putInt("listmax", max);

                // 子フラグメント生成
                if (getSupportFragmentManager().findFragmentByTag(
                        "tag_contents") == null) {
                    // The fragment is added only when none is tagged "tag_contents". A recreated
                    // activity gets its fragment back from the fragment manager, so no second list
                    // is stacked.
                    FragmentTransaction t = getSupportFragmentManager()
                            .beginTransaction();
                    // Only "artistlist" selects the artist list, and any other subtype value falls
                    // back to the genre list.
                    if (subtype.equals("artistlist")) {
                        ArtistListFragment fg = new ArtistListFragment();
                        fg.setArguments(args);
                        t.add(R.id.subcontents, fg, "tag_contents");
                    } else {
                        GenresListFragment fg = new GenresListFragment();
                        fg.setArguments(args);
                        t.add(R.id.subcontents, fg, "tag_contents");
                    }
                    t.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This balances the registration made in onCreate, so the observer does not outlive the
        // activity.
        getContentResolver().unregisterContentObserver(mMediaContentObserver);
        ViewCache.clearImage(); // キャッシュのリソース解放
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing mBinder here is what makes onResume bind again, so each pause and resume pair
        // sets up a fresh connection.
        if (mBinder != null) {
            try {
                mBinder.unregisterCallback(mCallback);
                mBinder = null;
            } catch (RemoteException e) {
            }
            unbindService(mConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // サービスとのコネクションを取る
        if (mBinder == null) {
            Intent service = new Intent(this, MediaPlayerService.class);
            // BIND_AUTO_CREATE starts the service if it is not running, so binding works even on a
            // cold start.
            bindService(service, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.sub_menu_items, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu == null) {
            return super.onPrepareOptionsMenu(menu);
        } else {
            MenuItem item = menu.findItem(R.id.mnu_equalizer);
            if (item != null) {
                // The equalizer item appears only from API level 9 upward, where the platform
                // audio-effect Equalizer is available.
                item.setVisible(Build.VERSION.SDK_INT >= 9).setEnabled(
                        Build.VERSION.SDK_INT >= 9);
            }
            // The reload item is hidden and disabled whenever ContentsUtils.isSDCard(pref) reports
            // true, and shown otherwise.
            menu.findItem(R.id.mnu_reload)
                    .setVisible(!ContentsUtils.isSDCard(pref))
                    .setEnabled(!ContentsUtils.isSDCard(pref));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handled items return true. mnu_ds has no return, so after selectSource it falls
            // through to default and returns the superclass result.
            switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.mnu_search:
                onSearchRequested();
                return true;
            case R.id.mnu_playlist: {
                // プレイリストの表示
                Intent intent = new Intent(this, MainActivity.class);
                // MainActivity is started with the action "showplaylist", which requests the
                // playlist view there.
                intent.setAction("showplaylist");
                startActivity(intent);
            }
                return true;
            case R.id.mnu_equalizer: {
                // イコライザー画面へ
                Intent intent = new Intent(this, EqualizerActivity.class);
                startActivity(intent);
            }
                return true;
            case R.id.mnu_share: {
                ControlFragment control = (ControlFragment) getSupportFragmentManager()
                        .findFragmentByTag("tag_control");
                if (control != null) {
                    control.share();
                }
            }
                return true;
            case R.id.mnu_reload: {
                // コンテンツリスト再読み込み
                Fragment f = getSupportFragmentManager().findFragmentByTag(
                        "tag_contents");
                if (f != null) {
                    // Anything that is not an artist list is cast to GenresListFragment, matching
                    // the two fragment types onCreate can add.
                    if (f instanceof ArtistListFragment) {
                        ((ArtistListFragment) f).reload();
                    } else {
                        ((GenresListFragment) f).reload();
                    }
                }
            }
                return true;
            case R.id.mnu_config: {
                // 設定画面へ
                Intent intent = new Intent(this, ConfigActivity.class);
                // Request code 2 tags the result coming back from the settings screen.
                startActivityForResult(intent, 2);
            }
                return true;
            case R.id.mnu_ds: {
                ContentsUtils.selectSource(this, pref, mHandler);
            }
            default:
                return super.onOptionsItemSelected(item);
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    public void reload(){
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of BACK is intercepted. A ContextMenuFragment that returns true from
        // onBackPressed consumes the key, so the default back handling, which would close the
        // activity, is skipped.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Fragment fragment = getSupportFragmentManager()
                        .findFragmentByTag("tag_contents");
                if (fragment != null && fragment instanceof ContextMenuFragment) {
                    ContextMenuFragment f = (ContextMenuFragment) fragment;
                    if (f.onBackPressed()) {
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A static class holding only a WeakReference keeps queued messages from keeping the activity
     * alive after it is destroyed.
     */
    private static class MyHandler extends Handler {
        WeakReference<SubListActivity> ref;

        MyHandler(SubListActivity activity) {
            ref = new WeakReference<SubListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SubListActivity main = ref.get();
            // If the activity has already been collected, messages are dropped without action.
            if (main != null) {
                // アプリケーション終了要求
                if (msg.what == 1015) {
                    try {
                        IMediaPlayerService binder = main.getBinder();
                        if (binder != null) {
                            // The service's contents key and its queue are cleared before
                            // finishing, so playback state from this list does not carry over.
                            binder.setContentsKey(null);
                            binder.clear();
                        }
                    } catch (RemoteException e) {
                    }
                    // Result code 4 is returned to the activity that started this one, letting it
                    // react to the exit request.
                    main.setResult(4);
                    main.finish();
                }
            }
        }
    }

    @Override
    public IMediaPlayerService getBinder() {
        // Null before the service connects and again after onPause.
        return mBinder;
    }

    @Override
    IMediaPlayerServiceCallback getCallBack() {
        return mCallback;
    }

    @Override
    ContentManager getNeedReloadView() {
        // Null means this screen offers the base class no view to reload.
        return null;
    }

    @Override
    ViewCache getViewCache() {
        // Taken from the fragment tagged "tag_cache" during onCreate, and null if no such fragment
        // exists.
        return mViewCache;
    }

    @Override
    Handler getHandler() {
        return mHandler;
    }
}
