/*
 * Adapts a list of RecyclerItems for a RecyclerView on the playlist screen, on top of
 * BaseRecyclerViewAdapter, which handles some view types itself. getItemViewType turns each item's
 * RecyclerItemType into a view type, onCreateViewHolder inflates the matching layout and holder,
 * and onBindViewHolder picks a bind method by holder class and wrapped object. Those methods bind
 * playlists, playlist files, tracks, index rows and information rows. For tracks it asks the
 * owning PlaylistFragment for the current track, draws that row in bold and hands the row's bar
 * visualizer view to the fragment. Cover art loads through Universal Image Loader, guarded by a
 * per-view URL tag.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.DateFormat;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.HeaderViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.SpaceHolder;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.RecyclerItemType;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;
import android.widget.TextView;
import butterknife.ButterKnife;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;

public class PlaylistAdapter extends BaseRecyclerViewAdapter<RecyclerItem>{
    private static final String TAG = PlaylistAdapter.class.getSimpleName();

    //フラグメント
    private PlaylistFragment fragment;
    //インフレータ
    private LayoutInflater inflater;
    //イメージオプション
    private DisplayImageOptions imageOptions;
    //日時フォーマット
    private DateFormat dateFormat;

    /**
     * The fragment must be attached when this runs, since its activity supplies the base adapter's
     * context, the inflater and the date format.
     */
    public PlaylistAdapter(PlaylistFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.default_cover)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // This is the system's locale-dependent long date format, used for the modified date on
        // file rows.
        this.dateFormat = android.text.format.DateFormat.getLongDateFormat(fragment.getActivity());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view;
        if (type == RecyclerItem.RecyclerItemType.Header.ordinal()) {
            view = inflater.inflate(R.layout.item_header, viewGroup, false);
            return new BaseRecyclerViewAdapter.SpaceHolder(view);
        } else if (type == RecyclerItem.RecyclerItemType.Footer.ordinal()) {
            view = inflater.inflate(R.layout.item_footer, viewGroup, false);
            return new BaseRecyclerViewAdapter.SpaceHolder(view);
        } else if (type == RecyclerItem.RecyclerItemType.Information.ordinal()) {
            view = inflater.inflate(R.layout.item_information, viewGroup, false);
            return new BaseRecyclerViewAdapter.HeaderViewHolder(view);
        } else if (type == RecyclerItem.RecyclerItemType.Index.ordinal()) {
            view = inflater.inflate(R.layout.item_index, viewGroup, false);
            return new BaseRecyclerViewAdapter.IndexViewHolder(view);
        } else if (type == RecyclerItem.RecyclerItemType.FileItem.ordinal()) {
            view = inflater.inflate(R.layout.item_file, viewGroup, false);
            return new PlaylistAdapter.FileItemViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.item_media, viewGroup, false);
            return new PlaylistAdapter.MediaItemViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The base adapter decides first. A FileItem entry it leaves at -1 becomes
        // FileItem.ordinal(), which matches the FileItem branch in onCreateViewHolder.
        int type = super.getItemViewType(position);
        // -1: not a header/footer type handled by the base adapter
        if (type == -1) {
            RecyclerItem item = getItem(position);
            if (item != null) {
                type = item.getType().ordinal();
            } else {
                type = -1;
            }
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The base bind runs first. A FileItemViewHolder serves both playlists and files; if the
        // item wraps neither, the holder keeps whatever it showed before.
        super.onBindViewHolder(viewHolder, i);
        final RecyclerItem item = getItem(i);
        if (viewHolder instanceof PlaylistAdapter.FileItemViewHolder) {
            if (item.getItem() instanceof PlaylistViewItem) {
                bindPlaylistItem((PlaylistAdapter.FileItemViewHolder)viewHolder, item);
            } else if (item.getItem() instanceof FileViewItem) {
                bindFileItem((PlaylistAdapter.FileItemViewHolder) viewHolder, item);
            }
        } else if (viewHolder instanceof PlaylistAdapter.MediaItemViewHolder) {
            if (item.getItem() instanceof MediaMetaInfo) {
                bindMediaItem((PlaylistAdapter.MediaItemViewHolder)viewHolder, item);
            }
        } else if (viewHolder instanceof BaseRecyclerViewAdapter.IndexViewHolder) {
            bindIndexHolder((BaseRecyclerViewAdapter.IndexViewHolder) viewHolder, item);
        } else if (viewHolder instanceof BaseRecyclerViewAdapter.HeaderViewHolder) {
            BaseRecyclerViewAdapter.HeaderViewHolder viewHolder1 = (BaseRecyclerViewAdapter.HeaderViewHolder) viewHolder;
            // Information rows show a fixed play icon with the item's title.
            viewHolder1.imageIcon.setImageResource(R.drawable.ic_play_circle_outline_white_32dp);
            viewHolder1.textName.setText(item.getTitle());
        }
    }

    private boolean isSameTrack(Track info, Object item) {
        // Tracks match on equal path strings; false if either side is null or the item is not an
        // ITrack.
        if (item != null && info != null && item instanceof ITrack) {
            return ((ITrack) item).getPath().equals(info.getPath());
        }
        return false;
    }

    /**
     * プレイリスト
     * @param viewHolder
     * @param item
     */
    private void bindPlaylistItem(PlaylistAdapter.FileItemViewHolder viewHolder, RecyclerItem item) {
        // The playlist title gets the subtitle appended when MiscUtils.isEmpty says it has one:
        // "Favorites" with "Rock" shows "Favorites - Rock", and an empty subtitle shows just
        // "Favorites".
        PlaylistViewItem fileItem = (PlaylistViewItem) item.getItem();

        StringBuilder sb = new StringBuilder();
        sb.append(fileItem.getTitle());
        if (!MiscUtils.isEmpty(fileItem.getSubtitle())) {
            sb.append(" - ").append(fileItem.getSubtitle());
        }

        viewHolder.imageIcon.setImageResource(R.drawable.ic_queue_music_white_32dp);

        viewHolder.textName.setText(sb.toString());
        viewHolder.textContents.setText(fileItem.getDescription());
    }

    private void bindMediaItem(PlaylistAdapter.MediaItemViewHolder viewHolder, RecyclerItem item) {
        final MediaMetaInfo info = (MediaMetaInfo) item.getItem();

        // Joins artist, album and URI label with " - ", skipping empty parts: artist "A", no album
        // and label "B" give "A - B".
        StringBuilder sb = new StringBuilder();
        if (info.getArtist() != null && info.getArtist().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(info.getArtist());
        }
        if (info.getAlbum() != null && info.getAlbum().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(info.getAlbum());
        }
        String genre = MiscUtils.getUriLabel(info.getPath());
        if (genre != null && genre.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(genre);
        }

        viewHolder.textTitle.setText(info.getTitle());
        viewHolder.textContents.setText(sb.toString());
        viewHolder.textDuration.setText(MiscUtils.formatDuration(info.getDateModified()));

        // The cache-state icon is hidden when a cached file already exists for this path, and
        // shown otherwise.
        File file = Environments.getCacheFile(getContext(), info.getPath());
        if (file != null && file.exists()) {
            viewHolder.imageCacheState.setVisibility(View.GONE);
        } else {
            viewHolder.imageCacheState.setVisibility(View.VISIBLE);
        }
        // Holders are recycled, so every change the current-track branch makes is undone first;
        // without this, a row reused from the playing track would stay bold with its visualizer
        // showing.
        viewHolder.textTitle.setTypeface(null, Typeface.NORMAL);
        viewHolder.barVisualizerView.setVisibility(View.GONE);
        viewHolder.imageView.clearColorFilter();
        viewHolder.subLayout.setVisibility(View.VISIBLE);

        // The fragment is given this row's visualizer view each time the playing track's row
        // binds.
        if (isSameTrack(this.fragment.getTrack(), item.getItem())) {
            viewHolder.textTitle.setTypeface(null,Typeface.BOLD);
            fragment.setVisualizationView(viewHolder.barVisualizerView);
            viewHolder.barVisualizerView.setVisibility(View.VISIBLE);
        }

        loadImage(viewHolder.imageView, info.getPath(), info.getAlbumArtPath());
    }

    private void loadImage(ImageView imageView, String path, String albumArtPath) {
        // The URL comes from MiscUtils using the path alone. A null URL drops straight to the
        // default cover.
        final String url = MiscUtils.getImageUrl(getContext(), path, null);
        if (url != null) {
            String thumb = (String) imageView.getTag();
            // The tag check skips reloading an unchanged URL and cancels a recycled view's pending
            // load before starting a new one.
            if (thumb == null || !thumb.equals(url)) {
                imageView.setTag(url);
                ImageLoader.getInstance().cancelDisplayTask(imageView);
                ImageLoader.getInstance().displayImage(url, imageView, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On failure the default cover is shown and the tag cleared, so the next
                        // bind tries again.
                        ImageView image = (ImageView)view;
                        if (image != null) {
                            image.setImageResource(R.drawable.default_cover);
                            image.setTag(null);
                        }
                    }
                });
            }
        } else {
            imageView.setTag(null);
            imageView.setImageResource(R.drawable.default_cover);
        }

    }

    /**
     * ファイルアイテム
     * @param viewHolder
     * @param item
     */
    private void bindFileItem(PlaylistAdapter.FileItemViewHolder viewHolder, RecyclerItem item) {
        final FileViewItem fileItem = (FileViewItem) item.getItem();
        // The item's data must be a File. For a missing file, File.lastModified and length both
        // return 0, so the row shows the epoch date and a zero size.
        File f = (File) fileItem.getData();

        viewHolder.imageIcon.setImageResource(R.drawable.ic_queue_music_white_32dp);
        viewHolder.textName.setText(fileItem.getTitle());
        // The contents read as the long date of the last change, then " - ", then the size from
        // FileUtil.formatSize.
        viewHolder.textContents.setText(dateFormat.format(f.lastModified()) + " - " + FileUtil.formatSize(f.length()));
    }

    /**
     * Fields are left package-private so ButterKnife.inject in the constructor can fill them
     * through PlaylistAdapter$FileItemViewHolder$$ViewInjector.
     */
    static class FileItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageIcon;
        TextView textName;
        TextView textContents;

        public FileItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    /**
     * Like FileItemViewHolder, ButterKnife fills these seven views in the constructor.
     * bindMediaItem then shows or hides the cache icon and visualizer on each bind.
     */
    static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle;
        TextView textContents;
        TextView textDuration;
        ImageView imageCacheState;
        BarVisualizationView barVisualizerView;
        ImageView imageView;
        View subLayout;

        public MediaItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }
}
