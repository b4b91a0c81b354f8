/*
 * Backs the cache list screen: it maps each RecyclerItem type to a layout and holder, then fills
 * album, artist and cached-track rows from the item's payload. The fragment is shared state
 * throughout: it supplies the current track, receives the visualizer view of the row that is
 * playing, and applies ratings when the rating bar is released. Artwork goes through Universal
 * Image Loader with one shared set of options. Each image view's tag holds the URI it was last
 * asked to show, which avoids reloading on rebind. The header's add and edit buttons post the
 * list's Cache items on the default EventBus.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity.SelectAction;
import jp.co.melvovo.android.localplayer.activity.MainActivity.SelectActionEvent;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.SpaceHolder;
import jp.co.melvovo.android.localplayer.core.bean.RatingHeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class ListRecyclerAdapter extends BaseRecyclerViewAdapter<RecyclerItem>
        implements View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = ListRecyclerAdapter.class.getSimpleName();
    /**
     * Package-private, and read on every bind for the current track and the visualizer hand-off.
     */
    CachelistFragment fragment;
    private LayoutInflater inflater;
    /**
     * One options object serves every image load: cached in memory and on disk, no_album shown
     * while loading, EXIF orientation applied, and RGB_565 to use half the memory per pixel of
     * ARGB_8888.
     */
    private DisplayImageOptions displayOptions;
    /**
     * At most one of albumInfo and artistInfo is set, in the constructor. Only the header row's
     * icon reads them.
     */
    private AlbumInfo albumInfo;
    private ArtistInfo artistInfo;
    private Setting setting;

    /**
     * fragment.mediaInfo is read only here, so later changes to it don't reach the header icon
     * until a new adapter is built.
     */
    public ListRecyclerAdapter(CachelistFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.setting = new Setting(fragment.getActivity());
        inflater = LayoutInflater.from(fragment.getActivity());
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.no_album)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // When mediaInfo is null or of another type, both fields stay null and the header binding
        // leaves the icon alone.
        if (this.fragment.mediaInfo != null) {
            if (this.fragment.mediaInfo instanceof AlbumInfo) {
                albumInfo = (AlbumInfo) this.fragment.mediaInfo;
            } else if (this.fragment.mediaInfo instanceof ArtistInfo) {
                artistInfo = (ArtistInfo) this.fragment.mediaInfo;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == RecyclerItem.RecyclerItemType.Header.ordinal()) {
            return new SpaceHolder(inflater.inflate(
                    R.layout.viewadapter_space, parent, false));
        } else if (viewType == RecyclerItem.RecyclerItemType.Footer.ordinal()) {
            return new SpaceHolder(inflater.inflate(
                    R.layout.recycleradapter_footer, parent, false));
        } else if (viewType == RecyclerItem.RecyclerItemType.Information.ordinal()) {
            HeaderListViewHolder view = new HeaderListViewHolder(inflater.inflate(
                    R.layout.fragment_cachelist_header, parent, false));
            // Both buttons share this adapter as their listener, and onClick tells them apart by
            // view id.
            view.buttonAdd.setOnClickListener(this);
            view.buttonEdit.setOnClickListener(this);
            return view;
        } else if (viewType == RecyclerItem.RecyclerItemType.Index.ordinal()) {
            return new IndexViewHolder(inflater.inflate(
                    R.layout.recycleradapter_index, parent, false));
        } else if (viewType == RecyclerItem.RecyclerItemType.Rating.ordinal()) {
            RatingViewHolder view = new RatingViewHolder(inflater.inflate(
                    R.layout.fragment_cachelist_rating, parent, false));
            // Only ACTION_UP triggers applyRating, so the rating is applied once per gesture and
            // not on every move. Masking with ACTION_MASK strips the pointer index bits, so a
            // multi-touch up is not taken for ACTION_UP. Returning false lets the bar handle the
            // touch itself.
            view.ratingBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            fragment.applyRating((RatingBar) v);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            return view;
        } else {
            return new ItemViewHolder(inflater.inflate(
                    R.layout.fragment_cachelist_list_row, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        super.onBindViewHolder(holder, pos);
        RecyclerItem item = getItem(pos);

        if (holder instanceof ItemViewHolder) {
            ItemViewHolder vholder = ((ItemViewHolder) holder);
            if (item.getItem() instanceof AlbumInfo) {
                bindAlbum(vholder, item);
            } else if (item.getItem() instanceof ArtistInfo) {
                bindArtist(vholder, item);
            } else {
                bindCache(vholder, item);
            }
        } else if (holder instanceof IndexViewHolder) {
            bindIndexHolder((IndexViewHolder) holder, item);
        } else if (holder instanceof RatingViewHolder) {
            RatingViewHolder vholder = (RatingViewHolder) holder;
            // A Rating row's payload must be a RatingHeaderInfo.
            RatingHeaderInfo info = (RatingHeaderInfo) item.getItem();
            vholder.ratingBar.setRating(info.getRating());
        } else if (holder instanceof HeaderListViewHolder) {
            HeaderListViewHolder vholder = (HeaderListViewHolder) holder;
            // The album artwork is passed as the album key and the artist artwork as the artist
            // key, which matches how bindAlbum and bindArtist call loadImage.
            if (albumInfo != null) {
                loadImage(vholder.imageIcon, null, albumInfo.artwork);
            } else if (artistInfo != null) {
                loadImage(vholder.imageIcon, null, artistInfo.artwork);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int ithType = super.getItemViewType(position);
        if (ithType == RecyclerView.INVALID_TYPE) {
            RecyclerItem item = getItem(position);
            if (item != null) {
                ithType = item.getType().ordinal();
            }
        }
        return ithType;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_add) {
            ArrayList<RecyclerItem> items = new ArrayList<RecyclerItem>();
            for (RecyclerItem item : getItems()) {
                if (item.getItem() instanceof Cache) {
                    items.add(item);
                }
            }
            SelectActionEvent event = new SelectActionEvent(SelectAction.REGIST, items);
            EventBus.getDefault().post(event);
        } else if (v.getId() == R.id.button_edit) {
            ArrayList<RecyclerItem> items = new ArrayList<RecyclerItem>();
            for (RecyclerItem item : getItems()) {
                if (item.getItem() instanceof Cache) {
                    items.add(item);
                }
            }
            SelectActionEvent event = new SelectActionEvent(SelectAction.EDIT, items);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * The second line shows either a pluralised track count or the artist name, depending on the
     * setting. For example, trackCount 1 picks the singular form of NTracks with 1 as its
     * argument.
     */
    private void bindAlbum(ItemViewHolder vholder, RecyclerItem item) {
        AlbumInfo album = (AlbumInfo) item.getItem();
        vholder.textTitle.setText(album.getTitle());
        if (setting.isShowTrackCount()) {
            vholder.textContents.setText(getContext().getResources().getQuantityString(R.plurals.NTracks, album.trackCount, album.trackCount));
        } else {
            vholder.textContents.setText(album.artist);
        }

        // Album rows look up artwork by album key only.
        String artistKey = null;
        String albumKey = album.artwork;
        // ビジュアライザを表示する
        vholder.textTitle.setTypeface(null, Typeface.NORMAL);
        // Holders are recycled, so the bold title, visible visualizer and sub layout left by an
        // earlier row are reset before the playing check runs.
        vholder.imageLoading.setVisibility(View.GONE);
        vholder.barVisualizer.setVisibility(View.GONE);
        vholder.imageView.clearColorFilter();
        vholder.textSubLayout.setVisibility(View.GONE);
        // When this album matches the current track, the title turns bold and this row's
        // visualizer goes to the fragment. If several rows match, the one bound last is the one
        // the fragment holds.
        if (isPlaying(this.fragment.getTrack(), item.getItem())) {
            vholder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(vholder.barVisualizer);
            vholder.barVisualizer.setVisibility(View.VISIBLE);
        }
        loadImage(vholder.imageView, artistKey, albumKey);
    }

    /**
     * Resolves a URI through MiscUtils.getArtPath from whichever keys are non-null. The image
     * view's tag records the URI last requested, so rebinding the same row to the same art does
     * nothing. A different URI cancels any pending load on this view first, so a recycled view
     * can't end up showing the previous row's image.
     */
    private void loadImage(ImageView imageView, String artistKey, String albumKey) {
        // 画像を読み込む
        String uri = MiscUtils.getArtPath(getContext(), artistKey, albumKey);
        if (uri != null) {
            String curPath = (String) imageView.getTag();
            // Example: binding a view to URI u sets its tag to u, and binding it to u again skips
            // the load. Binding it to v replaces the tag and starts a new load.
            if (curPath == null || !curPath.equals(uri)) {
                imageView.setTag(uri);
                ImageLoader.getInstance().cancelDisplayTask(imageView);
                ImageLoader.getInstance().displayImage(uri, imageView, displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ImageView imageView = (ImageView) view;
                        if (imageView != null) {
                            imageView.setImageResource(R.drawable.no_album);
                            // Clearing the tag after a failure makes the next bind try the load
                            // again and not skip it as already shown.
                            imageView.setTag(null);
                        }
                    }
                });
            }
        } else {
            // With no URI, the tag is cleared so a later bind that does have art will load it.
            imageView.setTag(null);
            imageView.setImageResource(R.drawable.no_album);
        }
    }

    /**
     * The second line formats Format_TrackAlbum with the track count and then the album count.
     * Artist rows look up artwork by artist key only.
     */
    private void bindArtist(ItemViewHolder vholder, RecyclerItem item) {
        ArtistInfo view = (ArtistInfo) item.getItem();
        vholder.textTitle.setText(view.getTitle());
        vholder.textContents.setText(String.format(getContext().getString(R.string.Format_TrackAlbum), view.trackCount, view.albumCount));

        String artistKey = view.artwork;
        String albumKey = null;
        // ビジュアライザを表示する
        vholder.textTitle.setTypeface(null, Typeface.NORMAL);
        // Resets the recycled row state, the same as in bindAlbum.
        vholder.imageLoading.setVisibility(View.GONE);
        vholder.barVisualizer.setVisibility(View.GONE);
        vholder.imageView.clearColorFilter();
        vholder.textSubLayout.setVisibility(View.GONE);
        // A match here only compares the artist, so every album of the playing artist's row shows
        // as playing.
        if (isPlaying(this.fragment.getTrack(), item.getItem())) {
            vholder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(vholder.barVisualizer);
            vholder.barVisualizer.setVisibility(View.VISIBLE);
        }
        loadImage(vholder.imageView, artistKey, albumKey);
    }

    /**
     * Builds the second line from album, artist and file format, joining the non-empty parts with
     * " - ". For example, album "A", no artist and format "MP3" give "A - MP3", and all three
     * empty give "".
     */
    private void bindCache(ItemViewHolder vholder, RecyclerItem item) {
        Cache cache = (Cache) item.getItem();
        StringBuilder line2 = new StringBuilder();
        if (cache.getAlbum() != null && cache.getAlbum().length() > 0) {
            if (line2.length() > 0) {
                line2.append(" - ");
            }
            line2.append(cache.getAlbum());
        }
        if (cache.getArtist() != null && cache.getArtist().length() > 0) {
            if (line2.length() > 0) {
                line2.append(" - ");
            }
            line2.append(cache.getArtist());
        }
        String fileFormat = MiscUtils.getFileFormat(cache.getPath());
        if (fileFormat != null && fileFormat.length() > 0) {
            if (line2.length() > 0) {
                line2.append(" - ");
            }
            line2.append(fileFormat);
        }
        vholder.textTitle.setText(cache.getTitle2());
        vholder.textContents.setText(line2.toString());
        vholder.textDuration.setText(MiscUtils.formatDuration(cache.getDateModified()));
        vholder.ratingBar.setRating(cache.getRating());
        // Cache
        File targetFile = Environments.getFileForSource(getContext(), cache.getPath());
        if (targetFile != null && targetFile.exists()) {
            vholder.imageCacheState.setVisibility(View.GONE);
        } else {
            vholder.imageCacheState.setVisibility(View.VISIBLE);
        }
        // ビジュアライザを表示する
        vholder.textTitle.setTypeface(null, Typeface.NORMAL);
        vholder.imageLoading.setVisibility(View.GONE);
        vholder.barVisualizer.setVisibility(View.GONE);
        vholder.imageView.clearColorFilter();
        // Only cache rows show the sub layout. Album and artist rows hide it.
        vholder.textSubLayout.setVisibility(View.VISIBLE);
        if (isPlaying(this.fragment.getTrack(), item.getItem())) {
            vholder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(vholder.barVisualizer);
            vholder.barVisualizer.setVisibility(View.VISIBLE);
        }
        // Cache rows pass the track path as the artist key and the album art path as the album
        // key.
        loadImage(vholder.imageView, cache.getPath(), cache.getAlbumArtPath());
    }

    /**
     * A null track means nothing is playing. An album matches on artist and on album title, both
     * compared with TextUtils.equals, which also treats two nulls as equal. An artist matches on
     * artist name and a cache on file path. Any other payload never matches.
     */
    private boolean isPlaying(Track track, Object other) {
        if (track == null) {
            return false;
        }
        if (other instanceof AlbumInfo) {
            AlbumInfo now = (AlbumInfo) other;
            return TextUtils.equals(now.artist, track.getArtist())
                    && TextUtils.equals(now.getTitle(), track.getAlbum());
        } else if (other instanceof ArtistInfo) {
            ArtistInfo now = (ArtistInfo) other;
            return now.artist.equals(track.getArtist());
        } else if (other instanceof Cache) {
            Cache now = (Cache) other;
            return (track.getPath().equals(now.getPath()));
        }
        return false;
    }

    /**
     * Its fields are filled by ButterKnife.inject in the constructor, and the adapter adds the
     * click listeners after that.
     */
    public static class HeaderListViewHolder extends RecyclerView.ViewHolder {

        public Button buttonAdd;
        public Button buttonEdit;
        public ImageView imageIcon;

        public HeaderListViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    /**
     * One holder class serves album, artist and cache rows. Each bind method sets which parts are
     * visible.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView textTitle;
        TextView textContents;
        TextView textDuration;
        ImageView imageCacheState;
        BarVisualizationView barVisualizer;
        ImageView imageView;
        View imageLoading;
        View textSubLayout;
        RatingBar ratingBar;

        public ItemViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Its single rating bar gets a touch listener in onCreateViewHolder, which reports the rating
     * to the fragment.
     */
    public static class RatingViewHolder extends RecyclerView.ViewHolder {

        public RatingBar ratingBar;

        public RatingViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }
}
