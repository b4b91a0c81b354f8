/*
 * Binds the tracks of the play order list to recycled row views and keeps track of which rows are
 * selected. Each element is a RecyclerItem wrapping a Track. getView fills a ViewHolder with the
 * title, a joined album/artist/format line, the rating, a cache icon driven by the MediaDownloader
 * status, highlight styling keyed on getBitrate, and album art loaded through Universal Image
 * Loader. The selection methods change the items' selected flag and then call notifyDataSetChanged
 * so the list redraws. The constructor reads colors and the downloader through the fragment's
 * activity, so the fragment must already be attached.
 */
package jp.co.melvovo.android.localplayer.fragment.playorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.path.android.jobqueue.JobStatus;

import java.io.File;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;
import jp.co.melvovo.android.localplayer.R;

public class PlayOrderAdapter extends ArrayAdapter {
    private static final String TAG = PlayOrderAdapter.class.getSimpleName();
    private Context context;
    private PlayOrderFragment fragment;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private int playingColor;
    private int normalTitleColor;
    private int normalContentsColor;
    /**
     * Asked once per row for the download job status of a track path.
     */
    private MediaDownloader downloader;;

    public PlayOrderAdapter(PlayOrderFragment fragment) {
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.inflater = LayoutInflater.from(context);

        // Shared by every getView call: art is cached in memory and on disk, album_noart shows
        // while loading, and RGB_565 bitmaps use two bytes per pixel instead of four.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.album_noart)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        playingColor = fragment.getResources().getColor(R.color.playing_text);
        normalTitleColor = fragment.getResources().getColor(R.color.title_text);
        normalContentsColor = fragment.getResources().getColor(R.color.contents_text);
        downloader = ((MyApplication) fragment.getActivity()
                .getApplicationContext()).getStreamMediaServer().getMediaDownloader();
    }

    /**
     * Out-of-range positions are ignored; a valid position logs the title, sets the flag and
     * triggers a full redraw.
     */
    public void setItemChecked(int position, boolean isChecked) {
        if (position >= 0 && position < getCount()) {
            RecyclerItem item = getRecyclerItem(position);
            LogUtil.debug(TAG, "item:" + item.getTitle());
            item.setSelected(isChecked);
            notifyDataSetChanged();
        }
    }

    public void clearItemChecked(int position) {
        if (position >= 0 && position < getCount()) {
            RecyclerItem item = getRecyclerItem(position);
            item.setSelected(false);
            notifyDataSetChanged();
        }
    }

    /**
     * Clears every item's flag, then notifies once after the loop rather than once per item.
     */
    public void clearAllChecked() {
        int count = getCount();
        for (int n = 0; n < count; n++) {
            RecyclerItem item = getRecyclerItem(n);
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null for a position outside 0..getCount()-1 instead of passing it to the superclass;
     * getItem delegates here, so it returns null in the same cases.
     */
    public RecyclerItem getRecyclerItem(int position) {
        if (position >= 0 && position < getCount()) {
            return (RecyclerItem) super.getItem(position);
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getRecyclerItem(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * The id is the item's hashCode, and hasStableIds reports true, so the list view relies on
     * that hash staying the same for an item while it is shown.
     */
    @Override
    public long getItemId(int position) {
        return getRecyclerItem(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows get a ViewHolder stored as the view's tag, and recycled rows reuse it. Every
        // property below must therefore be set in all branches, or state from another track would
        // remain.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.play_order_row, parent,
                    false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Track track = (Track) getRecyclerItem(position).getItem();
        // This local StringBuilder shadows the context field, which is why the Android Context is
        // reached through this.context below. Non-empty parts are joined with " - ": album "A",
        // artist "B" and format "mp3" give "A - B - mp3", and an empty album gives "B - mp3".
        StringBuilder context = new StringBuilder();
        if (track.getAlbum() != null
                && track.getAlbum().length() > 0) {
            if (context.length() > 0) {
                context.append(" - ");
            }
            context.append(track.getAlbum());
        }

        if (track.getArtist() != null
                && track.getArtist().length() > 0) {
            if (context.length() > 0) {
                context.append(" - ");
            }
            context.append(track.getArtist());
        }

        String format = MiscUtils.getFileFormat(track.getPath());
        if (format != null && format.length() > 0) {
            if (context.length() > 0) {
                context.append(" - ");
            }
            context.append(format);
        }

        holder.textTitle.setText(track.getTitle2());
        holder.textContents.setText(context.toString());
        // The third text view shows the track's modification date as formatted by
        // MiscUtils.formatTime.
        holder.textDuration.setText(MiscUtils.formatTime
                (track.getDateModified()));
        holder.ratingBar.setRating(track.getRating());

        {
            // If a local file exists for the path, the icon is hidden. Otherwise it reflects the
            // downloader job: a RUNNING status or a getBitrate of 2 or 3 shows loading, any other
            // status except UNKNOWN shows queued, and UNKNOWN shows none.
            File cache = Environments.getFileForSource(this.context, track.getPath());
            if (cache != null && cache.exists()) {
                holder.imageCacheState.setVisibility(View.GONE);
            } else {
                holder.imageCacheState.setVisibility(View.VISIBLE);
                JobStatus status = downloader
                        .getStatus(track.getPath());
                // cache state icon: in progress, queued or not cached
                if (status == JobStatus.RUNNING || track.getBitrate() == 2 || track.getBitrate() == 3) {
                    holder.imageCacheState.setImageResource(R.drawable.cache_state_loading);
                } else {
                    if (status != JobStatus.UNKNOWN) {
                        holder.imageCacheState.setImageResource(R.drawable.cache_state_queued);
                    } else {
                        holder.imageCacheState.setImageResource(R.drawable.cache_state_none);
                    }
                }
            }
        }

        // Reset the loading indicator, the visualizer and the darkening filter before applying
        // this track's state, since a recycled row may still carry them.
        holder.imageLoading.setVisibility(View.GONE);
        holder.barVisualizerView.setVisibility(View.GONE);
        holder.albumArtImage.clearColorFilter();

        // A nonzero getBitrate switches to bold text in the playing color. A value of 2 also hands
        // this row's visualizer to the fragment and shows it, while 3 and every other nonzero
        // value darken the album art with a translucent black filter.
        if (track.getBitrate() != 0) {
            holder.textTitle.setTypeface(null, Typeface.BOLD);
            holder.textTitle.setTextColor(playingColor);
            holder.textContents.setTextColor(playingColor);
            if (track.getBitrate() == 2) {
                fragment.setVisualizationView(holder.barVisualizerView);
                holder.barVisualizerView.setVisibility(View.VISIBLE);
            } else if (track.getBitrate() == 3) {
                holder.albumArtImage.setColorFilter(0x77000000, PorterDuff.Mode.DARKEN);
            } else {
                holder.albumArtImage.setColorFilter(0x77000000, PorterDuff.Mode.DARKEN);
            }
        } else {
            holder.textTitle.setTypeface(null, Typeface.NORMAL);
            holder.textTitle.setTextColor(normalTitleColor);
            holder.textContents.setTextColor(normalContentsColor);
        }
        String url = MiscUtils.getAlbumArtUri(this.context, track.getPath(),
                track.getAlbumArtPath());
        if (url != null) {
            // The image view's tag remembers the URL it was last asked to show. A recycled row
            // already showing this URL skips the reload; otherwise any pending load for the view
            // is cancelled so an old image cannot land on the new row.
            String tag = (String) holder.albumArtImage.getTag();
            if (tag == null || !tag.equals(url)) {
                LogUtil.debug(TAG, tag + "->" + url);
                holder.albumArtImage.setTag(url);
                ImageLoader.getInstance().cancelDisplayTask(holder.albumArtImage);
                ImageLoader.getInstance().displayImage(url, holder.albumArtImage, imageOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri,
                                                        View view, FailReason failReason) {
                                ImageView imageView = (ImageView) view;
                                if (imageView != null) {
                                    imageView.setImageResource(R.drawable.album_noart);
                                    imageView.setTag(null);
                                }
                            }

                        });
            }
        } else {
            // With no art URL, clear the tag so a later URL is not mistaken for the current one,
            // and show the placeholder.
            holder.albumArtImage.setTag(null);
            holder.albumArtImage.setImageResource(R.drawable.album_noart);
        }
        return convertView;
    }

    /**
     * Holds one row's widgets; ButterKnife.inject fills them from the row view by resource id.
     */
    public class ViewHolder {
        TextView textTitle;
        TextView textContents;
        TextView textDuration;
        ImageView imageCacheState;
        BarVisualizationView barVisualizerView;
        ImageView albumArtImage;
        View imageLoading;
        RatingBar ratingBar;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
