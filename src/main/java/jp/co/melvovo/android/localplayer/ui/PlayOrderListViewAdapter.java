/*
 * Fills list rows for an ordered play list of OrderInfo items, one ArrayAdapter entry per track.
 * Each row shows the track number, title, album, artist, rating, duration and a cache icon, and a
 * row can also show a playing marker and a prefetch progress bar. getView reuses row views through
 * a ViewHolder stored in the view's tag. It reads the current position, current id, prefetch id,
 * progress values and favorites from the shared ViewCache. Items are loaded lazily with the column
 * set chosen by getProjection, unless setLoadSkip(true) has been called.
 */
package jp.co.melvovo.android.localplayer.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.ViewHolder;
import jp.co.melvovo.android.localplayer.provider.ContentsUtils;
import jp.co.melvovo.android.localplayer.util.Funcs;
import jp.co.melvovo.android.localplayer.util.SdCardAccessHelper;
import jp.co.melvovo.android.localplayer.util.ViewCache;
import jp.co.melvovo.android.localplayer.util.bean.FavoriteInfo;
import jp.co.melvovo.android.localplayer.util.bean.OrderInfo;

public class PlayOrderListViewAdapter extends ArrayAdapter<OrderInfo> {

    LayoutInflater inflator;
    List<OrderInfo> objects;
    ViewCache mViewCache;
    Context context;
    SharedPreferences pref;
    /**
     * When true, getView does not load unloaded items and shows placeholder text instead.
     */
    boolean loadskip = false;
    private boolean isSdCard;

    /**
     * Columns passed to OrderInfo.load when ContentsUtils.isSDCard reports true.
     */
    public final static String[] projection_sdcard = new String[] {
            "_id", "title", "album",
            "artist", "duration", "_data"
    };

    /**
     * Same columns as the SD card set plus media_key, used in every other case.
     */
    public final static String[] projection_nonsdcard = new String[] {
            "_id",
            "media_key",
            "title",
            "album",
            "artist",
            "duration",
            "_data"
    };

    /**
     * The list is handed to ArrayAdapter and also kept in objects, so setData's addAll goes into
     * the adapter's backing list.
     */
    public PlayOrderListViewAdapter(Context context, List<OrderInfo> objects, ViewCache viewCache) {
        super(context, 0, objects);
        this.objects = objects;
        this.context = context;
        this.mViewCache = viewCache;
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setLoadSkip(boolean skip) {
        this.loadskip = skip;
    }
    
    /**
     * Reads the preference on every call, so a changed setting takes effect at the next row bind.
     */
    public String[] getProjection() {
        return ContentsUtils.isSDCard(pref) ? projection_sdcard : projection_nonsdcard;
    }
    
    /**
     * Creates the inflater on first use and reuses it for later rows.
     */
    public LayoutInflater getInflator(Context context) {
        if (inflator == null) {
            inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return inflator;
    }

    /**
     * With a null argument the adapter is left empty after clear().
     */
    public void setData(List<OrderInfo> objects) {
        clear();
        if (objects != null) {
            this.objects.addAll(objects);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // 最初の１回は、テンプレートから作成するので時間がかかる
        if (convertView == null) {
            // Colors are applied only here, when a row is first inflated, so recycled rows keep
            // the colors they already have.
            convertView = getInflator(context).inflate(R.layout.grip_list_row1, parent, false);
            holder = new ViewHolder();
            holder.setImgGrip(convertView.findViewById(R.id.imgGrip));
            holder.setText1((TextView) convertView.findViewById(R.id.textTrack));
            mViewCache.getColorset().setColor("key.default.pri.color", holder.getText1());
            holder.setText2((TextView) convertView.findViewById(R.id.textTitle));
            mViewCache.getColorset().setColor("key.default.pri.color", holder.getText2());
            holder.setText3((TextView) convertView.findViewById(R.id.textAlbum));
            mViewCache.getColorset().setColor("key.default.sec.color", holder.getText3());
            holder.setText4((TextView) convertView.findViewById(R.id.textArtist));
            mViewCache.getColorset().setColor("key.default.sec.color", holder.getText4());
            holder.setText5((TextView) convertView.findViewById(R.id.textDuration));
            mViewCache.getColorset().setColor("key.default.sec.color", holder.getText5());
            holder.setRating1((RatingBar) convertView.findViewById(R.id.ratingBar1));
            holder.setProgressBar1((ProgressBar) convertView.findViewById(R.id.progressBar1));
            holder.setImgCache((ImageView) convertView.findViewById(R.id.imgCache));
            holder.setImgPlay((ImageView) convertView.findViewById(R.id.imgPlay));
            holder.setBackground(convertView.findViewById(R.id.background));
            convertView.setTag(holder);
        } else {
            // 2回め以降はタグを取得して再利用
            holder = (ViewHolder) convertView.getTag();
        }

        OrderInfo info = getItem(position);

        // Placeholders are written into every text field and the rating so a recycled row shows
        // none of the previous item's values.
        if (loadskip && !info.isLoaded()) {
            // テキストを変更
            holder.getText1().setText(Funcs.getTrack(info.index + 1));
            holder.getText2().setText("...");
            holder.getText3().setText("...");
            holder.getText4().setText("...");
            holder.getRating1().setRating(0);
            holder.getText5().setText("00:00");
            holder.getImgCache().setVisibility(View.GONE);
        } else {
            // Runs before any field is read, so title, album, artist, duration, id and data are
            // filled for this row.
            info.load(context, getProjection());

            // テキストを変更
            holder.getText1().setText(Funcs.getTrack(info.index + 1));
            holder.getText2().setText(info.title);

            holder.getText3().setText(info.album);

            holder.getText4().setText(info.artist);
            
            FavoriteInfo inf = mViewCache.getFavorite(info.id, "song");
            holder.getRating1().setRating(inf.rating);
            
            holder.getText5().setText(Funcs.makeTimeString(info.duration));
            // The cache icon is shown only when isSdCard is false and a cache file exists for the
            // item's data path.
            if (!isSdCard && SdCardAccessHelper.existCachFile(info.data)) {
                holder.getImgCache().setVisibility(View.VISIBLE);
            } else {
                holder.getImgCache().setVisibility(View.GONE);
            }
        }

        // Both the position and the id must match, so a duplicate of the playing track at another
        // position is not marked.
        if (mViewCache.getCurrentPos() == position
                && mViewCache.getCurrentId() == info.id
                && position >= 0) {
            holder.getImgPlay().setVisibility(View.VISIBLE);
            holder.getBackground().setVisibility(View.VISIBLE);
        } else {
            holder.getImgPlay().setVisibility(View.GONE);
            holder.getBackground().setVisibility(View.GONE);
        }

        // プログレスバー更新
        if (mViewCache.getPrefetchId() != -1
                && mViewCache.getPrefetchId() == info.id) {
            // A prefetch id of -1 means nothing is being prefetched, and a max of zero or less
            // hides the bar.
            if (mViewCache.getMax() > 0) {
                holder.getProgressBar1().setVisibility(View.VISIBLE);
                // Max and position are divided by 1000 before the int cast, so a max of 245000
                // becomes 245 and a position of 61500 becomes 61.
                holder.getProgressBar1().setMax((int) (mViewCache.getMax()/1000L));
                holder.getProgressBar1().setProgress((int) (mViewCache.getPos()/1000L));
            } else {
                holder.getProgressBar1().setVisibility(View.GONE);
            }
        } else {
            holder.getProgressBar1().setVisibility(View.GONE);
        }

        return convertView;
    }

}
