/*
 * Shows the art, title, artist and star rating of the album whose key the host PlayActivity
 * reports, and refreshes on onResume and, while visible, on the ContentManager callbacks reload
 * and changedMedia. setAlbumImage takes one of two routes. If the current media belongs to that
 * album, its art is loaded at once and sent through mHandler. Otherwise the album row is looked up
 * and ViewCache loads the art later through MyImageObserver. Either way setBitmap runs on
 * mHandler's thread. The rating comes from the favorites provider, and user changes update or
 * insert that row depending on whether favorite was found. In portrait, tapping the art toggles an
 * enlarged mode; mTimer blocks further taps until a shrink's deferred layout restore has run.
 */
package jp.co.melvovo.android.localplayer.ui.plugin;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.melvovo.android.localplayer.PlayActivity;
import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.consts.MediaConsts;
import jp.co.melvovo.android.localplayer.core.ContentManager;
import jp.co.melvovo.android.localplayer.provider.ContentsUtils;
import jp.co.melvovo.android.localplayer.ui.ControlFragment;
import jp.co.melvovo.android.localplayer.util.Funcs;
import jp.co.melvovo.android.localplayer.util.ImageObserver;
import jp.co.melvovo.android.localplayer.util.ViewCache;
import jp.co.melvovo.android.localplayer.util.bean.FavoriteInfo;

public class AlbumArtFragment extends Fragment implements
    ContentManager, RatingBar.OnRatingBarChangeListener, View.OnClickListener{
    /**
     * Returns null once the fragment is detached, because getActivity() is null then.
     */
    public PlayActivity getMain(){
        return (PlayActivity) getActivity();
    }
    /**
     * Dereferences getMain(), so this may only be called while the fragment is attached.
     */
    public String getAlbumKey(){
        return getMain().getAlbumKey();
    }
    /**
     * Pixel size read from the albumart_size dimension in onActivityCreated and passed as the
     * requested size to getUnManagerImage.
     */
    int imagesize; //画像サイズ設定
    SharedPreferences mPref;
    ImageView imageAlbumArt;
    RatingBar ratingBar1;
    TextView txtTitle1;
    TextView txtTitle2;
    /**
     * Non-null only when a favorites row exists for mAlbumId, either found in setAlbumImage or
     * created in onRatingChanged; onRatingChanged uses it to choose between update and insert.
     */
    private FavoriteInfo favorite = null;
    /**
     * Album key last resolved through the album-lookup route; a repeat call with the same key
     * skips the lookup and image request, and the media route clears it.
     */
    String beforeSetting = null;
    Fragment parent;
    private LinearLayout mPlayViewLayout;
    private LinearLayout mSongInfoLayout;
    /**
     * Height of mPlayViewLayout before enlarging, which the deferred restore in scaleDownAlbumArt
     * applies again.
     */
    private int mOrgLayoutSize;
    private int mScaleLayoutSize;
    private LinearLayout mSongTxtLayout;
    /**
     * Non-null from the start of a shrink until its restore runs, or until onPause cancels it;
     * onClick ignores taps meanwhile.
     */
    private Timer mTimer = null;
    /**
     * True while the art is enlarged; onClick flips it after each scale call.
     */
    private boolean mAlbumartScale = false;
    long mAlbumId;//現在扱っているアルバムID

    private ViewCache mViewCache;

    /**
     * The ViewCache fragment tagged "tag_cache" is looked up lazily and kept once found; a null
     * result is looked up again on the next call.
     */
    ViewCache getCache(){
        if(mViewCache==null){
            mViewCache = (ViewCache)getFragmentManager().findFragmentByTag("tag_cache");
        }
        return mViewCache;
    }
    Handler mHandler;

    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment alive;
     * messages arriving after it is collected are dropped.
     */
    static private class MyHandler extends Handler {
        WeakReference<AlbumArtFragment> refFragment;

        MyHandler(AlbumArtFragment activity) {
            refFragment = new WeakReference<AlbumArtFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AlbumArtFragment fragment = refFragment.get();
            if(fragment==null){
                return;
            }

            switch(msg.what){
            // Reads the album _id for the current key and shows the rating that ViewCache holds
            // for it.
            case 100: // アルバムの評価を反映する
                String albumKey = fragment.getAlbumKey();
                if(albumKey!=null){
                    Hashtable<String, String> albumInfo = ContentsUtils.getAlbum(
                            fragment.getActivity(), new String[] { "_id",
                                    "album",
                                    "artist",
                                    "album_key" },
                            albumKey);

                    String id = albumInfo.get("_id");
                    final FavoriteInfo inf = fragment.getCache().getFavorite(Funcs.getInt(id), "album");
                    fragment.ratingBar1.setRating(inf.rating);
                }
                break;
            // obj carries the bitmap that setAlbumImage loaded from the current media.
            case 105:
                fragment.setBitmap((Bitmap) msg.obj);
                break;
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new MyHandler(this);
        // The preferences are fetched once; later onCreate calls on the same instance reuse them.
        if (mPref == null) {
            mPref = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.play_view_albumart, null);
        imageAlbumArt = (ImageView) root.findViewById(R.id.imageAlbumArt);

        txtTitle1 = (TextView) root.findViewById(R.id.txtTitle1);
        txtTitle2 = (TextView) root.findViewById(R.id.txtTitle2);
        ratingBar1 = (RatingBar) root.findViewById(R.id.ratingBar1);
        ratingBar1.setOnRatingBarChangeListener(this);
        imageAlbumArt.setOnClickListener(this);

        // The layouts used by scale up and down are looked up only in portrait, and onClick acts
        // only in portrait, so those fields are never touched in landscape.
        Configuration config = getResources().getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
            mPlayViewLayout = (LinearLayout)root.findViewById(R.id.playViewLayout);
            mPlayViewLayout.setOnClickListener(this);

            mSongInfoLayout = (LinearLayout)root.findViewById(R.id.songInfoLayout);
            mSongTxtLayout = (LinearLayout)root.findViewById(R.id.songTxtLayout);
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before onResume makes the first setAlbumImage call, so image requests always get a
        // real size.
        imagesize = getResources().getDimensionPixelSize(R.dimen.albumart_size);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, because onPause clears the displayed bitmap.
        setAlbumImage();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The view drops its bitmap before sourcebmp is recycled, so it never draws a recycled
        // bitmap.
        imageAlbumArt.setImageBitmap(null);
        if (sourcebmp != null) {
            sourcebmp.recycle();
            sourcebmp = null;
            imageAlbumArt.setImageBitmap(null);
        }
        // Cancelling a pending restore keeps it from touching views after pause; clearing mTimer
        // lets taps work again after resume.
        if(mTimer!=null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    Bitmap sourcebmp;

    /**
     * アルバムアートを設定する
     */
    public void setAlbumImage() {
        // Nothing changes while no album key is set.
        String album_key = getAlbumKey();
        if (album_key != null) {
            String currentAlbumKey = null;
            long mediaId = getCache().getCurrentId();
            // A negative id means no current media; currentAlbumKey stays null and the
            // album-lookup route is taken.
            if (mediaId >= 0) {
                Hashtable<String, String> tbl = ContentsUtils.getMedia(
                        getActivity(),
                        new String[] { "album_key" },
                        mediaId);
                if (tbl != null && tbl.size() > 0) {
                    currentAlbumKey = tbl.get("album_key");
                }
            }
            Hashtable<String, String> tbl = new Hashtable<String, String>();
            Hashtable<String, String> albumInfo = new Hashtable<String, String>();
            Bitmap bitmap = null;
            // Example: the playing track's album_key equals album_key, so the art comes straight
            // from mediaId and albumInfo is filled in the same call. beforeSetting is reset so a
            // later switch to another album looks it up again.
            if (currentAlbumKey != null
                    && currentAlbumKey.equals(album_key)) {
                beforeSetting = null;
                bitmap = Funcs.getAlbumArt(getActivity(), mediaId,
                        -1, tbl, albumInfo);
            } else if (album_key != null // 違う場合は、Media関連（アーティスト、アルバム）からアルバムアートを取得する
                    && (beforeSetting == null || !beforeSetting
                            .equals(album_key))) {
                ContentsUtils.getAlbum(getActivity(),
                        new String[] { "_id", "album",
                                "artist",
                                "album_key" },
                        album_key, albumInfo);
                beforeSetting = album_key;
            }
            // The bitmap goes through message 105 instead of being set here, so it is applied on
            // mHandler's thread, the one that ran onCreate.
            if (bitmap != null) {
                Message msg = mHandler.obtainMessage(105);
                msg.obj = bitmap;
                mHandler.sendMessage(msg);
            } else if (albumInfo.size() > 0) {
                getCache().getUnManagerImage(albumInfo.get("album"),
                        albumInfo.get("artist"), album_key,
                        new MyImageObserver(), imagesize);
            }

            // Titles and rating update only when an album _id was found. The cached rating is
            // shown first, then replaced by the favorites row if one exists.
            String id = albumInfo.get("_id");
            if (id != null) {
                txtTitle1.setText(albumInfo.get("album"));
                txtTitle2.setText(albumInfo.get("artist"));
                final FavoriteInfo inf = getCache().getFavorite(Funcs.getInt(id), "album");
                ratingBar1.setRating(inf.rating);

                mAlbumId = Long.parseLong(id);
                // Reset before the query, so when no row exists the next user rating change
                // inserts one.
                favorite = null;
                Cursor cur = null;
                try {
                    cur = getActivity().getContentResolver().query(
                            MediaConsts.FAVORITE_CONTENT_URI, new String[] {
                                    "_id",
                                    "point" },
                            "media_id = ? and type = ?",
                            new String[] { Long.toString(mAlbumId),
                                    "album" }, null);
                    // Only the first matching row is read.
                    if (cur != null && cur.moveToFirst()) {
                        final int rating = cur.getInt(cur
                                .getColumnIndex("point"));

                        favorite = new FavoriteInfo();
                        favorite.media_id = mAlbumId;
                        favorite.rating = rating;

                        ratingBar1.setRating(rating);
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        }
    }

    private void setBitmap(Bitmap bm) {
        imageAlbumArt.setImageBitmap(bm);
        // Asks for a new layout pass because the new bitmap can differ in size from the previous
        // one.
        imageAlbumArt.requestLayout();
    }

    /**
     * Posts each loaded bitmap to mHandler, so setBitmap runs on that handler's thread whichever
     * thread calls onLoadImage.
     */
    class MyImageObserver implements ImageObserver {
        @Override
        public void onLoadImage(final Bitmap bmp) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setBitmap(bmp);
                }
            });
        }
    }

    @Override
    public void reload() {
        // Skipped while the fragment is not visible.
        if(isVisible()){
            setAlbumImage();
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating,
            boolean fromUser) {
        // Ignores setRating calls made by setAlbumImage and the handler, so showing a rating never
        // writes it back.
        if (!fromUser) {
            return;
        }
        // The rating is cast to int before storing; for example, 3.5 stars is saved and cached as
        // 3.
        if (favorite != null) // 更新の場合
        {
            ContentValues values = new ContentValues();
            values.put("point", (int) rating);

            getActivity().getContentResolver().update(
                    MediaConsts.FAVORITE_CONTENT_URI,
                    values,
                    "media_id = ? AND type = ?",
                    new String[] { Long.toString(mAlbumId),
                            "album" });
            favorite.rating = (int) rating;
        } else // 登録の場合
        {
            Cursor cur = null;
            try {
                ContentValues values = new ContentValues();
                values.put("media_id", mAlbumId);
                values.put("point", (int) rating);
                values.put("type",
                        "album");
                getActivity().getContentResolver().insert(
                        MediaConsts.FAVORITE_CONTENT_URI, values);

                // Keeps the new row's state so the next change on this album updates it instead of
                // inserting again.
                favorite = new FavoriteInfo();
                favorite.media_id = mAlbumId;
                favorite.rating = (int) rating;
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    @Override
    public void release() {
        // 何もしない

    }

    @Override
    public void changedMedia() {
        if(isVisible()){
            setAlbumImage();
        }
    }

    /**
     * The art grows by the scaleX/scaleY resource factors around the resource pivot over 300 ms,
     * and setFillAfter keeps the enlarged size. The play layout then turns vertical at the
     * activity's main play height, the text is centered on the theme background, SONGLIST fades
     * out and the controls are shown.
     */
    private void scaleUpAlbumArt(){
        imageAlbumArt.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // Read before setLayoutParams changes the height, so the restore can return to it.
        mOrgLayoutSize = mPlayViewLayout.getHeight();

        PlayActivity act = (PlayActivity)getActivity();
        // With no activity, mScaleLayoutSize keeps its earlier value, which is 0 on the first
        // enlarge.
        if(act!=null){
            mScaleLayoutSize = act.getMainPlayHeight();
        }

        float _scaleX = Float.valueOf(getResources().getString(R.string.scaleX));
        float _scaleY = Float.valueOf(getResources().getString(R.string.scaleY));
        int _pivotX = getResources().getInteger(R.integer.pivotX);
        int _pivotY = getResources().getInteger(R.integer.pivotY);
        ScaleAnimation scale = new ScaleAnimation(1.0f, _scaleX, 1.0f, _scaleY, _pivotX, _pivotY);
        scale.setDuration(300);
        scale.setFillAfter(true);
        imageAlbumArt.startAnimation(scale);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mScaleLayoutSize);
        mPlayViewLayout.setOrientation(LinearLayout.VERTICAL);
        mPlayViewLayout.setLayoutParams(params);

        if(act!=null){
            int resource_id = act.getThemeBackground();
            mSongTxtLayout.setBackgroundResource(resource_id);
            mSongTxtLayout.setPadding(20, 4, 20, 4);
        }
        mSongInfoLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        txtTitle1.setGravity(Gravity.CENTER);
        txtTitle2.setGravity(Gravity.CENTER);

        FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentByTag("SONGLIST");
        FragmentTransaction ft = fm.beginTransaction();
        if(f!=null){
            ft.setCustomAnimations(R.anim.alpha_show, R.anim.alpha_hide).hide(f).commit();
        }

        // Assumes a ControlFragment tagged "tag_control" exists.
        ControlFragment fc = (ControlFragment)getFragmentManager().findFragmentByTag("tag_control");
        fc.showControl(true);
    }

    /**
     * The shrink animation starts at once, but the layout restore is deferred 200 ms, landing
     * partway through the 300 ms animation.
     */
    private void scaleDownAlbumArt(){
        mScaleLayoutSize = mOrgLayoutSize;
        float _scaleX = Float.valueOf(getResources().getString(R.string.scaleX));
        float _scaleY = Float.valueOf(getResources().getString(R.string.scaleY));
        int _pivotX = getResources().getInteger(R.integer.pivotX);
        int _pivotY = getResources().getInteger(R.integer.pivotY);
        ScaleAnimation scale = new ScaleAnimation(_scaleX, 1.0f, _scaleY, 1.0f, _pivotX, _pivotY);
        scale.setDuration(300);
        scale.setFillAfter(true);
        imageAlbumArt.startAnimation(scale);

        if(mTimer==null){
            // A daemon timer, and a Handler bound to the calling thread (the one running onClick),
            // so the TimerTask posts its view changes back to that thread.
            mTimer = new Timer(true);
            final Handler handler = new Handler();
            // The first run comes after 200 ms. The posted runnable cancels and clears mTimer,
            // which ends the 1000 ms repeat and lets onClick accept taps again.
            mTimer.schedule(new TimerTask(){
                @Override
                public void run() {
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            imageAlbumArt.setBackgroundResource(R.drawable.album_border_mini);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mOrgLayoutSize);
                            mPlayViewLayout.setOrientation(LinearLayout.HORIZONTAL);
                            mPlayViewLayout.setLayoutParams(params);

                            mSongTxtLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
                            mSongInfoLayout.setGravity(Gravity.LEFT);
                            txtTitle1.setGravity(Gravity.LEFT);
                            txtTitle2.setGravity(Gravity.LEFT);

                            FragmentManager fm = getFragmentManager();
                            Fragment f = fm.findFragmentByTag("SONGLIST");
                            FragmentTransaction ft = fm.beginTransaction();
                            if(f!=null){
                                ft.setCustomAnimations(R.anim.alpha_show, R.anim.alpha_hide).show(f).commit();
                            }
                            if(mTimer!=null){
                                mTimer.cancel();
                                mTimer = null;
                            }
                        }
                    });
                }
            }, 200, 1000);
        }
    }
    @Override
    public void onClick(View v) {
        Configuration config = getResources().getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
            // Tapping the art toggles between enlarged and normal; tapping the surrounding layout
            // only shrinks.
            switch(v.getId()){
            case R.id.imageAlbumArt:
                // Ignored while a restore is pending or the fragment is detached.
                if(mTimer==null && getMain()!=null){
                    if(!mAlbumartScale){
                        scaleUpAlbumArt();
                        mAlbumartScale = true;
                    }else {
                        scaleDownAlbumArt();
                        mAlbumartScale = false;
                    }
                }
                break;
            case R.id.playViewLayout:
                // Acts only while enlarged, so the layout never triggers an enlarge.
                if(mTimer==null && getMain()!=null && mAlbumartScale){
                    scaleDownAlbumArt();
                    mAlbumartScale = false;
                }
                break;
            }
        }
    }
}
