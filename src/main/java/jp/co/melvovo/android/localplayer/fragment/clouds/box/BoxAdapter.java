/*
 * Turns the Box browsing list into RecyclerView rows. getItemViewType supplies an ordinal, and
 * onCreateViewHolder uses it to pick one of six row layouts. onBindViewHolder then dispatches on
 * the holder's class and on the item's payload class to fill folder, file, media, index or
 * information rows. Folder and file rows read dates and sizes from the Box SDK objects carried by
 * each item. Media rows read a MediaMetaInfo and ask the owning BoxFragment for the current track,
 * so that the playing row is emphasized and handed to the fragment as its visualizer. Album art
 * loads through the shared ImageLoader, with each image view's tag remembering the URL it last
 * requested.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.DateFormat;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;
import android.widget.ImageView;
import android.widget.TextView;
import butterknife.ButterKnife;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class BoxAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
    private static final String TAG = BoxAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    /**
     * Built once in the constructor and reused for every album-art request.
     */
    private DisplayImageOptions imageOptions;
    private DateFormat dateFormat;
    /**
     * Owning fragment: it is asked for the current track, and it receives the visualizer of the
     * playing row.
     */
    private BoxFragment fragment;

    public BoxAdapter(BoxFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        inflater = LayoutInflater.from(fragment.getActivity());
        // Art is cached in memory and on disk, shows album_noart while loading, follows EXIF
        // orientation and decodes as RGB_565, which takes two bytes per pixel instead of
        // ARGB_8888's four.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).showImageOnLoading(R.drawable.album_noart)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Locale-dependent long date format from the fragment's activity, used for folder and file
        // modification dates.
        dateFormat = android.text.format.DateFormat.getLongDateFormat(fragment.getActivity());
    }

    /**
     * Header and Footer get spacer layouts, Information gets an information row, Index an index
     * row and FileItem a file row. Every other value, including -1 for a missing item, falls
     * through to a media row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        if(viewType == RecyclerItem.RecyclerItemType.Header.ordinal()) {
            return new SpaceHolder(inflater.inflate(R.layout.cloud_header_space, parent, false));
        } else if(viewType == RecyclerItem.RecyclerItemType.Footer.ordinal()) {
            return new SpaceHolder(inflater.inflate(R.layout.cloud_footer_space, parent, false));
        } else if (viewType == RecyclerItem.RecyclerItemType.Information.ordinal()) {
            return new HeaderViewHolder(inflater.inflate(R.layout.cloud_information, parent, false));
        } else if (viewType == RecyclerItem.RecyclerItemType.Index.ordinal()) {
            return new IndexViewHolder(inflater.inflate(R.layout.cloud_index, parent, false));
        } else if (viewType == RecyclerItem.RecyclerItemType.FileItem.ordinal()) {
            return new BoxAdapter.FileItemViewHolder(inflater.inflate(R.layout.cloud_file_item, parent, false));
        } else {
            return new BoxAdapter.MediaItemViewHolder(inflater.inflate(R.layout.cloud_media_item, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The base class's view type wins unless it returns -1. Only then is the item's own type
        // ordinal used, and a null item yields -1.
        int viewType = super.getItemViewType(position);
        if(viewType==-1) {
            RecyclerItem item = getItem(position);
            if(item!=null) {
                return item.getType().ordinal();
            } else {
                return -1;
            }
        } else {
            return viewType;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        RecyclerItem item = getItem(position);
        // One holder class serves both folders and files, so the payload class picks the binder.
        // Any other payload leaves the recycled row showing its earlier content.
        if (holder instanceof BoxAdapter.FileItemViewHolder) {
            if(item.getItem() instanceof FolderItem) {
                bindFolderItem((BoxAdapter.FileItemViewHolder) holder, item);
            } else if (item.getItem() instanceof FileViewItem) {
                bindFileItem((BoxAdapter.FileItemViewHolder)holder, item);
            }
        } else if (holder instanceof BoxAdapter.MediaItemViewHolder) {
            bindMediaItem((BoxAdapter.MediaItemViewHolder) holder, item);
        } else if (holder instanceof IndexViewHolder) {
            bindIndexHolder((IndexViewHolder)holder, item);
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder header = (HeaderViewHolder)holder;
            // Information rows always show the info icon next to the item's title.
            header.imageIcon.setImageResource(R.drawable.ic_info_black_24dp);
            header.textName.setText(item.getTitle());
        }
    }

    private boolean isCurrentTrack(Track track, Object item) {
        // True only when a track is playing and the item is an ITrack whose path equals that
        // track's path.
        if(track != null && item instanceof ITrack) {
            ITrack t = (ITrack)item;
            return t.getPath().equals(track.getPath());
        }
        return false;
    }

    private void bindMediaItem(BoxAdapter.MediaItemViewHolder holder, RecyclerItem item) {
        // The payload is cast to MediaMetaInfo, so a media holder bound to any other payload fails
        // with a ClassCastException.
        MediaMetaInfo m = (MediaMetaInfo)item.getItem();
        {
            // Joins artist and album with " - ", skipping either one when it is null or empty.
            // Artist "A" and album "B" give "A - B", album alone gives "B", and neither gives an
            // empty title.
            StringBuilder sb = new StringBuilder();
            if(m.getArtist()!=null && m.getArtist().length()>0) {
                if(sb.length()>0) {
                    sb.append(" - ");
                }
                sb.append(m.getArtist());
            }
            if(m.getAlbum()!=null && m.getAlbum().length()>0) {
                if(sb.length()>0) {
                    sb.append(" - ");
                }
                sb.append(m.getAlbum());
            }
            holder.textTitle.setText(sb.toString());
        }
        holder.textContents.setText(m.getFileName());
        holder.textDuration.setText(MiscUtils.formatDuration(m.getDateModified()));

        File cacheFile = Environments.getFileForSource(getContext(), m.getPath());
        // The cache-state icon stays visible only while no local copy of the source file exists.
        if (cacheFile != null && cacheFile.exists()) {
            holder.imageCacheState.setVisibility(View.GONE);
        } else {
            holder.imageCacheState.setVisibility(View.VISIBLE);
        }

        // Holders are recycled, so bold text, a visible visualizer and any color filter left from
        // an earlier current-track row are reset before the check below decides again.
        holder.textTitle.setTypeface(null, Typeface.NORMAL);
        holder.visualizerView.setVisibility(View.GONE);
        holder.imageView.clearColorFilter();
        holder.subLayout.setVisibility(View.VISIBLE);
        if (isCurrentTrack(fragment.getTrack(), item.getItem())) {
            holder.textTitle.setTypeface(null, Typeface.BOLD);
            // The fragment is handed this row's visualizer each time the current track's row is
            // bound.
            fragment.setVisualizationView(holder.visualizerView);
            holder.visualizerView.setVisibility(View.VISIBLE);
        }
        String url = MiscUtils.getAlbumArtUrl(getContext(), m.getPath(), m.getAlbumArtPath());
        if(url!=null) {
            // The tag holds the URL last requested for this view, so a rebind with the same URL
            // skips reloading. A new URL first cancels any pending load on the recycled view, then
            // starts its own.
            String oldurl = (String)holder.imageView.getTag();
            if(oldurl == null || !oldurl.equals(url)) {
                LogUtil.debug(TAG, oldurl + "->" + url);
                holder.imageView.setTag(url);
                ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
                ImageLoader.getInstance().displayImage(url, holder.imageView, imageOptions, new AlbumArtFailureListener(this));
            }
        } else {
            // Clearing the tag makes any later non-null URL count as changed, so that URL will
            // load.
            holder.imageView.setTag(null);
            holder.imageView.setImageResource(R.drawable.album_noart);
        }
    }

    private long toLong(Double d) {
        // A missing Box size counts as zero bytes.
        if(d!=null) {
            return d.longValue();
        } else {
            return 0;
        }
    }

    private void bindFolderItem(BoxAdapter.FileItemViewHolder holder, RecyclerItem item) {
        // Folder rows show the folder's own icon and title, with contents text of the form "long
        // date - formatted size".
        FolderItem f = (FolderItem)item.getItem();

        BoxAndroidFolder boxv2folder = (BoxAndroidFolder)f.getData();
        holder.imageIcon.setImageResource(f.getIconResId());
        holder.textName.setText(f.getTitle());
        String datemodified;
        if(boxv2folder.dateModifiedAt()!=null) {
            datemodified = dateFormat.format(boxv2folder.dateModifiedAt());
        } else {
            // A missing modification date formats the epoch instant rather than leaving the text
            // empty.
            datemodified = dateFormat.format(0);
        }
        String size = MiscUtils.formatSize(toLong(boxv2folder.getSize()));
        holder.textContents.setText(datemodified + " - " + size);
    }

    private void bindFileItem(BoxAdapter.FileItemViewHolder holder, RecyclerItem item) {
        FileViewItem f = (FileViewItem)item.getItem();

        BoxAndroidFile file = (BoxAndroidFile)f.getData();
        // File rows always use the playlist icon, whatever the file.
        holder.imageIcon.setImageResource(R.drawable.icons_playlist);
        holder.textName.setText(f.getTitle());
        String datemodified;
        if(file.dateModifiedAt()!=null) {
            datemodified = dateFormat.format(file.dateModifiedAt());
        } else {
            datemodified = dateFormat.format(0);
        }
        String size = MiscUtils.formatSize(toLong(file.getSize()));
        holder.textContents.setText(datemodified + " - " + size);
    }

    /**
     * Views of a folder or file row, filled by ButterKnife.inject in the constructor and cleared
     * by the injector's reset.
     */
    static class FileItemViewHolder extends RecyclerView.ViewHolder {

        ImageView imageIcon;

        TextView textName;

        TextView textContents;

        public FileItemViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Views of a media row, filled by ButterKnife.inject in the constructor; visualizerView is the
     * one handed to the fragment when this row is the current track.
     */
    static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle;

        TextView textContents;

        TextView textDuration;

        ImageView imageCacheState;

        BarVisualizationView visualizerView;

        ImageView imageView;

        View subLayout;

        public MediaItemViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    static class AlbumArtFailureListener extends SimpleImageLoadingListener {
        final BoxAdapter adapter;

        AlbumArtFailureListener(BoxAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView imageView = (ImageView) view;
            if (imageView != null) {
                imageView.setImageResource(R.drawable.album_noart);
                imageView.setTag(null);
            }
        }
    }
}
