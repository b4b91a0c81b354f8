/*
 * Common base for the app's pages: it holds the current track, moves media events onto the
 * handler's thread, and provides loader, progress-dialog, analytics and toolbar helpers.
 * MediaControlEvents reach onEvent, become handler messages, and end in updateTrack or
 * onTrackUpdated, which subclasses override to refresh. The loader helpers use the fragment id as
 * the loader id and need the subclass to implement LoaderManager.LoaderCallbacks. The play/pause
 * button is wired in onActivityCreated, so absListView or recyclerView must be set before then,
 * and mediaController stays null unless the host is a BaseActivity. Page helpers work only with
 * MainActivity and return defaults elsewhere.
 */
package jp.co.melvovo.android.localplayer.core.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.ActionMode;
import android.widget.AbsListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.ViewMediaController;
import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.core.view.ObservableScrollViewCallbacks;
import jp.co.melvovo.android.localplayer.core.view.ScrollState;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent;
import jp.co.melvovo.android.localplayer.util.FFTUtils.FftData;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Base Class of Fragment
 */
public abstract class BaseFragment extends Fragment implements MainActivity.VisualizerViewListener, ObservableScrollViewCallbacks {
    private static final String TAG = BaseFragment.class.getSimpleName();
    public Track track;
    public Setting setting;
    /**
     * Position in the pager; set only when ARG_PAGE_POSITION is passed, otherwise 0.
     */
    public int pagePosition;
    public int pageNumber;
    public ObservableRecyclerView recyclerView;
    public AbsListView absListView;
    protected ViewMediaController mediaController;
    public BarVisualizationView visualizationView;

    private Bundle pendingArguments;
    private ProgressDialog progressDialog;
    /**
     * Time in ms of the last init or restart attempt, used to throttle restartLoaderIfStale.
     */
    private long lastLoadTime = 0;
    private boolean loaderInitialized = false;

    /**
     * Bound to the Looper of the thread that constructs the fragment; onEvent posts codes 101, 102
     * and 103 here so track updates run on that thread.
     */
    public Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Sent empty by onEvent, so msg.obj is null and updateTrack falls back to the
                // current track from PlayOrderHelper.
                case 101: {
                    //バッファリング中・準備完了
                    updateTrack((Track)msg.obj);
                    break;
                }
                // The track carried in obj is ignored; only the subclass hook runs.
                case 103: {
                    //再生状態変更
                    onTrackUpdated();
                    break;
                }
                case 102: {
                    //トラック変更
                    updateTrack((Track) msg.obj);
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        //ページ位置が渡されていればページ番号を求める
        if(getArguments() != null && getArguments().containsKey("ARG_PAGE_POSITION")) {
            pagePosition = getArguments().getInt("ARG_PAGE_POSITION");
            // Groups positions in threes: 0 to 2 give page 1 and 3 to 5 give page 2; e.g. position
            // 7 gives 7 / 3 = 2, plus 1 = page 3.
            pageNumber = pagePosition / 3 + 1;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof BaseActivity) {
            mediaController = ((BaseActivity) getActivity()).getViewMediaController();
            if (mediaController != null) {
                // A list view takes precedence over a recycler view; one of them must already be
                // assigned, e.g. in onCreateView, or the button is not attached at all.
                if(absListView != null) {
                    mediaController.getPlayPauseButton().attachToListView(absListView);
                } else if(recyclerView != null) {
                    mediaController.getPlayPauseButton().attachToRecyclerView(recyclerView);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setting = new Setting(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        sendTrackerEvent("fragment", "start", this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        sendTrackerEvent("fragment", "stop", this.getClass().getSimpleName());
        super.onStop();
    }
    /**
     * Default Loader初期化メソッド
     */
    public void initLoader2() {
        // Uses the fragment id as the loader id; the cast throws ClassCastException unless the
        // subclass implements LoaderManager.LoaderCallbacks.
        getLoaderManager().initLoader(getId(), null, (LoaderManager.LoaderCallbacks)this);
    }

    /**
     * Default Loaderリフレッシュメソッド
     */
    public void restartLoader2() {
        getLoaderManager().restartLoader(getId(), null, (LoaderManager.LoaderCallbacks)this);
    }

    /**
     * Default Loader解放メソッド
     */
    public void destoryLoader2() {
        getLoaderManager().destroyLoader(getId());
    }

    /**
     * Loader初期化メソッド<br>
     *     <ul>
     *         <li>初回のみinitLoader2()を呼び出す</li>
     *     </ul>
     */
    public final void initLoaderOnce() {
        // The timestamp is set in finally, so even a failed first init starts the 100 ms window,
        // while loaderInitialized stays false and the next call tries again.
        try {
            if (!loaderInitialized) {
                initLoader2();
                loaderInitialized = true;
            }
        } finally {
            lastLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * Loaderリフレッシュメソッド<br>
     *     <ul>
     *         <li>lastLoadTimeを調べて100msより後の場合のみ再初期化する</li>
     *     </ul>
     */
    public final void restartLoaderIfStale() {
        // Skipped calls still move lastLoadTime forward: after an init at 1000 ms, calls at 1050
        // and 1120 are skipped (50 and 70 ms since the previous one) and a call at 1300 restarts
        // (180 ms).
        long check = System.currentTimeMillis();
        try {
            if (check - lastLoadTime > 100) {
                restartLoader2();
            }
        } finally {
            lastLoadTime = check;
        }
    }

    /**
     * Loader解放メソッド
     */
    public final void releaseLoader() {
        destoryLoader2();
    }

    /**
     * 再生中のトラックを取得
     */
    public Track getTrack() {
        return track;
    }

    /**
     * Relies on onActivityCreated having set mediaController; enabling drag hides the play/pause
     * button and disabling it shows the button again.
     */
    public void setDragEnabled(boolean isEnable) {
        if(isEnable) {
            mediaController.getPlayPauseButton().hide(true);
        } else {
            mediaController.getPlayPauseButton().show(true);
        }
    }

    @Override
    public void onWaveformCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        //ignore
    }

    @Override
    public void onFftCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        if (visualizationView != null) {
            // Wraps the raw FFT bytes with their sampling rate; waveform captures are ignored.
            FftData data = new FftData(bytes, samplingRate);
            visualizationView.update(data, null);
        }
    }

    @Override
    public void onVisualizerReset() {
        // Only the page currently on screen in MainActivity redraws; elsewhere isPageVisible is
        // false.
        if (isPageVisible() && visualizationView != null) {
            visualizationView.invalidateIfDirty();
        }
    }

    /**
     * A null argument is replaced by the current track from PlayOrderHelper. Clearing a previously
     * set track resets the view and calls onTrackUpdated. Switching to a track with another id, or
     * staying without one, only resets the view. The same id changes nothing.
     */
    public void updateTrack(Track track) {
        if(track == null) {
            track = PlayOrderHelper.getCurrentTrack(getActivity());
        }
        if(track == null && this.track != null) {
            this.track = null;
            visualizationView = null;
            onTrackUpdated();
        } else if(this.track == null || this.track.getId() != track.getId()) {
            this.track = track;
            visualizationView = null;
        }
    }

    public void onTrackUpdated() {
        //ignore
    }

    public void onEvent(MediaControlEvent event) {
        switch (event.getType()) {
            case START:
            case STOP:
            case PAUSE: {
                //再生・停止・一時停止
                LogUtil.debug(TAG, "onPlayStateChange #" + pageNumber);
                // Carries the event's track, although handleMessage ignores it for code 103.
                handler.sendMessage(
                        handler.obtainMessage(103, event.getTrack()));
                break;
            }
            case BUFFRING:
            case PREPARED: {
                //バッファリング中・準備完了
                handler.sendEmptyMessage(101);
                break;
            }
            case CURRENT_TRACK_CHANGE: {
                Log.d(TAG, "onTrackChanged #" + pageNumber);
                //トラック変更
                handler.sendMessage(
                        handler.obtainMessage(102, event.getTrack()));
                break;
            }
            default: {
                break;
            }
        }
    }

    public void setVisualizationView(BarVisualizationView visualizationView) {
        this.visualizationView = visualizationView;
    }

    public void showProgressDialog() {
        // Any earlier dialog is dismissed first so at most one is shown; the new one cannot be
        // cancelled, so hideProgressDialog must be called to close it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.opening_tracks));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public String getTitle(Context context) {
        return context.getString(R.string.title_playlist);
    }

    public void restartActivity() {
        Intent intent = new Intent();
        intent.setAction("actoin.restart");
        // Hands the result to the activity that started this one and then closes this activity;
        // what follows is up to that caller.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    public boolean isMainActivity() {
        return getActivity() instanceof MainActivity;
    }

    /**
     * On MainActivity the saved state for this page wins and leaves pendingArguments in place;
     * otherwise pendingArguments is returned once and cleared, so a second call gets null.
     */
    public Bundle takePendingArguments() {
        Bundle state = null;
        if(isMainActivity()) {
            state = ((MainActivity) getActivity()).getSavedState(pagePosition);
            if(state == null && pendingArguments != null) {
                state = pendingArguments;
                pendingArguments = null;
            }
        } else {
            if(pendingArguments != null) {
                state = pendingArguments;
                pendingArguments = null;
            }
        }
        return state;
    }

    public void setPendingArguments(Bundle args) {
        pendingArguments = args;
    }

    public int getPageIndex() {
        return pagePosition;
    }

    public void addDragListener(MainActivity.ViewPagerDragListener listener) {
        if(isMainActivity()) {
            ((MainActivity) getActivity()).addDragListener(listener);
        }
    }

    public void removeDragListener(MainActivity.ViewPagerDragListener listener) {
        if(isMainActivity()) {
            ((MainActivity) getActivity()).removeDragListener(listener);
        }
    }

    public boolean isPageVisible() {
        if(isMainActivity()) {
            return ((MainActivity) getActivity()).isCurrentPage(pagePosition);
        }
        return false;
    }

    private Tracker getTracker() {
        // Assumes the application object is MyApplication; getActivity must be non-null when this
        // runs.
        MyApplication application = (MyApplication) getActivity().getApplicationContext();
        Tracker mTracker = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
        return mTracker;
    }

    public void sendTrackerEvent(String category, String action, String label) {
        // getTracker is called again for the send; no event is sent when no tracker is returned.
        if(getTracker() != null) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            // Build and send an Event.
            getTracker().send(builder.setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    public boolean usesToolbarOffset() {
        return false;
    }

    /**
     * The scroll callbacks only log here; subclasses override them to react.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        LogUtil.debug(TAG, String.format("onScrollChanged %d %b %b", scrollY, firstScroll, dragging));
    }

    @Override
    public void onDownMotionEvent() {
        LogUtil.debug(TAG, "onDownMotionEvent");
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        LogUtil.debug(TAG, "onUpOrCancelMotionEvent");
    }

    public android.support.v7.widget.Toolbar getToolbar() {
        if(getActivity() != null) {
            // Casts without checking, so a host that is not a BaseActivity throws
            // ClassCastException.
            return ((BaseActivity)getActivity()).getToolbar();
        }
        return null;
    }

    public ActionMode startActionMode2(android.view.ActionMode.Callback callback) {
        // Falls back to the activity's own action mode when there is no toolbar.
        if(getToolbar() != null) {
            return getToolbar().startActionMode(callback);
        } else {
            return getActivity().startActionMode(callback);
        }
    }
}
