/*
 * Shows the now-playing page of MainActivity's pager: transport buttons, toggle labels for
 * shuffle, repeat, crossfade, effects, lyrics and bookmark recording, elapsed and total time,
 * lyrics text and a visualizer plugin view. onAttach caches the MainActivity and the current track
 * and registers on two event buses. onCreateView inflates and wires the view once and reuses it on
 * later calls. onResume and the pager callbacks refresh the UI and start the plugin only while
 * this page is visible. Commands go either as action intents to MediaPlayerService or as calls on
 * the activity's ServiceHolder, which every user here checks for null first.
 */
package jp.co.melvovo.android.localplayer.fragment.albumart;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.io.File;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.MainActivity.SaveStateFragment;
import jp.co.melvovo.android.localplayer.activity.MainActivity.ViewPagerDragListener;
import jp.co.melvovo.android.localplayer.activity.MainActivity.VisualizerViewListener;
import jp.co.melvovo.android.localplayer.activity.tagedit.EditTagActivity;
import jp.co.melvovo.android.localplayer.activity.tagedit.SearchCoverArt;
import jp.co.melvovo.android.localplayer.api.VisualizerPlugin;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.dialog.BookmarkSaveDialog;
import jp.co.melvovo.android.localplayer.core.dialog.BookmarkSaveDialog.BookmarkSaveDialogListener;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.core.view.RepeatingImageButton;
import jp.co.melvovo.android.localplayer.core.view.RepeatingImageButton.RepeatListener;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.fragment.view.VisualizerView;
import jp.co.melvovo.android.localplayer.fragment.view.VisualizerView.LongPressListener;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault.DefaultVisualizerPlugin;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent.MediaProgressEvent;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.service.ServiceHandleEvent;
import jp.co.melvovo.android.localplayer.service.ServiceHandleEvent.ConnectState;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FFTUtils.FftData;
import jp.co.melvovo.android.localplayer.util.FFTUtils.WaveformData;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MediaUtils;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * アルバムアートファラグメント
 *
 */
public class AlbumArtFragment extends BaseFragment implements View.OnClickListener,
        SaveStateFragment, ViewPagerDragListener, VisualizerViewListener {

    static final String TAG = AlbumArtFragment.class.getSimpleName();
    VisualizerView mVisualizerPluginView;
    RepeatingImageButton mBtnRewind;
    ImageButton mBtnPlay;
    RepeatingImageButton mBtnFastforward;
    TextView mTextStateShuffle;
    TextView mTextStateRepeat;
    TextView mTextStateCrossFade;
    TextView mTextStateEQ;
    TextView mTextState3D;
    TextView mTextStateBASS;
    TextView mTextStateLyric;
    TextView mTextStateBookmark;
    TextView mTextTime;
    TextView mTextTotalTime;
    ScrollView mScrollLyrics;
    TextView mTextLyrics;
    RelativeLayout mTextContents;
    /**
     * Text colors resolved once in onCreate: mColorOn marks an active toggle, mColorOff an
     * inactive one, and mColorRecording the bookmark label while a range is being recorded.
     */
    int mColorOn;
    int mColorOff;
    int mColorRecording;
    private boolean mResumed;
    /**
     * Set by the first bookmark click and cleared either by the second click or by a track change
     * in updateTrack; while it is true, mRecordStart holds the start of the range.
     */
    private boolean mRecording = false;
    /**
     * Bookmark range as positions from ServiceHolder.getPosition; onSaveBookmark stores
     * mRecordStart as f_position and the difference between the two as f_duration.
     */
    long mRecordStart, mRecordEnd;
    MainActivity mActivity;
    /**
     * Inflated once and kept across onCreateView calls, so the injected fields and the listeners
     * set on them stay valid for the fragment's lifetime.
     */
    private View mRootView;
    private VisualizerPlugin mVisualizerPlugin;


    /**
     * Receives the BookmarkSaveDialog result from both places that end a recording: the bookmark
     * label's second click and a track change in updateTrack.
     */
    private BookmarkSaveDialogListener mBookmarkSaveListener = new BookmarkSaveDialogListener() {

        @Override
        public void onSaveBookmark(DialogFragment dialog) {
            String name = ((BookmarkSaveDialog)dialog).getBookmarkName();
            Log.d(TAG, String.format(getString(R.string.mes_save_bookmark), name,
                    MiscUtils.formatMillis(mRecordStart), MiscUtils.formatMillis(mRecordEnd)));
            // The row is keyed to the current track's path and tags, so nothing is inserted when
            // there is no track.
            if (track == null) {
                Log.e(TAG, "Failed to save bookmark: track is null");
                return;
            }

            // Example: with mRecordStart 30000 and mRecordEnd 45000, the row gets f_position 30000
            // and f_duration 15000, the dialog's name as f_title, and the track's path, tags, art
            // path and MIME type. It is inserted at PlaylistContentProvider's bookmark URI.
            ContentValues values = new ContentValues();
            values.put("f_uri", track.getPath());
            values.put("f_title", name);
            values.put("f_orig_title", track.getTitle());
            values.put("f_artist", track.getArtist());
            values.put("f_album", track.getAlbum());
            values.put("f_albumart", track.getAlbumArtPath());
            values.put("f_position", mRecordStart);
            values.put("f_duration", mRecordEnd - mRecordStart);
            values.put("f_mime", track.getMimeType());
            getActivity().getContentResolver().insert(PlaylistContentProvider.bookmarkUri,
                    values);
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    String.format(getString(R.string.mes_save_bookmark), ((BookmarkSaveDialog)dialog).getBookmarkName(),
                            MiscUtils.formatTime(mRecordStart), MiscUtils.formatTime(mRecordEnd)),
                    Toast.LENGTH_SHORT).show();
            dialog.getDialog().dismiss();
        }

        @Override
        public void onCancelBookmark(DialogFragment dialog) {
            dialog.getDialog().cancel();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // プラグイン画面の指定
        mVisualizerPlugin = new DefaultVisualizerPlugin();
        // Colors are read here, before onCreateView, because updateLayout and updateState apply
        // them as soon as the view is built.
        mColorOn = getResources().getColor(R.color.ex_white_7);
        mColorOff = getResources().getColor(R.color.ex_gray_6);
        mColorRecording = getResources().getColor(R.color.ex_red_5);

        Log.d("TAG", "AlbumArtFragment onCreate call #"+pageNumber);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d("TAG", "AlbumArtFragment onAttach call #"+pageNumber);
        super.onAttach(activity);
        try {
            // The cast is the only check that the host is a MainActivity, whose drag listener
            // registry and getServiceHolder are used throughout. addDragListener is undone by
            // removeDragListener in onDetach.
            mActivity = (MainActivity)activity;
            mActivity.addDragListener(this);

            // 現在のトラックの取得
            track = PlayOrderHelper.getCurrentTrack(getActivity());

        } catch (ClassCastException e) {
            // Rethrown with the host's description, so the failure names the activity that was
            // rejected.
            throw new ClassCastException(activity.toString()
                    + " must be of MainActivity class");
        }

        // Registers on both the default EventBus and the application's bus; the onEvent methods
        // below are the handlers. Both registrations are undone in onDetach. Attach and detach
        // must stay paired, since EventBus throws when a subscriber is registered twice.
        EventBus.getDefault().register(this);
        MyApplication.getEventBus().register(this);
    }

    /**
     * Layout id that onCreateView inflates.
     */
    public int getTracker() {
        return R.layout.fragment_albumart;
    }

    @Override
    public void onDetach() {
        Log.d("TAG", "AlbumArtFragment onDetach call #"+pageNumber);
        super.onDetach();
        mActivity.removeDragListener(this);

        EventBus.getDefault().unregister(this);
        MyApplication.getEventBus().unregister(this);
    }

    @Override
    public void onPause() {
        Log.d("TAG", "AlbumArtFragment onPause call #"+pageNumber);
        super.onPause();
        // Undoes the registerListener call made in onResume. The plugin is stopped whether or not
        // this page is visible, because onResume restarts it only for the visible page.
        MyApplication.getInstance().unregisterListener(this);
        mResumed = false;
        mVisualizerPlugin.stop();
    }

    @Override
    public void onResume() {
        Log.d("TAG", "AlbumArtFragment onResume call #"+pageNumber);
        super.onResume();
        MyApplication.getInstance().registerListener(this);
        // The track is re-read because playback may have moved on while the fragment was paused. A
        // page that is not visible skips refresh and the plugin start and waits for onPageChanged.
        track = PlayOrderHelper.getCurrentTrack(getActivity());
        mResumed = true;
        if(isPageVisible()) {
            refresh();
            mVisualizerPlugin.start();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("TAG", "AlbumArtFragment onDestroy call #"+pageNumber);
        super.onDestroy();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.title_albumart);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // レイアウトの取得
        if (mRootView != null) {
            // A cached root may still belong to the container of an earlier hierarchy. A View can
            // have only one parent, so it is detached first; adding a view that still has a parent
            // throws IllegalStateException.
            ViewGroup parent = (ViewGroup)mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        } else {
            // First call only: inflate without attaching, since the framework adds the returned
            // view, then bind the fields before any of them is used below.
            mRootView = inflater.inflate(getTracker(), container, false);
            ButterKnife.inject(this, mRootView);
            Log.d("TAG", "AlbumArtFragment onCreateView #"+pageNumber);
            // Each time the root is attached to a window, track info and lyrics are redrawn, which
            // also covers a reused root being shown again.
            mRootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View arg0) {
                    Log.d("TAG", "AlbumArtFragment attached #"+pageNumber);
                    updateTrackInfo();
                }

                @Override
                public void onViewDetachedFromWindow(View arg0) {
                    Log.d("TAG", "AlbumArtFragment detached #"+pageNumber);
                }

            });
            // プラグインViewの追加
            mVisualizerPluginView.setLongPressListener(new LongPressListener(){
                // Long presses on the plugin area do nothing.
                @Override
                public void onLongPress() {
                }
            });
            // The plugin builds its own view for the VisualizerView container; the container's
            // existing children are removed first, so only the plugin view remains.
            View pluginView = mVisualizerPlugin.createView(inflater, mVisualizerPluginView);
            mVisualizerPluginView.removeAllViews();
            mVisualizerPluginView.addView(pluginView);

            // リスナを設定
            mTextStateShuffle.setOnClickListener(this);
            // The state labels and the play button all share this fragment's onClick, which
            // branches on view id; rewind and fast-forward get RepeatListeners instead.
            mBtnPlay.setOnClickListener(this);
            mTextStateRepeat.setOnClickListener(this);
            mTextStateCrossFade.setOnClickListener(this);
            mTextStateEQ.setOnClickListener(this);
            mTextState3D.setOnClickListener(this);
            mTextStateBASS.setOnClickListener(this);
            mTextStateLyric.setOnClickListener(this);
            mTextStateBookmark.setOnClickListener(this);
            // Rewind: a single click sends the back action to MediaPlayerService, while holding
            // the button fires onRepeat, which seeks to 5000 before the current position each
            // time. Example: from position 62000, one repeat seeks to 57000.
            mBtnRewind.setRepeatListener(new RepeatListener() {
                @Override
                public void onRepeat(View v, long duration, int repeatcount) {
                    sendTrackerEvent("albumart.fragment", "rewind", "repeatcount:"+repeatcount+" duration:"+duration);
                    ServiceHolder holder = mActivity.getServiceHolder();
                    if (holder != null) {
                        try {
                            holder.seek(holder.getPosition() - 5000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onClick(View v) {
                    sendTrackerEvent("albumart.fragment", "rewind", "click");
                    Intent intent = new Intent(getActivity(), MediaPlayerService.class);
                    intent.setAction("back");
                    getActivity().startService(intent);
                }
            }, 500);
            // Mirror of the rewind button: a click sends the next action, and each repeat seeks to
            // 5000 past the current position.
            mBtnFastforward.setRepeatListener(new RepeatListener() {
                @Override
                public void onRepeat(View v, long duration, int repeatcount) {
                    sendTrackerEvent("albumart.fragment", "fastforword", "repeatcount:"+repeatcount+" duration:"+duration);
                    ServiceHolder holder = mActivity.getServiceHolder();
                    if (holder != null) {
                        try {
                            holder.seek(holder.getPosition() + 5000);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onClick(View v) {
                    sendTrackerEvent("albumart.fragment", "fastforword", "click");
                    Intent intent = new Intent(getActivity(), MediaPlayerService.class);
                    intent.setAction("next");
                    getActivity().startService(intent);
                }
            }, 500);
        }
        // Runs on every call, including reuse of the cached root, so the time labels' placement
        // follows the current lyrics setting.
        updateLayout();
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Play toggles through the playpause action; the other labels
        // change service or settings state and then recolor through updateState.
        if (v.getId() == R.id.btn_play) {
            // 再生/停止ボタン
            sendTrackerEvent("albumart.fragment", "play", "click");
            Intent intent = new Intent(getActivity(), MediaPlayerService.class);
            intent.setAction("playpause");
            getActivity().startService(intent);
        } else if (v.getId() == R.id.text_state_repeat) {
            // リピート
            sendTrackerEvent("albumart.fragment", "repeat", "click");
            ServiceHolder holder = mActivity.getServiceHolder();
            if (holder != null) {
                try {
                    int i = holder.getRepeatMode();
                    // Cycles the repeat mode 0, 1, 2, 0. updateState shows 0 as REP in the off
                    // color, 1 as REP1 in the on color and 2 as REP in the on color.
                    holder.setRepeatMode(i+1 > 2 ? 0 : i+1);
                    updateState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (v.getId() == R.id.text_state_shuffle) {
            // シャッフル
            sendTrackerEvent("albumart.fragment", "shuffle", "click");
            ServiceHolder holder = mActivity.getServiceHolder();
            if (holder != null) {
                try {
                    // Inverts the shuffle flag read from the holder.
                    holder.setShuffle(!holder.isShuffle() ? true : false);
                    updateState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (v.getId() == R.id.text_state_bookmark) {
            sendTrackerEvent("albumart.fragment", "record", "click");
            // Without a service holder there is no position to record, so the click is ignored.
            ServiceHolder holder = mActivity.getServiceHolder();
            if (holder == null) {
                return;
            }
            long currentPosition = 0;
            boolean playing = false;
            // If the remote calls fail, the position stays 0 and playback counts as stopped.
            try {
                currentPosition = holder.getPosition();
                playing = holder.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
                playing = false;
            }
            // The first click marks the start and starts playback if it is paused, so the range
            // can advance.
            if (!mRecording) {
                // 録音開始
                mRecordStart = currentPosition;
                Log.d(TAG, "Recording start: " + MiscUtils.formatMillis(mRecordStart));

                if (!playing) {
                    Intent intent = new Intent(getActivity(), MediaPlayerService.class);
                    intent.setAction("playpause");
                    getActivity().startService(intent);
                }

                mRecording = true;
            } else {
                // The second click closes the range. If the player is now before the start, the
                // end is raised to the start and the start then drops to the current position, so
                // the range still runs forward. Example: start 60000 and now 50000 gives start
                // 50000, end 60000; start 30000 and now 45000 gives start 30000, end 45000.
                mRecordEnd = currentPosition;
                if(mRecordEnd < mRecordStart) {
                    mRecordEnd = mRecordStart;
                }
                mRecordStart = (mRecordEnd != mRecordStart) ? mRecordStart : currentPosition;

                Log.d(TAG, String.format("Recording end: %s - %s", MiscUtils.formatMillis(mRecordStart), MiscUtils.formatMillis(mRecordEnd)));
                // Pauses playback while the name dialog is open. A stopped player is left alone,
                // because playpause would start it.
                if (playing) {
                    Intent intent = new Intent(getActivity(), MediaPlayerService.class);
                    intent.setAction("playpause");
                    getActivity().startService(intent);
                }

                mRecording = false;

                // mBookmarkSaveListener reads mRecordStart and mRecordEnd only when the user
                // confirms, so the saved row uses their values at that moment.
                BookmarkSaveDialog d = new BookmarkSaveDialog();
                d.setListener(mBookmarkSaveListener);
                d.show(getActivity().getSupportFragmentManager(), "BookmarkSaveDialog");
            }

            updateState();
        } else if (v.getId() == R.id.text_state_eq) {
            // Effect numbers used here and in updateState: 1 for the EQ label, 2 for bass and 3
            // for 3D.
            toggleEffect(1);
        } else if (v.getId() == R.id.text_state_3d) {
            toggleEffect(3);
        } else if (v.getId() == R.id.text_state_bass) {
            toggleEffect(2);
        } else if (v.getId() == R.id.text_state_crossfade) {
            // Crossfade is kept in the settings object, and reload.configuration is sent to the
            // service after the flag is flipped.
            setting.setCrossfade(!setting.isCrossfade() ? true : false);
            Intent intent = new Intent(getActivity(), MediaPlayerService.class);
            intent.setAction("reload.configuration");
            getActivity().startService(intent);
        } else if (v.getId() == R.id.text_state_lyric) {
            // The lyrics toggle changes both the time-label layout (updateLayout, which also loads
            // lyrics through updateTrackInfo) and the label color. A toast follows when lyrics are
            // now on but the loaded text is empty.
            setting.setLyrics(!setting.isLyrics() ? true : false);
            updateLayout();
            updateState();
            boolean showLyric = setting.isLyrics();
            if(showLyric && mTextLyrics.getText().length() == 0) {
                Toast.makeText(getActivity(), R.string.msg_lyrics_not_avablable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Flips one audio effect on the service. setEffectEnabled's return is compared with the state
     * before the call; if they are equal the switch did not take and a toast reports it. Example:
     * enabled false and result false gives the toast, while result true applies effects and
     * recolors the labels.
     */
    private void toggleEffect(int type) {
        ServiceHolder holder = mActivity.getServiceHolder();
        if (holder != null) {
            try {
                boolean enabled = holder.isEffectEnabled(type);
                boolean result = holder.setEffectEnabled(type, !enabled ? true : false);
                if (result == enabled) {
                    // 失敗
                    Toast.makeText(getActivity(), R.string.msg_effect_failed, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    holder.applyEffect(0);
                    updateState();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items left from other pages before inflating this page's menu, so the album-art
        // items do not pile up on top of them.
        menu.clear();
        inflater.inflate(R.menu.albumart, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids this fragment does not handle return false so the host can process them; handled ids
        // return true even when there is no track.
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.action_tagsearch) {
            sendTrackerEvent("albumart.fragment", "tagsearch", "click");
            if (track != null) {
                // SearchCoverArt runs asynchronously for the track id, cast to int. A positive
                // result rebuilds the plugin title, which uses the art path; any other result
                // shows an error toast.
                new SearchCoverArt(getActivity(), new Integer[] {
                        (int)track.getId()
                }) {
                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        if (result > 0) {
                            updatePluginTrackInfo();
                        } else {
                            Toast.makeText(getActivity(),
                                    R.string.error_albumart, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        } else if (id == R.id.action_tagedit) {
            sendTrackerEvent("albumart.fragment", "tagedit", "click");
            if (track != null) {
                Intent intent = new Intent(getActivity(), EditTagActivity.class);
                // EditTagActivity receives the track path in a one-element array under
                // key.target.uris.
                intent.putExtra("key.target.uris", new String[] {
                        track.getPath()
                });
                startActivity(intent);
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onScrollActive() {
        LogUtil.d(TAG, "onPageDrag #"+pageNumber);
    }

    @Override
    public void onPageChanged(int dragedPagePosition) {
        LogUtil.d(TAG, "onPageSelected #"+pageNumber + ": "+dragedPagePosition);
        // Only the page whose pagePosition equals the selected position refreshes and starts its
        // plugin; stopping is left to onScrollIdle.
        if(dragedPagePosition == pagePosition) {
            refresh();
            mVisualizerPlugin.start();
        }
    }

    @Override
    public Bundle getSavedState() {
        return null;
    }

    @Override
    public void onScrollIdle() {
        LogUtil.d(TAG, "onPageIdle #"+pageNumber);
        // Once scrolling settles, a page that is not visible stops its plugin, so the plugin runs
        // only while its page is shown.
        if(!isPageVisible()) {
            mVisualizerPlugin.stop();
        }
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }

    @Override
    public void onWaveformCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        // Wraps the raw capture bytes and sampling rate for the plugin; the FFT callback below
        // does the same with FftData.
        if (mVisualizerPlugin != null) {
            WaveformData data = new WaveformData(waveform, samplingRate);
            mVisualizerPlugin.onWaveformData(data);
        }
    }

    @Override
    public void onFftCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        if (mVisualizerPlugin != null) {
            FftData data = new FftData(fft, samplingRate);
            mVisualizerPlugin.onFftData(data);
        }
    }

    @Override
    public void onVisualizerReset() {
    }

    @Override
    public void updateTrack(Track track) {
        // A null argument falls back to the current track from PlayOrderHelper; the result is then
        // reloaded by id into the track field.
        if(track == null) {
            // 曲情報取得
            track = PlayOrderHelper.getCurrentTrack(getActivity());
        }
        // The outgoing track is kept so that a change of id can be detected for an open recording.
        Track current = this.track;
        if(track != null) {
            this.track = PlayOrderHelper.findTrackById(getActivity(), track.getId());
        } else {
            this.track = null;
        }

        // 一時停止
        // Buffering of the same track also lands here; only a change of track ends a recording.
        if (mRecording && current != null && (this.track == null || this.track.getId() != current.getId())) {
            // Ends the range at the outgoing track's getDateModified value, the same value
            // updateTime falls back to as the track duration. It then pauses playback and asks for
            // a bookmark name.
            mRecordEnd = current.getDateModified();
            Log.d(TAG, String.format("Recording end: %s - %s", MiscUtils.formatMillis(mRecordStart), MiscUtils.formatMillis(mRecordEnd)));
            Intent intent = new Intent(getActivity(), MediaPlayerService.class);
            intent.setAction("playpause");
            getActivity().startService(intent);
            mRecording = false;
            // 保存
            BookmarkSaveDialog d = new BookmarkSaveDialog();
            d.setListener(mBookmarkSaveListener);
            d.show(getFragmentManager(), "BookmarkSaveDialog");
        }

        refresh();
    }

    @Override
    public void onTrackUpdated() {
        updateState();
    }

    public void onEvent(ServiceHandleEvent event) {
        // Redraws once the service connects, because updateState skips every service-backed label
        // while the holder is null.
        if(event.getState() == ConnectState.CONNECT) {
            refresh();
        }
    }

    private void updateLayout() {
        // Margins converted from dp to pixels, truncated by the cast. Example: at density 2.0,
        // 12dp gives 24px and 15dp gives 30px.
        int translate = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                12.0f, getResources().getDisplayMetrics()));
        int margin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f,
                getResources().getDisplayMetrics()));

        // With lyrics shown, both time labels shrink to 16sp and sit on either side of the play
        // button, aligned to its bottom and 15dp up, leaving room for the lyrics view. Total time
        // uses the on color and the plugin is enabled.
        if (setting.isLyrics()) {
            mScrollLyrics.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.btn_play);
            param.addRule(RelativeLayout.LEFT_OF, R.id.btn_play);
            param.rightMargin = param.rightMargin + translate;
            param.bottomMargin = margin;
            mTextTime.setLayoutParams(param);
            mTextTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            mTextTime.setGravity(Gravity.CENTER_VERTICAL);

            param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.btn_play);
            param.addRule(RelativeLayout.RIGHT_OF, R.id.btn_play);
            param.leftMargin = param.leftMargin + translate;
            param.bottomMargin = margin;
            mTextTotalTime.setLayoutParams(param);
            mTextTotalTime.setTextColor(mColorOn);
            mTextTotalTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            mTextTotalTime.setGravity(Gravity.CENTER_VERTICAL);

            mVisualizerPlugin.setEnabled(true);
        } else {
            // Without lyrics, elapsed time is centered at 40sp with total time below it at 20sp in
            // the off color. Each label is shifted by a negative 12dp margin, and the plugin is
            // disabled.
            mScrollLyrics.setVisibility(View.GONE);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            param.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            param.rightMargin = param.rightMargin - translate;
            mTextTime.setGravity(Gravity.NO_GRAVITY);
            mTextTime.setLayoutParams(param);
            mTextTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40.0f);
            param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            param.addRule(RelativeLayout.BELOW, R.id.textTime);
            param.leftMargin = param.leftMargin - translate;
            mTextTotalTime.setGravity(Gravity.NO_GRAVITY);
            mTextTotalTime.setLayoutParams(param);
            mTextTotalTime.setTextColor(mColorOff);
            mTextTotalTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            mVisualizerPlugin.setEnabled(false);
        }
        // The layout may have just switched lyrics on, so track info and lyrics are reloaded
        // afterwards.
        updateTrackInfo();
    }

    private void refresh() {
        updateTrackInfo();
        updateState();
    }

    final void updateTrackInfo() {
        // Views exist only after onCreateView has injected them, which is tested through
        // mBtnRewind; the host must also be attached.
        if (mActivity != null && mBtnRewind != null) {
            if (track != null) {
                int len = (int)track.getDateModified();

                //歌詞の表示
                if (setting.isLyrics()) {
                    // Lyrics are cached on the track's tag: null means not yet looked up, and an
                    // empty string means none were found. The cache database is tried first, then
                    // the lyrics file from Environments. A non-empty file result is written back
                    // to the cache, so later loads of the same path find it there.
                    if(track.getTag() == null) {
                        String lyrics = CacheIndexHelper.getLyrics(getActivity(), track.getPath());
                        if(lyrics != null) {
                            track.setTag(lyrics);
                        } else {
                            File lyricsFile = Environments.getLyricsFile(getActivity(), track.getPath());
                            if (lyricsFile != null && lyricsFile.exists()) {
                                lyrics = MediaUtils.readLyrics(lyricsFile.getPath());
                                track.setTag(lyrics != null ? lyrics : "");
                                if(!MiscUtils.isEmpty(lyrics)) {
                                    CacheIndexHelper.saveLyrics(getActivity(), track.getPath(),
                                            track.getTag());
                                }
                            } else {
                                track.setTag("");
                            }
                        }

                    }
                    mTextLyrics.setText(track.getTag());

                } else {
                    mTextLyrics.setText("");
                }
            } else {
                // クリア
                mTextTime.setText("");
                mTextTotalTime.setText("");
                mTextLyrics.setText("");
                mBtnPlay.setImageResource(R.drawable.button_play);
            }
            // Runs in both branches, so the plugin title is cleared when there is no track.
            updatePluginTrackInfo();
        }
    }

    private void updateState() {
        // getView() is null before the view is created and after it is destroyed; nothing is
        // touched in that case.
        if (getView() != null) {
            // 歌詞
            mTextStateLyric.setTextColor(setting.isLyrics() ? mColorOn : mColorOff);
            // クロスフェード
            mTextStateCrossFade.setTextColor(setting.isCrossfade() ? mColorOn : mColorOff);
            // ブックマーク
            if (mRecording) {
                mTextStateBookmark.setTextColor(mColorRecording);
            } else {
                mTextStateBookmark.setTextColor(mColorOff);
            }
            ServiceHolder holder = mActivity.getServiceHolder();
            if (holder != null) {
                // Fallbacks if a remote call throws partway: values read before the failure are
                // kept, the rest stay false or 0, and the effect labels keep their previous
                // colors.
                boolean b_playing = false, b_shuffle = false;
                int repeatmode = 0;
                try {
                    b_playing = holder.isPlaying();
                    repeatmode = holder.getRepeatMode();
                    b_shuffle = holder.isShuffle();

                    // イコライザ
                    mTextStateEQ.setTextColor(mActivity.getServiceHolder().isEffectEnabled(1) ? mColorOn : mColorOff);
                    // ３Ｄ
                    mTextState3D.setTextColor(mActivity.getServiceHolder().isEffectEnabled(3) ? mColorOn : mColorOff);
                    // bass
                    mTextStateBASS.setTextColor(mActivity.getServiceHolder().isEffectEnabled(2) ? mColorOn : mColorOff);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // シャッフル
                mTextStateShuffle.setTextColor(b_shuffle ? mColorOn : mColorOff);
                // 再生ボタン
                if (b_playing) {
                    mBtnPlay.setImageResource(R.drawable.button_pause);
                } else {
                    mBtnPlay.setImageResource(R.drawable.button_play);
                }
                // This is the same view as mTextStateRepeat, looked up again from the root. A mode
                // outside 0 to 2 leaves its text and color unchanged.
                TextView tv = (TextView)mRootView.findViewById(R.id.text_state_repeat);
                if (repeatmode == 0) {
                    tv.setText("REP");
                    tv.setTextColor(mColorOff);
                } else if (repeatmode == 1) {
                    tv.setText("REP1");
                    tv.setTextColor(mColorOn);
                } else if (repeatmode == 2) {
                    tv.setText("REP");
                    tv.setTextColor(mColorOn);
                }
                // カウンタを設定
                updateTime();
            }
        }
    }

    /**
     * Elapsed and total time for the labels. The duration starts from the track's getDateModified
     * value and is replaced by the service duration when the remote calls succeed. If getPosition
     * throws, the position shows 0 and the track value stays.
     */
    final void updateTime() {
        ServiceHolder holder = mActivity.getServiceHolder();

        if (holder != null) {
            long currentPosition = 0;
            long duration = 0;
            if (track == null) {
                // Also fills a missing track field, so this method can change the track shared
                // with the rest of the fragment.
                track = PlayOrderHelper.getCurrentTrack(getActivity());
            }
            if (track != null) {
                duration = track.getDateModified();
            }
            try {
                currentPosition = holder.getPosition();
                holder.getBufferPosition();
                duration = (int)holder.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 経過時間/総再生時間
            mTextTime.setText(MiscUtils.formatPosition(currentPosition));
            mTextTotalTime.setText(MiscUtils.formatTime(duration));
        }
    }

    /**
     * Passes the string from MiscUtils.getTrackInfo, built from the path and art path, to the
     * plugin; the string is empty when there is no track.
     */
    final void updatePluginTrackInfo() {
        if (mActivity != null) {
            String title = "";
            if (track != null) {
                title = MiscUtils.getTrackInfo(getActivity(), track.getPath(), track.getAlbumArtPath());
            }

            // tell the visualizer plugin about the track
            mVisualizerPlugin.setName(title);
        }
    }

    /**
     * EventBus delivers this on the posting thread; the message moves the update onto mHandler's
     * thread, where updateTime can touch views.
     */
    public void onEvent(MediaProgressEvent event) {
        mHandler.sendEmptyMessage(100);
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs the fragment. Message 100 is the progress tick; it updates the time only while
     * the fragment is attached and its page is visible, so off-screen pages skip the remote calls.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100 && mActivity != null) {
                // 現在プレイヤーが選択中の場合のみ更新
                if (isPageVisible()) {
                    updateTime();
                }
            }
        }
    };

    /**
     * The page index goes in the arguments Bundle, which the framework restores when it recreates
     * the fragment. This is why it is passed here rather than through a constructor.
     */
    public static AlbumArtFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", page);
        AlbumArtFragment fragment = new AlbumArtFragment();
        fragment.setArguments(args);

        return fragment;
    }

}
